/*
 * Lets a logged-in user choose an amount from $1 to $20 and start a pet wash transaction with the
 * fixed id "PET1" after confirming. Each time the view is created it reads balance and login state
 * from the activity's preferences and shows an info dialog about adding time. The start button
 * stays unclickable until the amount listener finds the choice within the balance. Pressing start
 * opens confirmStart, whose OK button calls startWash, which runs the inherited checks and then
 * runTransaction. The screen reuses the pet wash layout and its view ids.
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

public class PetWashAddTimeFragment extends BaseWashFragment {
    Spinner amountSpinner;
    Button startButton;
    /**
     * Sent as the last runTransaction argument, the same value the pet wash start screen sends.
     */
    final String serviceType = "4";
    String amount;
    SharedPreferences preferences;
    /**
     * Expected as "Account Balance $" followed by a number; it is an empty string when nothing is
     * stored.
     */
    String balance;
    Boolean loggedIn;

    /**
     * Shows the chosen amount, e.g. "Start pet wash for $3.00?"; only OK continues to startWash.
     */
    private void confirmStart(View v) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle("Confirm Start")
                    .setMessage("Start pet wash for " + amount + "?")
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

            // The checks short-circuit from left to right; if any fails, no transaction is sent.
            if (hasNetwork() && isTransactionAllowed() && isPaymentReady()  ) {
                // Every start from this screen uses the same id, while bay starts build theirs
                // from the bay number.
                String trId = "PET1";
                // Removes the dollar sign, so "$3.00" is sent as "3.00".
                String trAmount = amount.replace("$", "").trim();
                runTransaction("t", trId, trAmount, "", serviceType);
            }

        } catch (Exception ex) {
            // Failures are only logged under the tag myStuff; the user gets no message from this
            // method.
            Log.i("myStuff", String.valueOf(ex.getMessage()));
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View linearView = inflater.inflate(R.layout.fragment_petwash, container, false);

        startButton = linearView.findViewById(R.id.btnPetWashStart);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmStart(v);
            }
        });

        // Read once here, so later balance or login changes are not seen by this view.
        preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        balance = preferences.getString("balance", "");
        loggedIn = preferences.getBoolean("loggedIn", false);

        amountSpinner = linearView.findViewById(R.id.spinnerPetWashAmount);
        // The list starts at $1.00, below the $10.00 lowest choice on the pet wash start screen,
        // which fits the dialog text shown below.
        ArrayAdapter<String> amountAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item,
                new String[]{
                        "Select an amount",
                        "$1.00",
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
            // Position 0 is the prompt text and cannot be picked from the dropdown.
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

        amountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                amount = amountSpinner.getSelectedItem().toString();
                // The prompt text is skipped, so no login check, balance check or toast runs for
                // it.
                if(!amount.equals("Select an amount")) {
                    try {
                        // Login is checked before any parsing, so a logged-out user only sees the
                        // toast and the button stays off.
                        if (loggedIn) {
                            double dAmount = Double.parseDouble(amount.replace("$","").trim());
                            // E.g. "Account Balance $2.50" parses to 2.5, so "$3.00" fails and
                            // shows the lower-amount toast while "$2.00" enables start; an empty
                            // balance throws and the catch below swallows it.
                            double dBalance = Double.parseDouble(balance.replace("Account Balance $","").trim());
                            if(dAmount <= dBalance) {
                                // Fades the button in over 50 ms, faster than the 400 ms used on
                                // the bay screen.
                                startButton.animate().alpha(1f).setDuration(50);
                                startButton.setClickable(true);
                            }
                            else {
                                // A higher amount chosen after an affordable one turns the button
                                // off again.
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


        // Must come after setOnClickListener, which makes the button clickable; otherwise start
        // would respond before an amount is checked.
        startButton.setClickable(false);

        // Shown each time the view is created; its Ok button only dismisses it.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("Add time")
                .setMessage("It's $10 to start but you can add less BEFORE the time clock runs out.")
                .setPositiveButton("Ok", null);
        dialog.show();

        return linearView;
    }
}
