/*
 * Lets a logged-in user pick an automatic wash and then passes control to the QR preparation
 * screen. onCreateView builds a startup menu from the label fields and starts MenuLoadTask. That
 * task fetches the live menu and the user's bonus count off the main thread, then on the UI thread
 * updates the reward text, may relabel the start button for a free wash, and swaps in a new
 * spinner adapter. Choosing an item sets washAmount and washCode and enables the button only if
 * the balance covers the price; startWash saves both values to preferences and replaces the
 * fragment.
 */
package app.carwash;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import ca.tech1st.kermancarwash.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class AutomaticFragment extends BaseWashFragment {

    Spinner menuSpinner;
    TextView rewardText;
    Button startButton;
    String selectedWash;
    Boolean loggedIn;
    String washAmount, washCode, balance;

    SharedPreferences prefs;

    /**
     * Startup menu labels, replaced by MenuLoadTask when the server returns a comma-separated
     * menu. Each label must end in a five-character price such as "$8.00" or "11.00", because the
     * price is cut from the last five characters.
     */
    private String expressWash = "Express Wash $8.00";
    private String deluxeWash = "Deluxe Wash $9.00";
    private String ultimateWash = "Ultimate Wash $11.00";
    private String unknownWash = "Unknown Wash $12.00";

    private String expressPrice = "8.00";
    private String deluxePrice = "9.00";
    private String ultimatePrice = "11.00";
    private String unknownPrice = "12.00";

    /**
     * Holds the server's bonus count as text and stays empty when the bonus request is not made or
     * does not return 200; the UI update then shows no reward message.
     */
    private String bonusText = "";

    public AutomaticFragment() {
    }

    protected void loadMenu() {
        new MenuLoadTask(getActivity()).execute();
    }


    /**
     * Relies on the selection listener having set washCode and washAmount before it enabled the
     * button. When all three base-class checks pass, it stores the wash and its amount, using "0"
     * when the button offers the free wash, and then shows QrPrepFragment. Any exception is
     * swallowed, so the user stays on this screen.
     */
    public void startWash() {


        try {
            if (hasNetwork() && isTransactionAllowed() && isPaymentReady()) {
            prefs.edit().putString("washChosen", washCode).apply();

            // Only MenuLoadTask sets the "Use Free Wash" label, and only when the bonus result is
            // "0", so the label also serves as the free-wash flag.
            if (startButton.getText().toString().contains("Free"))
                prefs.edit().putString("washAmount", "0").apply();
            else
                prefs.edit().putString("washAmount", washAmount).apply();

            getFragmentManager().beginTransaction().replace(R.id.content_frame, new QrPrepFragment()).commit();
            }
        } catch (Exception ex) {

        }


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_automatic, container, false);

        // balance is a display string such as "Account Balance $25.00"; the selection listener
        // strips that prefix before parsing it.
        prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        balance = prefs.getString("balance", "");
        loggedIn = prefs.getBoolean("loggedIn", false);

        rewardText = rootView.findViewById(R.id.textViewReward);
        startButton = rootView.findViewById(R.id.btnAutomaticStart);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWash();
            }

        });
        startButton.setClickable(false);

        menuSpinner = rootView.findViewById(R.id.spinnerMenu);

        // Position 0 is a hint row, so real items start at 1 and the first wash gets the code
        // "WASH1".
        String[] options = new String[]{"Choose your wash", expressWash, deluxeWash, ultimateWash};

        final ArrayAdapter washAdaptor = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, options) {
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
        menuSpinner.setAdapter(washAdaptor);

        menuSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                // The hint row returns early, so washAmount and washCode keep their previous
                // values.
                selectedWash = menuSpinner.getSelectedItem().toString();

                if (selectedWash.equals("Choose your wash"))
                    return;

                // "Express Wash $8.00" gives "$8.00" and then "8.00"; "Ultimate Wash $11.00" gives
                // "11.00", with no dollar sign to remove.
                washAmount = selectedWash.substring((selectedWash.length() - 5));

                washAmount = washAmount.replace("$", "");
                washAmount = washAmount.trim();

                washCode = String.valueOf(menuSpinner.getSelectedItemPosition());
                washCode = "WASH" + washCode;

                try {

                    boolean amountOk;


                    // A user who is not logged in gets a toast, and the button keeps whatever
                    // clickability it had.
                    if (loggedIn) {
                        // Example: "9.00" against "Account Balance $10.00" gives 9.0 <= 10.0,
                        // which is true. An empty or differently formatted balance makes
                        // parseDouble throw before the free-wash test is reached, and the empty
                        // catch leaves the button unchanged.
                        amountOk = (Double.parseDouble(washAmount) <= Double.parseDouble(balance.replace("Account Balance $", "").trim()) || startButton.getText().toString().toUpperCase().contains("FREE"));
                    } else {
                        showToast("You must be logged in");
                        return;
                    }

                    if (amountOk) {
                        startButton.animate().alpha(1.0f).setDuration(50);
                        startButton.setClickable(true);

                    } else {
                        startButton.setClickable(false);
                        showToast("Please select a lower amount\n" + balance);
                    }
                } catch (Exception ex) {
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        loadMenu();


        return rootView;
    }

    /**
     * onPreExecute shows a blocking progress dialog on the UI thread, and doInBackground makes
     * both HTTPS calls. Every view change is posted back through runOnUiThread. The dialog is
     * closed either there or in the catch.
     */
    protected class MenuLoadTask extends AsyncTask<String, Void, Void> {
        private final Context context;


        // constructor
        public MenuLoadTask(Context context) {
            this.context = context;
        }

        // display a progress dialog while the menu loads
        @Override
        protected void onPreExecute() {
            try {
                progressDialog = new ProgressDialog(this.context);
                progressDialog.setTitle("One moment");
                progressDialog.setMessage("Please Wait...");
                progressDialog.show();
                progressDialog.setCancelable(false);
            } catch (Exception ex) {
            }

        }

        @Override
        protected Void doInBackground(String... strings) {

            try {
                // The menu request is a POST with an empty body.
                String menuServiceUrl = "https://api.carwash.example/washapp/cw.svc/menu";

                SystemClock.sleep(50);


                URL menuUrl = new URL(menuServiceUrl);


                HttpsURLConnection menuConnection = (HttpsURLConnection) menuUrl.openConnection();
                menuConnection.setRequestMethod("POST");
                menuConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                menuConnection.setDoOutput(true);
                String menuData = "";
                DataOutputStream menuWr = new DataOutputStream(menuConnection.getOutputStream());

                menuWr.writeBytes(menuData);
                menuWr.flush();
                menuWr.close();

                // A status other than 200 leaves menuResult empty, so the startup labels stay in
                // place.
                int menuResponseCode = menuConnection.getResponseCode();
                String menuResult = "";
                if (menuResponseCode == HttpURLConnection.HTTP_OK) {
                    String menuResponse = "";
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(menuConnection.getInputStream()));

                    String line = "";
                    // Each line overwrites the one before it, so only the last line of the body is
                    // parsed; the JSON must be on that line.
                    while ((line = br.readLine()) != null) {

                        menuResponse = line;

                    }
                    br.close();

                    JSONObject menuJson = new JSONObject(menuResponse);
                    menuResult = menuJson.get("menuResult").toString();


                }


                // A result without a comma keeps the startup labels and skips the bonus request,
                // so bonusText stays empty.
                if (menuResponseCode == HttpURLConnection.HTTP_OK && menuResult.contains(",")) {

                    // Only the first four items are used, in the order express, deluxe, ultimate
                    // and fourth. With fewer than four items the array access throws, and the
                    // catch closes the dialog without any UI update.
                    String[] menuItems = menuResult.split(",");
                    expressWash = menuItems[0];
                    deluxeWash = menuItems[1];
                    ultimateWash = menuItems[2];
                    unknownWash = menuItems[3];
                    // This uses the same five-character cut as the selection listener and also
                    // removes spaces. For example, "Wash 8.00" gives " 8.00" and then "8.00".
                    expressPrice = expressWash.substring((expressWash.length() - 5));
                    expressPrice = expressPrice.replace("$", "");
                    expressPrice = expressPrice.replace(" ", "");
                    expressPrice = expressPrice.trim();
                    deluxePrice = deluxeWash.substring((deluxeWash.length() - 5));
                    deluxePrice = deluxePrice.replace("$", "");
                    deluxePrice = deluxePrice.replace(" ", "");
                    deluxePrice = deluxePrice.trim();
                    ultimatePrice = ultimateWash.substring((ultimateWash.length() - 5));
                    ultimatePrice = ultimatePrice.replace("$", "");
                    ultimatePrice = ultimatePrice.replace(" ", "");
                    ultimatePrice = ultimatePrice.trim();
                    unknownPrice = unknownWash.substring((unknownWash.length() - 5));
                    unknownPrice = unknownPrice.replace("$", "");
                    unknownPrice = unknownPrice.replace(" ", "");
                    unknownPrice = unknownPrice.trim();


                    String userId = prefs.getString("userId", "");
                    String bonusServiceUrl = "https://api.carwash.example/washapp/cw.svc/fbonus";
                    // setup connection
                    URL bonusUrl = new URL(bonusServiceUrl);

                    HttpsURLConnection bonusConnection = (HttpsURLConnection) bonusUrl.openConnection();
                    // With userId "42" the body is {"equip":"WASH","user":"42"}; JSONObject.quote
                    // adds the quotes and escapes the id.
                    String bonusPost = "{\"equip\":\"" + "WASH" + "\",\"user\":" + JSONObject.quote(userId) + "}";

                    bonusConnection.setRequestMethod("POST");
                    bonusConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                    bonusConnection.setDoOutput(true);
                    DataOutputStream bonusWr = new DataOutputStream(bonusConnection.getOutputStream());

                    bonusWr.writeBytes(bonusPost);
                    bonusWr.flush();
                    bonusWr.close();

                    int bonusResponseCode = bonusConnection.getResponseCode();
                    if (bonusResponseCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(bonusConnection.getInputStream()));

                        String line = "";
                        // As with the menu, only the last line is kept; bonusText holds that raw
                        // JSON until its "fbonusResult" value replaces it.
                        while ((line = br.readLine()) != null) {

                            bonusText = line;

                        }
                        br.close();

                        JSONObject bonusJson = new JSONObject(bonusText);

                        bonusText = bonusJson.get("fbonusResult").toString();

                    }
                }

                // the UI can only be updated on the main thread
                getActivity().runOnUiThread(new Runnable() {
                    // This runs even when a request returned a status other than 200, so the
                    // spinner is then rebuilt from the startup labels.
                    public void run() {

                        // "" or "-1" blanks the reward line. "0" announces a free wash and
                        // relabels the button. Any other value gives a countdown, so "3" shows "3
                        // washes away from a free wash".
                        if (bonusText.equals("") || bonusText.equals("-1"))
                            rewardText.setText(" ");
                        else if (bonusText.equals("0")) {
                            rewardText.setText("You have a earned FREE wash");
                            startButton.setText("Use Free Wash");
                        } else if (bonusText.equals("1")) {
                            rewardText.setText("1 wash away from a free wash");
                        } else
                            rewardText.setText(bonusText + " washes away from a free wash");

                        String[] washOptions;
                        // A fourth label containing "notinuse" is hidden; otherwise it becomes
                        // position 4, which gives the code "WASH4".
                        if (unknownWash.contains("notinuse")) {
                            washOptions = new String[]{"Choose your wash", expressWash, deluxeWash, ultimateWash};
                        } else {
                            washOptions = new String[]{"Choose your wash", expressWash, deluxeWash, ultimateWash, unknownWash};
                        }

                        final ArrayAdapter washAdaptor = new ArrayAdapter<String>(getActivity(),
                                android.R.layout.simple_spinner_dropdown_item, washOptions) {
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
                        menuSpinner.setAdapter(washAdaptor);
                        progressDialog.dismiss();

                    }
                });


            } catch (Exception e) {
                // Any exception, such as a missing JSON key or too few menu items, closes the
                // dialog and leaves the startup menu and reward text in place.
                progressDialog.dismiss();
            }

            return null;
        }

    }
}
