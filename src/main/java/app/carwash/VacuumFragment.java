/*
 * Lets a logged-in user start a vacuum by choosing a unit and then an amount from two spinners.
 * The amount spinner becomes clickable only after a real unit is chosen, and the start button only
 * after an amount that the stored balance covers. Pressing the button opens a confirmation dialog.
 * Its OK runs submitVacuum, which builds a "VAC" code and passes it, with the amount, to the
 * inherited runTransaction under service id "2".
 */
package app.carwash;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import ca.tech1st.kermancarwash.R;

public class VacuumFragment extends BaseWashFragment {
    final String serviceName = "Vacuum";
    final String serviceKey = "vacuum";
    final String codePrefix = "VAC";
    final String serviceId = "2";
    Spinner baySpinner;
    Spinner amountSpinner;
    Button startButton;
    /**
     * selectedBay keeps the full label, vacuumNumber the bare number shown in the dialog, and
     * vacuumCode the prefixed code that is sent.
     */
    String selectedBay, vacuumCode, vacuumNumber;
    String amount, balance;
    Boolean loggedIn;
    SharedPreferences prefs;

    public VacuumFragment() {
    }


    private void confirmStart(View start) {

        try {
            AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());

            dlg.setIcon(android.R.drawable.ic_dialog_info);
            dlg.setTitle("Confirm Start");
            // The prompt uses the bay's number and the amount label, for example "Start Vacuum 3
            // for $5.00?"; Cancel has no listener, so it only closes the dialog.
            dlg.setMessage("Start Vacuum " + vacuumNumber + " for " + amount + "?");
            dlg.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Take action based on user clicking 'OK'
                            submitVacuum();
                        }
                    });
            dlg.setNegativeButton("Cancel ", null);
            dlg.show();

        } catch (Exception ex) {
        }

    }

    /**
     * Builds the code from the selected label, so "Use Vacuum 3" becomes "3" and then "VAC3". The
     * dollar sign is removed from the amount, so "$5.00" is sent as "5.00". Nothing is sent unless
     * all three base-class checks pass, and exceptions are only logged.
     */
    public void submitVacuum() {

        try {

            vacuumCode = selectedBay.replace("Use Vacuum ", "");
            vacuumCode = vacuumCode.trim();
            vacuumCode = codePrefix + vacuumCode;

            if (hasNetwork() && isTransactionAllowed() && isPaymentReady()) {
                runTransaction("t", vacuumCode, amount.replace("$", "").trim(), "", serviceId);
            }
        } catch (Exception ex) {
            Log.i("myStuff", String.valueOf(ex.getMessage()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_vacuums, container, false);

        startButton = rootView.findViewById(R.id.btnBayStart);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmStart(v);
            }
        });

        prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        balance = prefs.getString("balance", "");
        loggedIn = prefs.getBoolean("loggedIn", false);

        baySpinner = rootView.findViewById(R.id.spinnerBay);
        // Position 0 is a hint that the adapter below disables; the number in each later label
        // becomes the vacuum code.
        String[] bay_options = new String[]{"Choose your vacuum", "Use Vacuum 1", "Use Vacuum 2", "Use Vacuum 3", "Use Vacuum 4", "Use Vacuum 5"};

        final ArrayAdapter bayAdaptor = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, bay_options) {
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    // Disable the first item from Spinner
                    // First item will be use for hint
                    return false;
                } else {
                    return true;
                }
            }
        };
        baySpinner.setAdapter(bayAdaptor);

        amountSpinner = rootView.findViewById(R.id.spinnerAmountBay);
        // Whole-dollar amounts from $2.00 to $20.00 follow the hint row.
        String[] amount_options = new String[]{"Select an amount", "$2.00", "$3.00", "$4.00", "$5.00", "$6.00", "$7.00", "$8.00", "$9.00", "$10.00", "$11.00", "$12.00", "$13.00", "$14.00", "$15.00", "$16.00", "$17.00", "$18.00", "$19.00", "$20.00"};

        final ArrayAdapter amountAdaptor = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, amount_options) {
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    // Disable the first item from Spinner
                    // First item will be use for hint
                    return false;
                } else {
                    return true;
                }
            }
        };
        amountSpinner.setAdapter(amountAdaptor);


        baySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                // vacuumNumber is set even for the hint, but only a real unit enables the amount
                // spinner, and nothing in this file disables it again.
                selectedBay = baySpinner.getSelectedItem().toString();

                vacuumNumber = selectedBay.replace("Use Vacuum", "");
                vacuumNumber = vacuumNumber.trim();

                if (!selectedBay.equals("Choose your vacuum")) {

                    amountSpinner.animate().alpha(1.0f).setDuration(400);
                    amountSpinner.setClickable(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        amountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The hint row is skipped, so no balance check or toast runs for it.
                amount = amountSpinner.getSelectedItem().toString();

                if (!amount.equals("Select an amount")) {

                    try {
                        boolean amountOk;


                        if (loggedIn) {
                            // Example: "$5.00" against "Account Balance $4.50" gives 5.0 <= 4.5,
                            // which is false, so the button is disabled and a toast shows the
                            // balance. A balance that fails to parse throws into the empty catch
                            // and leaves the button as it was.
                            amountOk = Double.parseDouble(amount.replace("$", "").trim()) <= Double.parseDouble(balance.replace("Account Balance $", "").trim());
                        } else {
                            showToast("You must be logged in");
                            return;
                        }

                        if (amountOk) {
                            startButton.animate().alpha(1.0f).setDuration(400);
                            startButton.setClickable(true);

                        } else {
                            startButton.setClickable(false);
                            showToast("Please select a lower amount\n" + balance);
                        }
                    } catch (Exception ex) {
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }


        });


        // The unit spinner fades in, while the amount spinner and start button stay unclickable
        // until the listeners above enable them.
        baySpinner.animate().alpha(1.0f).setDuration(400);

        amountSpinner.setClickable(false);

        startButton.setClickable(false);

        return rootView;
    }


}
