/*
 * Lets a user pick one of eight bays and a dollar amount, then starts a paid transaction for that
 * bay after a confirmation dialog. The two spinner listeners fill the shared fields bay, bayName
 * and amount. The amount listener also compares the pick with the stored balance and makes the
 * start button clickable only when the amount fits. Pressing start opens confirmStart, whose OK
 * button calls startWash, which runs the inherited checks and then runTransaction. Balance and
 * login state are read from the activity's preferences once, when the view is created.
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

public class CoinBaysFragment extends BaseWashFragment {
    final String bayLabel = "Bay";
    final String bayUpper = "BAY";
    final String bayLower = "bay";
    /**
     * Passed as the last runTransaction argument for every bay start made from this screen.
     */
    final String serviceType = "1";
    Spinner baySpinner;
    Button startButton;
    Spinner amountSpinner;
    String bay;
    String amount;
    /**
     * Set by startWash from the selected bay, e.g. "BAY3", and kept as a field after the call.
     */
    String bayId;
    String bayName;
    SharedPreferences preferences;
    /**
     * Stored balance text, expected as "Account Balance $" followed by a number; it is an empty
     * string when nothing is stored.
     */
    String balance;
    Boolean loggedIn;

    /**
     * Only shows the dialog; nothing is sent unless OK is pressed, and Cancel just closes it.
     * Exceptions while building or showing the dialog are ignored.
     */
    private void confirmStart(View v) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle("Confirm Start")
                    .setMessage("Start Bay " + bayName + " for " + amount + "?")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                           startWash();
                        }
                    })
                    .setNegativeButton("Cancel ", null);
            dialog.show();
        }
        catch (Exception ex){}
    }

    public void startWash() {
        try {
            // Strips the spinner prefix to get the bay number, e.g. "Use Bay 3" gives "3".
            String bayNumber = bay.replace("Use Bay ", "").trim();
            // the transaction id is the bay number prefixed with "BAY"
            bayId = bayUpper + bayNumber;

            // The checks short-circuit from left to right, so later ones are not called once one
            // fails; if any fails, nothing is sent.
            if (hasNetwork() && isTransactionAllowed() && isPaymentReady()  ) {
                // Removes the dollar sign, so "$5.00" is sent as "5.00".
                String trAmount = amount.replace("$", "").trim();
                runTransaction("t", bayId, trAmount, "", serviceType);
            }

        } catch (Exception ex) {
            // Any exception is only logged under the tag myStuff; this method shows the user no
            // message.
            Log.i("myStuff", String.valueOf(ex.getMessage()));
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View linearView = inflater.inflate(R.layout.fragment_coinbays, container, false);

        startButton = linearView.findViewById(R.id.btnBayStart);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmStart(v);
            }
        });

        // Read once per view creation, so a balance or login change made later is not seen until
        // the view is created again.
        preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        balance = preferences.getString("balance", "");
        loggedIn = preferences.getBoolean("loggedIn", false);

        baySpinner = linearView.findViewById(R.id.spinnerBay);
        ArrayAdapter<String> bayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item,
                new String[]{
                        "Choose your bay",
                        "Use Bay 1",
                        "Use Bay 2",
                        "Use Bay 3",
                        "Use Bay 4",
                        "Use Bay 5",
                        "Use Bay 6",
                        "Use Bay 7",
                        "Use Bay 8"
                }) {
            // Position 0 is the prompt text, so it cannot be picked from the dropdown.
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    // Disable the zeroeth position
                    return false;
                } else {
                    // Enable all other positions
                    return true;
                }
            }
        };
        baySpinner.setAdapter(bayAdapter);

        amountSpinner = linearView.findViewById(R.id.spinnerAmountBay);
        ArrayAdapter<String> amountAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item,
                new String[]{
                        "Select an amount",
                        "$2.00",
                        "$3.00",
                        "$4.00",
                        "$5.00",
                        "$6.00",
                        "$7.00",
                        "$8.00",
                        "$9.00",
                        "$10.00",
                        "$11.00",
                        "$12.00",
                        "$13.00",
                        "$14.00",
                        "$15.00",
                        "$16.00",
                        "$17.00",
                        "$18.00",
                        "$19.00",
                        "$20.00"
                }) {
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    // Disable the zeroeth position
                    return false;
                } else {
                    // Enable all other positions
                    return true;
                }
            }
        };
        amountSpinner.setAdapter(amountAdapter);

        baySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                bay = baySpinner.getSelectedItem().toString();
                // Removes "Use Bay" without its trailing space and then trims, so "Use Bay 3" also
                // gives "3"; the confirmation text uses this value.
                bayName = bay.replace("Use Bay","").trim();
                // Choosing the prompt leaves the amount spinner as it was; any real bay fades it
                // to full opacity over 400 ms and makes it clickable.
                if(!bay.equals("Choose your bay")) {
                    amountSpinner.animate().alpha(1f).setDuration(400);
                    amountSpinner.setClickable(true);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });

        amountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                amount = amountSpinner.getSelectedItem().toString();
                // Worked check: "$5.00" parses to 5.0 and "Account Balance $12.50" parses to 12.5,
                // so 5.0 <= 12.5 enables start; an amount equal to the balance also passes.
                if(!amount.equals("Select an amount")) {
                    try {
                        if (loggedIn) {
                            double dAmount = Double.parseDouble(amount.replace("$","").trim());
                            // An empty or unparsable balance throws here and the catch below
                            // swallows it, so the start button keeps its previous clickable state.
                            double dBalance = Double.parseDouble(balance.replace("Account Balance $","").trim());
                            if(dAmount <= dBalance) {
                                startButton.animate().alpha(1f).setDuration(400);
                                startButton.setClickable(true);
                            }
                            else {
                                // Choosing a higher amount after an affordable one turns the
                                // button off again.
                                startButton.setClickable(false);
                                showToast("Please select a lower amount\n" + balance);
                            }

                        } else {showToast("You must be logged in");  }
                    }
                    catch(Exception ex){}
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });

        baySpinner.animate().alpha(1f).setDuration(400);
        // Cleared after setOnClickListener, because setting a click listener makes a view
        // clickable; without these two lines the amount spinner and start button would respond
        // before a bay and an affordable amount are chosen.
        amountSpinner.setClickable(false);
        startButton.setClickable(false);

        return linearView;
    }
}
