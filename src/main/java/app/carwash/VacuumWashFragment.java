/*
 * Vacuum screen: the user picks a vacuum from a spinner, types a six-character code in a dialog,
 * and the code is sent through runTransaction as a "wc" request with service type "2".
 * onCreateView wires the spinner and start button, the spinner listener stores the chosen label,
 * showCodeDialog fills enteredCode, and submitWashCode turns the label into a VAC-prefixed bay id
 * before sending. The start button stays unclickable until a real vacuum is chosen.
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

public class VacuumWashFragment extends BaseWashFragment {

    /**
     * Text removed from the spinner label to leave only the number, so it must match the "Use
     * Vacuum N" labels.
     */
    final String displayName = "Vacuum";
    /**
     * Sent as field e of the "wc" request body.
     */
    final String serviceType = "2";
    final String typeName = "vacuum";
    final String codePrefix = "VAC";

    String washCode;
    /**
     * Set by the dialog's Use Code button and read by submitWashCode, so it holds the last
     * accepted code.
     */
    String enteredCode;
    String bayNumber;
    String selectedOption;

    Spinner baySpinner;
    Button startButton;

    /**
     * Prefills the field with the stored rewardCode only when that is exactly six characters. The
     * dialog closes only through its buttons; both hide the keyboard, and only a trimmed
     * six-character entry calls submitWashCode, while anything else shows a toast.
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
                            enteredCode = washCodeText.getText().toString().trim();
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
            // Forces the keyboard open after show() so the code field can be typed into at once.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the bay id from the label: "Use Vacuum 3" minus "Use Vacuum " gives "3", then "VAC3".
     * The id goes in the bay slot and enteredCode in the wash-code slot of runTransaction; a null
     * label throws and is swallowed, so nothing is sent.
     */
    public void submitWashCode() {
        try {
            washCode = selectedOption;
            washCode = washCode.replace("Use " + displayName + " ", "").trim();
            washCode = codePrefix + washCode;
            if (hasNetwork() && isTransactionAllowed() && isPaymentReady()) {
                runTransaction("wc", washCode, "0", enteredCode, serviceType);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_codevacuums, container, false);

        startButton = rootView.findViewById(R.id.btnBayStart);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showCodeDialog(view);

            }


        });

        baySpinner = rootView.findViewById(R.id.spinnerBay);
        String[] slots = {"Choose your vacuum", "Use Vacuum 1", "Use Vacuum 2", "Use Vacuum 3", "Use Vacuum 4", "Use Vacuum 5"};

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

                // The prompt row leaves the button as it is, so only a real vacuum enables it;
                // once enabled it stays enabled.
                selectedOption = baySpinner.getSelectedItem().toString();
                bayNumber = selectedOption.replace("Use " + displayName, "").trim();
                if (!selectedOption.equals("Choose your vacuum")) {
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
