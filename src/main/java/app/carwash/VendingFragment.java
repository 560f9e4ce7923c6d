/*
 * Lets a logged-in user buy from a vending machine by choosing a machine and an amount. It follows
 * the same gated steps as the vacuum screen. A real machine enables the amount spinner, and an
 * amount within the stored balance enables the button. Confirming in the dialog calls
 * submitPurchase, which sends a "VEND" code and the amount through the inherited runTransaction
 * under service id "3".
 */
package app.carwash;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import ca.tech1st.kermancarwash.R;

public class VendingFragment extends BaseWashFragment {
    final String serviceName = "Vending machine";
    final String codePrefix = "VEND";
    final String serviceId = "3";
    Spinner machineSpinner;
    Spinner amountSpinner;
    Button startButton;
    String selectedMachine, machineNumber;
    String amount, balance;
    Boolean loggedIn;
    SharedPreferences prefs;


    /**
     * The prompt reads, for example, "Purchase item from Vending machine 4 for $1.00?"; only OK
     * submits, and Cancel just closes the dialog.
     */
    private void confirmPurchase() {
        try {
            AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());

            dlg.setIcon(android.R.drawable.ic_dialog_info);
            dlg.setTitle("Complete Purchase");
            dlg.setMessage("Purchase item from Vending machine " + machineNumber + " for " + amount + "?");
            dlg.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Take action based on user clicking 'OK'
                            submitPurchase();
                        }
                    });
            dlg.setNegativeButton("Cancel ", null);
            dlg.show();

        } catch (Exception ex) {
        }

    }

    /**
     * For example, machineNumber "4" gives "VEND4", and "$2.00" is sent as "2.00". Nothing is sent
     * unless all three base-class checks pass, and exceptions are swallowed without notice.
     */
    public void submitPurchase() {

        try {

            String machineCode = codePrefix + machineNumber;

            if (hasNetwork() && isTransactionAllowed() && isPaymentReady()) {
                runTransaction("t", machineCode, amount.replace("$", "").trim(), "", serviceId);

            }
        } catch (Exception ex) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_vending, container, false);

        startButton = rootView.findViewById(R.id.btnBayStart);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmPurchase();
            }
        });

        prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        balance = prefs.getString("balance", "");
        loggedIn = prefs.getBoolean("loggedIn", false);

        //Vending Machine selected
        machineSpinner = rootView.findViewById(R.id.spinnerBay);
        // The layout ids are the same bay ids the vacuum screen uses; the number in each label
        // becomes the machine code.
        String[] bay_options = new String[]{"Choose vending machine", "Vending machine 1", "Vending machine 2", "Vending machine 3", "Vending machine 4", "Vending machine 5", "Vending machine 6", "Vending machine 7"};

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
        machineSpinner.setAdapter(bayAdaptor);

        //Amount selected
        amountSpinner = rootView.findViewById(R.id.spinnerAmountBay);
        // Only one-dollar and two-dollar purchases are offered after the hint row.
        String[] amount_options = new String[]{"Select an amount", "$1.00", "$2.00"};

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


        machineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                selectedMachine = machineSpinner.getSelectedItem().toString();

                // "Vending machine 4" becomes "4". The hint is recognised by the substring
                // "Choose", not by an exact match.
                machineNumber = selectedMachine.replace("Vending machine", "");
                machineNumber = machineNumber.trim();

                if (!selectedMachine.contains("Choose")) {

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
                amount = amountSpinner.getSelectedItem().toString();

                // The hint row is skipped by testing for the substring "Select".
                if (!amount.contains("Select")) {

                    try {
                        boolean amountOk;


                        if (loggedIn) {
                            // Example: "$2.00" against "Account Balance $1.50" is false, so the
                            // button is disabled and a toast shows the balance. A balance that
                            // fails to parse throws into the empty catch, and the button keeps its
                            // state.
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


        // The machine spinner fades in, while the amount spinner and start button stay unclickable
        // until the listeners enable them.
        machineSpinner.animate().alpha(1.0f).setDuration(400);

        amountSpinner.setClickable(false);

        startButton.setClickable(false);

        return rootView;
    }

}
