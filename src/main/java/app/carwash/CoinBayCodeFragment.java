package app.carwash;

import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ca.tech1st.kermancarwash.R;

public class CoinBayCodeFragment extends BaseWashFragment {
    /**
     * These three spellings build both the spinner labels and the text that is stripped back off
     * them, so a change to one must keep the parsing in step.
     */
    final String bayLower = "bay";
    final String bayLabel = "Bay";
    final String bayPrefix = "BAY";
    /**
     * Service type sent with every code redeemed from this screen.
     */
    final String serviceType="1";
    Button startButton;
    Spinner baySpinner;
    /**
     * Full text of the current spinner item, for example "Use Bay 3"; submitCode parses the bay
     * from it.
     */
    String selectedBay;
    String bayNumber;
    String enteredCode;
    String bayCode;

    private void showCodeDialog(final View view) {
        try {
            final LayoutInflater inflater = LayoutInflater.from(getActivity());
            final View dialogView = inflater.inflate(R.layout.washcode_dialog, null);
            final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setView(dialogView);

            final String prefCode = getActivity().getPreferences(Context.MODE_PRIVATE).getString("rewardCode","");
            final TextView textview = dialogView.findViewById(R.id.edittextWashCode);
            // The field is prefilled only when the stored reward code is exactly six characters
            // long; an empty or missing value leaves it blank.
            if(prefCode.length()==6){
                textview.setText(prefCode);
            }
            // The dialog is not cancelable, so only the two buttons below can close it, and each
            // hides the keyboard first.
            builder.setCancelable(false)
                    .setPositiveButton("Use Code", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //get the code entered
                            EditText wc = dialogView.findViewById(R.id.edittextWashCode);
                            enteredCode = wc.getText().toString();
                            // A wrong length shows a toast and keeps selectedBay as it is, so the
                            // user can reopen the dialog and retry for the same bay.
                            if (enteredCode.length() == 6) {
                                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(wc.getWindowToken(), 0);
                                submitCode();
                            } else {
                                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(wc.getWindowToken(), 0);
                                showToast("Invalid wash code \nPlease try again");
                            }

                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            EditText wc = dialogView.findViewById(R.id.edittextWashCode);
                            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(wc.getWindowToken(), 0);
                            dialog.cancel();
                        }
                    });
            final AlertDialog dialog = builder.create();
            dialog.show();
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Raises the keyboard after show() so the code field can be typed into right away.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        } catch (Exception e) {
        }
    }

    public void submitCode() {
        try {

            // Worked example: "Use Bay 3" with "Use Bay " removed leaves "3", and the next step
            // makes it "BAY3". This depends on the label format built in onCreateView.
            bayCode = selectedBay.replace("Use "+bayLabel +" ", "").trim();



            bayCode = bayPrefix + bayCode;
            // Short-circuit order: the later checks are skipped as soon as one returns false, and
            // then nothing is sent.
            if (hasNetwork() && isTransactionAllowed() && isPaymentReady()) {
                runTransaction("wc", bayCode, "0", enteredCode, serviceType);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_codecoinbays, container, false);

        startButton = view.findViewById(R.id.btnBayStart);
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showCodeDialog(view);
            }
        });

        baySpinner = view.findViewById(R.id.spinnerBay);
        final String bayLabelPrompt = "Choose your "+bayLower;
        // Position 0 is the prompt, and positions 1 to 8 map to bays 1 to 8.
        final String[] items = new String[]{bayLabelPrompt, "Use "+bayLabel+" 1", "Use "+bayLabel+" 2", "Use "+bayLabel+" 3", "Use "+bayLabel+" 4", "Use "+bayLabel+" 5", "Use "+bayLabel+" 6", "Use "+bayLabel+" 7", "Use "+bayLabel+" 8"};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, items) {
            @Override
            public boolean isEnabled(int position) {
                // return false to disable a position
                return !(position == 0);
            }

        };

        baySpinner.setAdapter(adapter);
        baySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int position, long id) {
                //get the selected bay
                selectedBay = baySpinner.getSelectedItem().toString();

                // For example, "Use Bay 3" becomes "3" once the label is removed and the leading
                // space is trimmed.
                bayNumber = selectedBay.replace("Use "+bayLabel, "").trim();

                // Selecting the prompt leaves the button unchanged; any real bay fades it in and
                // makes it clickable, and nothing here disables it again.
                if (selectedBay.equals(bayLabelPrompt)) {
                } else {
                    startButton.animate().alpha(1).setDuration(400);
                    startButton.setClickable(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        baySpinner.animate().alpha(1).setDuration(400);
        // This must come after setOnClickListener, because attaching a click listener makes a view
        // clickable; it keeps submitCode from running before a bay has been chosen.
        startButton.setClickable(false);

        return view;
    }
}
