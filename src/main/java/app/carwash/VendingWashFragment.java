/*
 * Vending-machine screen: the user picks a machine from a spinner, types a six-character code in a
 * dialog, and the code is sent through runTransaction as a "wc" request with service type "3". The
 * spinner listener stores the chosen position, showCodeDialog fills enteredCode, and
 * submitWashCode prefixes the position with VEND to form the bay id. The start button stays
 * unclickable until a real machine is chosen.
 */
package app.carwash;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import ca.tech1st.kermancarwash.R;

public class VendingWashFragment extends BaseWashFragment {

    final String displayName = "Vending machine";
    /**
     * Sent as field e of the "wc" request body.
     */
    final String serviceType = "3";
    final String codePrefix = "VEND";
    String washCode;
    /**
     * Set by the dialog's Use Code button and read by submitWashCode.
     */
    String enteredCode;
    String bayNumber;
    String selectedOption;
    Spinner baySpinner;
    Button startButton;

    /**
     * Works like the vacuum dialog: a stored six-character rewardCode is prefilled and only a
     * six-character entry is submitted. Here the text is used as typed, without trimming, so
     * spaces count toward the six characters.
     */
    private void showCodeDialog(final View currentView) {
        try {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            final View dialogView = inflater.inflate(R.layout.washcode_dialog, null);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(currentView.getContext());
            dialogBuilder.setView(dialogView);

            SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
            String rewardCode = preferences.getString("rewardCode", "");
            EditText rewardCodeText = dialogView.findViewById(R.id.edittextWashCode);
            if (rewardCode.length() == 6) {
                rewardCodeText.setText(rewardCode);
            }

            dialogBuilder.setCancelable(false)
                    .setPositiveButton("Use Code", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            EditText washCodeText = dialogView.findViewById(R.id.edittextWashCode);
                            enteredCode = washCodeText.getText().toString();
                            if (enteredCode.length() == 6) {
                                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(washCodeText.getWindowToken(), 0);
                                submitWashCode();
                            } else {
                                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(washCodeText.getWindowToken(), 0);
                                showToast("Invalid wash code \nPlease try again");
                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            EditText washCodeText = dialogView.findViewById(R.id.edittextWashCode);
                            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(washCodeText.getWindowToken(), 0);
                            dialog.cancel();
                        }
                    });

            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Prefixes the stored position: "Vending machine 3" sits at position 3, giving bay id "VEND3".
     * That id goes in the bay slot and enteredCode in the wash-code slot of runTransaction.
     */
    public void submitWashCode() {
        try {
            washCode = codePrefix + bayNumber;
            if (hasNetwork() && isTransactionAllowed() && isPaymentReady()) {
               runTransaction("wc", washCode, "0", enteredCode, serviceType);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_codevending, container, false);

        startButton = rootView.findViewById(R.id.btnBayStart);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showCodeDialog(view);

            }


        });

        baySpinner = rootView.findViewById(R.id.spinnerBay);
        String[] slots = {"Choose vending machine", "Vending machine 1", "Vending machine 2", "Vending machine 3", "Vending machine 4", "Vending machine 5", "Vending machine 6", "Vending machine 7"};

        // Initializing an ArrayAdapter
        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_dropdown_item, slots) {
            @Override
            public boolean isEnabled(int position) {
                // Position 0 is the prompt row; disabling it keeps it from being picked in the
                // dropdown.
                if (position == 0) {
                    return false;
                } else {
                    return true;
                }
            }
        };

        baySpinner.setAdapter(spinnerArrayAdapter);
        baySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                selectedOption = baySpinner.getSelectedItem().toString();
                // Uses the list index, which equals the machine number because label N sits at
                // position N; the prompt row gives "0".
                bayNumber = String.valueOf(baySpinner.getSelectedItemPosition());
                // Only the prompt row contains "Choose", so only a real machine enables the
                // button, and it stays enabled afterward.
                if (!selectedOption.contains("Choose")) {
                    startButton.animate().alpha(1).setDuration(400);
                    startButton.setClickable(true);
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        baySpinner.animate().alpha(1).setDuration(400);

        // Starts unclickable; only the selection listener turns it on.
        startButton.setClickable(false);
        return rootView;

    }
}
