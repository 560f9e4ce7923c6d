/*
 * Lets a logged-in user choose an amount from $10 to $20 and start a pet wash transaction with the
 * fixed id "PET1" after confirming. Balance and login state are read from the activity's
 * preferences when the view is created. The amount listener makes the start button clickable only
 * when the choice is within that balance. Pressing start opens confirmStart, whose OK button calls
 * startWash, which runs the inherited checks and then runTransaction.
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

public class PetWashFragment extends BaseWashFragment {
    Spinner amountSpinner;
    Button startButton;
    /**
     * Sent as the last runTransaction argument for each pet wash started here.
     */
    final String serviceType = "4";
    String amount;
    SharedPreferences preferences;
    /**
     * Expected as "Account Balance $" followed by a number, or an empty string when none is
     * stored.
     */
    String balance;
    Boolean loggedIn;

    /**
     * Shows the chosen amount, e.g. "Start pet wash for $10.00?"; only OK goes on to startWash.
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

            // Short-circuit order: a failed check stops the later ones, and nothing is sent.
            if (hasNetwork() && isTransactionAllowed() && isPaymentReady()  ) {
                // Fixed id; it does not depend on anything the user chose.
                String trId = "PET1";
                String trAmount = amount.replace("$", "").trim();
                runTransaction("t", trId, trAmount, "", serviceType);
            }

        } catch (Exception ex) {
            // Exceptions are only logged under the tag myStuff.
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

        // Read once per view creation; later changes are not picked up by this view.
        preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        balance = preferences.getString("balance", "");
        loggedIn = preferences.getBoolean("loggedIn", false);

        amountSpinner = linearView.findViewById(R.id.spinnerPetWashAmount);
        // The lowest choice is $10.00, so smaller amounts are offered only on the add-time screen.
        ArrayAdapter<String> amountAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item,
                new String[]{
                        "Select an amount",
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
            // Position 0 is the prompt and is disabled in the dropdown.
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
                if(!amount.equals("Select an amount")) {
                    try {
                        // Login is checked first, so a logged-out user gets only the toast and the
                        // button stays unclickable.
                        if (loggedIn) {
                            double dAmount = Double.parseDouble(amount.replace("$","").trim());
                            // E.g. with "Account Balance $12.00", "$10.00" gives 10.0 <= 12.0 and
                            // enables start, while "$15.00" shows the lower-amount toast; an empty
                            // balance throws and the catch swallows it.
                            double dBalance = Double.parseDouble(balance.replace("Account Balance $","").trim());
                            if(dAmount <= dBalance) {
                                // Fades the button in over 50 ms.
                                startButton.animate().alpha(1f).setDuration(50);
                                startButton.setClickable(true);
                            }
                            else {
                                // A higher amount chosen after an affordable one disables the
                                // button again.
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

        // Must follow setOnClickListener, which makes the view clickable; otherwise start would
        // work before an amount is checked.
        startButton.setClickable(false);

        return linearView;
    }
}
