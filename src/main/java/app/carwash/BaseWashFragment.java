/*
 * Shared base for the wash-code screens: it supplies network and input checks, dialog and toast
 * helpers, and an AsyncTask that posts one transaction to the service and acts on its result. A
 * subclass calls runTransaction with five strings. TransactionTask shows a blocking progress
 * dialog in onPreExecute, then doInBackground builds a JSON body for the chosen endpoint, reads
 * one result field from the reply, and either replaces R.id.content_frame with a fragment picked
 * from the result or posts a message dialog to the UI thread. The fields response and
 * progressDialog are shared between the task's steps and its exception handling.
 */
package app.carwash;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import ca.tech1st.kermancarwash.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class BaseWashFragment extends Fragment {

    /**
     * Last result string read from the reply. doInBackground resets it to empty before any work,
     * so an empty value in the catch block means no result was read before the failure.
     */
    private String response;
    /**
     * Created and shown by TransactionTask.onPreExecute and dismissed at the end of
     * doInBackground, so it is set before the background step runs.
     */
    ProgressDialog progressDialog;
    /**
     * Base address; TransactionTask appends the endpoint name, for example serverUrl + "wca".
     */
    protected final String serverUrl = "https://www.service.example/washapp/cw.svc/";

    /**
     * Returns true here. Subclasses combine it with hasNetwork and isPaymentReady before calling
     * runTransaction, so an override that returns false stops the request from being sent.
     */
    public boolean isTransactionAllowed() {
        return true;
    }

    /**
     * Second gate checked next to isTransactionAllowed; it also returns true here, so without an
     * override only hasNetwork can block a send.
     */
    protected boolean isPaymentReady() {
        return true;
    }

    /**
     * Returns true only when an active network exists and reports connected; otherwise it shows a
     * "No Internet Connection" dialog and returns false. Any exception is swallowed and also gives
     * false, with no dialog if it was thrown before show().
     */
    protected boolean hasNetwork() {
        try {
            ConnectivityManager networkConnectivity = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = networkConnectivity.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                return true;
            } else {
                    new AlertDialog.Builder(getActivity())
                            .setIcon(android.R.drawable.ic_dialog_alert).setTitle("No Internet Connection")
                            .setMessage("Please check your network connection and try again.")
                            .setPositiveButton("Ok", null).show();

                return false;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Picks the dialog by substring match, testing the phrases in order and using the first hit.
     * Text that matches none gets the generic "Something went wrong" dialog; a null message throws
     * inside the try and shows nothing.
     */
    protected void showErrorDialog(String errorMessage) {
        try {
            if (errorMessage.contains("The password is invalid")){
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("Oops!")
                        .setMessage("The password is invalid.")
                        .setPositiveButton("OK", null).show();
            }
            else if (errorMessage.contains("The email address is already in use by another account.")){
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("Oops!")
                        .setMessage("The email address is already in use by another account.")
                        .setPositiveButton("OK", null).show();
            }
            else if (errorMessage.contains("There is no user record corresponding to this identifier.")){
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("Oops!")
                        .setMessage("Email address not found \nPlease try again.")
                        .setPositiveButton("OK", null).show();
            }
            else if (errorMessage.contains("operation is sensitive and requires recent authentication. Log in again before retrying this request")){
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("Oops!")
                        .setMessage("Changing your password requires recent authentication. Log in again before retrying this request.")
                        .setPositiveButton("OK", null).show();
            }else{
                new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Oops!")
                    .setMessage("Something went wrong... \nPlease try again..")
                    .setPositiveButton("OK", null).show();
            }
        } catch (Exception e) {
        }
    }

    protected void showToast(String message) {
        try {
            Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
            // Centers the toast text when the toast's default view is a LinearLayout whose first
            // child is the TextView. A text toast without a view (apps that target SDK 30 or
            // later) is shown as it is.
            LinearLayout lay = (LinearLayout) toast.getView();
            if (lay != null && lay.getChildCount() > 0) {
                TextView textView = (TextView) lay.getChildAt(0);
                textView.setGravity(Gravity.CENTER);

            }
            toast.show();
        } catch (Exception e) {
        }
    }

    /**
     * Hands the values to TransactionTask in the order doInBackground reads them: params[0] type,
     * [1] bay, [2] coins, [3] wash code, [4] service type. Each call starts a new task.
     */
    protected void runTransaction(String transactionType, String bayNumber, String coinsGiven, String washCode, String serviceType) {
        try {
            new TransactionTask(getActivity()).execute(transactionType, bayNumber, coinsGiven, washCode, serviceType);
        } catch (Exception e) {
        }
    }

    /**
     * One request per execute: onPreExecute runs on the UI thread first, then doInBackground does
     * the network call and all of the result handling.
     */
    protected class TransactionTask extends AsyncTask<String, Void, Void> {

        /**
         * Context used to build the progress dialog; runTransaction passes the fragment's
         * activity.
         */
        private final Context context;

        public TransactionTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(String... params) {

            try {

                // Supplies userId for type "t" and receives washCodeChosen after a successful
                // "wca".
                SharedPreferences defaultPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);

                // Cleared before anything can throw, so the catch block's empty check refers to
                // this run only.
                response = "";

                String transactionType = params[0];
                String bayNumber = params[1];
                String coinsGiven = params[2];
                String washCode = params[3];
                String serviceType = params[4];
                URL transactionUrl;
                String postJson;

                // Endpoint and body depend on type: "wca" posts k and wc to .../wca; "t" posts i
                // (stored userId, empty if none), a, k and d to .../s; any other type posts k, wc,
                // d and e to .../wc. Example for type "wc", bay "VAC3", code "ABC123", service
                // "2": {"k":...,"wc":"ABC123","d":"VAC3","e":"2"}.
                if (transactionType.equals("wca")) {
                    transactionUrl = new URL(serverUrl + "wca");
                    String serviceKey = "YOUR_SERVICE_KEY";
                    String postJsonFormat = "{\"k\":\"%s\",\"wc\":\"%s\"}";
                    postJson = String.format(postJsonFormat, serviceKey, washCode);
                } else if (transactionType.equals("t")) {
                    String userId = defaultPreferences.getString("userId", "");
                    transactionUrl = new URL(serverUrl + "s");
                    String postJsonFormat = "{\"i\":\"%s\",\"a\":\"%s\",\"k\":\"%s\",\"d\":\"%s\"}";
                    postJson = String.format(postJsonFormat, userId, coinsGiven, "YOUR_TRANSACTION_KEY", bayNumber);
                } else {
                    transactionUrl = new URL(serverUrl + "wc");
                    String serviceKey = "YOUR_SERVICE_KEY";
                    String postJsonFormat = "{\"k\":\"%s\",\"wc\":\"%s\",\"d\":\"%s\",\"e\":\"%s\"}";
                    postJson = String.format(postJsonFormat, serviceKey, washCode, bayNumber, serviceType);
                }

                // setDoOutput(true) is needed before getOutputStream, which otherwise throws;
                // getResponseCode then waits for the server's status.
                HttpsURLConnection connection = (HttpsURLConnection) transactionUrl.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setDoOutput(true);

                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                outputStream.writeBytes(postJson);
                outputStream.flush();
                outputStream.close();

                // Any status other than 200 leaves response empty, which later shows the generic
                // dialog with the default message.
                int responseCode = connection.getResponseCode();
                response = "";

                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    String strCurrentLine;
                    String strResponse = "";

                    // Each line overwrites the one before, so only the last line of the body is
                    // parsed as JSON.
                    while ((strCurrentLine = br.readLine()) != null) {
                        strResponse = strCurrentLine;
                    }
                    br.close();

                    JSONObject reader = new JSONObject(strResponse);
                    // Reads the result field that matches the endpoint as a string such as "1" or
                    // "-2". A missing key throws into the catch block; a type other than these
                    // three leaves response empty.
                    if (transactionType.equals("wca")) {
                        response = reader.get("wcaResult").toString();
                    } else if (transactionType.equals("t")) {
                        response = reader.get("sResult").toString();
                    } else if (transactionType.equals("wc")) {
                        response = reader.get("wcResult").toString();
                    }
                }

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction;
                // Default text for any result without its own message, including the empty
                // response after a non-200 status.
                String errorMessage = "Error, Cannot complete transaction \n Please try again";

                // "1" means success. For "wca" the code is saved as washCodeChosen before the
                // screen changes; otherwise the bay string picks the next fragment by substring,
                // tested in the order WASH1, WASH2, WASH3, WASH4, PET, and anything else, such as
                // "VAC3" or "VEND3", goes to ThankYouFragment.
                if (response.equals("1")) {

                    if (transactionType.equals("wca")) {

                        defaultPreferences.edit().putString("washCodeChosen", washCode).apply();
                        fragmentTransaction = fragmentManager.beginTransaction();
                        QrPrepCodeFragment destFragment  = new QrPrepCodeFragment();
                        fragmentTransaction.replace(R.id.content_frame, destFragment).commit();

                    }else if(bayNumber.contains("WASH1")){

                        fragmentTransaction = fragmentManager.beginTransaction();
                        ThankYouOneFragment destFragment  = new ThankYouOneFragment();
                        fragmentTransaction.replace(R.id.content_frame, destFragment).commit();

                    }else if(bayNumber.contains("WASH2")){

                        fragmentTransaction = fragmentManager.beginTransaction();
                        ThankYouTwoFragment destFragment  = new ThankYouTwoFragment();
                        fragmentTransaction.replace(R.id.content_frame, destFragment).commit();

                    }else if(bayNumber.contains("WASH3")){

                        fragmentTransaction = fragmentManager.beginTransaction();
                        ThankYou3Fragment destFragment  = new ThankYou3Fragment();
                        fragmentTransaction.replace(R.id.content_frame, destFragment).commit();

                    }else if(bayNumber.contains("WASH4")){

                        fragmentTransaction = fragmentManager.beginTransaction();
                        ThankYou4Fragment destFragment  = new ThankYou4Fragment();
                        fragmentTransaction.replace(R.id.content_frame, destFragment).commit();

                    }else if(bayNumber.contains("PET")){

                        fragmentTransaction = fragmentManager.beginTransaction();
                        PetThanksFragment destFragment  = new PetThanksFragment();
                        fragmentTransaction.replace(R.id.content_frame, destFragment).commit();

                    }else{
                        fragmentTransaction = fragmentManager.beginTransaction();
                        ThankYouFragment destFragment = new ThankYouFragment();
                        fragmentTransaction.replace(R.id.content_frame, destFragment).commit();
                    }

                } else if (response.equals("0")) {
                    // "0" gets a wash-code message for "wc" and "wca" and the general retry
                    // message for "t".
                    errorMessage = "Cannot complete transaction \n Please try again";
                    if (transactionType.equals("wc") || transactionType.equals("wca")) {
                        errorMessage = "Invalid wash code";
                    }
                } else if (response.equals("-1")) {
                    errorMessage = "Error, Cannot complete transaction \n Please try again";
                } else if (response.equals("-2")) {
                    errorMessage = "Wash code already used";
                } else if (response.equals("-3")) {
                    errorMessage = "Wash code valid for vacuums only";
                } else if (response.equals("-4")) {
                    errorMessage = "Wash code valid for coin bays only";
                } else if (response.equals("-5")) {
                    errorMessage = "Wash code valid for vending products only";
                } else if (response.equals("-6")) {
                    errorMessage = "This wash code can not be used for vending products";
                    // The same "-6" result is worded differently when the request was "wca".
                    if (transactionType.equals("wca")) {
                        errorMessage = "This wash code can not be used for the touchless automatic wash";
                    }
                } else if (response.equals("-7")) {
                    errorMessage = "Wash code valid for pet wash only";
                } else if (response.equals("-8")) {
                    errorMessage = "Wash code valid for pet vending products only";
                } else if (response.equals("-9")) {
                    errorMessage = "This wash code is expired";
                } else if (response.equals("-10")) {
                    errorMessage = "Wash code valid for touchless automatic wash only";
                } else if (response.equals("-12")) {

                    // "-12" gets its own dialog instead of the generic one, and its OK button
                    // replaces the content with HomeFragment. Both dialogs are posted with
                    // runOnUiThread because doInBackground runs off the main thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_info).setTitle("Not Ready")
                                    .setMessage("The exacta auto teller is not ready at the moment.  Please try again when the instructions message on the teller does not say \"Please Wait\"")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                            HomeFragment destFragment = new HomeFragment();
                                            fragmentTransaction.replace(R.id.content_frame, destFragment).commit();
                                        }
                                    }).show();
                        }
                    });

                } else if (response.equals("-21")) {
                    // "-21" to "-24" open the same screens as a success on WASH1 to WASH4, with no
                    // message.
                    fragmentTransaction = fragmentManager.beginTransaction();
                    ThankYouOneFragment destFragment = new ThankYouOneFragment();
                    fragmentTransaction.replace(R.id.content_frame, destFragment).commit();
                } else if (response.equals("-22")) {
                    fragmentTransaction = fragmentManager.beginTransaction();
                    ThankYouTwoFragment destFragment = new ThankYouTwoFragment();
                    fragmentTransaction.replace(R.id.content_frame, destFragment).commit();
                } else if (response.equals("-23")) {
                    fragmentTransaction = fragmentManager.beginTransaction();
                    ThankYou3Fragment destFragment = new ThankYou3Fragment();
                    fragmentTransaction.replace(R.id.content_frame, destFragment).commit();
                }else if (response.equals("-24")) {
                    fragmentTransaction = fragmentManager.beginTransaction();
                    ThankYou4Fragment destFragment = new ThankYou4Fragment();
                    fragmentTransaction.replace(R.id.content_frame, destFragment).commit();
                }
                // Only results without a screen or dialog of their own reach this point: "0", the
                // negative codes given messages above, any unknown string and an empty response
                // all show errorMessage.
                if (isUnrecognizedResult(response)) {
                    final String message = errorMessage;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_info).setTitle("Oops...")
                                    .setMessage(message)
                                    .setPositiveButton("OK", null).show();
                        }
                    });
                }

            } catch (Exception e) {
                // Any exception above lands here: the progress dialog is closed and, if no result
                // had been read yet, a fixed error dialog is posted. A failure inside this handler
                // is swallowed.
                try {
                    progressDialog.dismiss();
                    if (response.equals("")) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(getActivity())
                                        .setIcon(android.R.drawable.ic_dialog_info).setTitle("Error")
                                        .setMessage("Cannot complete transaction \n Please try again")
                                        .setPositiveButton("OK", null).show();
                            }
                        });
                    }
                } catch (Exception nested) {
                }
            }

            // Closes the progress dialog once the result has been handled.
            progressDialog.dismiss();
            return null;
        }

        @Override
        protected void onPreExecute() {

            try {
                // Runs on the UI thread before doInBackground, so the dialog exists before the
                // task tries to dismiss it; setCancelable(false) keeps the back key from closing
                // it while the request runs.
                progressDialog = new ProgressDialog(context);
                progressDialog.setTitle("Verifying Transaction");
                progressDialog.setMessage("Please Wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (Exception e) {
            }
        }

    }

    // Results that are handled on their own get no generic error dialog
    private boolean isUnrecognizedResult(final String response) {
        // Returns false for "1", "-12" and "-21" to "-24", whose branches already chose a screen
        // or dialog; every other string, including empty, returns true.
        if (response.equals("1")) {
            return false;
        }
        if (response.equals("-12")) {
            return false;
        }
        if (response.equals("-21")) {
            return false;
        }
        if (response.equals("-22")) {
            return false;
        }
        if (response.equals("-23")) {
            return false;
        }

        if (response.equals("-24")) {
            return false;
        }
        return true;
    }

    protected boolean isValidEmail(String email) {

        boolean isValid;

        try {
            Pattern emailPattern = Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,4}$");
            Matcher emailMatcher = emailPattern.matcher(email);
            isValid = emailMatcher.find();

            if (!isValid) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Accepts lengths 6 to 16 inclusive: 5 characters fails the first test and 17 fails the
     * second; null or empty returns false.
     */
    protected boolean isValidPassword(String password) {

        boolean isValid = true;

        if (password == null || password.isEmpty() || password.length() <= 5) {
            isValid = false;
        } else if (password.length() >= 17) {
            isValid = false;
        }

        return isValid;
    }

}
