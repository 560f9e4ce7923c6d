/*
 * Shows the signed-in user's email and a web page of their transactions, and lets them change
 * their Firebase password. onCreateView reads "email" and "userId" from the activity's private
 * preferences, fills the email label, loads the transactions page with the user id in the query,
 * sets the "checkBalance" flag, and wires the change-password button to showChangePasswordDialog.
 * The dialog checks that the two entries match and pass isValidPassword, then asks FirebaseAuth's
 * current user to update the password and reports the result in another dialog.
 */
package app.carwash;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ca.tech1st.kermancarwash.R;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

public class AccountFragment extends BaseWashFragment {
    /**
     * Starts empty and is overwritten in onCreateView from preferences; it stays empty when no
     * "email" key was stored.
     */
    private String email = "";
    /**
     * Assigned at the end of onCreateView; the password dialog calls FirebaseAuth.getInstance()
     * directly instead of reading this field.
     */
    private FirebaseAuth auth;

    protected void showChangePasswordDialog(final View view) {

        try {
            LayoutInflater inflater = LayoutInflater.from(this.getActivity());
            // Inflated with no parent because the dialog, through setView, becomes its container.
            final View alertView = inflater.inflate(R.layout.passchange_dialog, null);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(view.getContext());

            // Not cancelable, so back or an outside touch does not close it; only OK or Cancel
            // does.
            dialogBuilder.setView(alertView)
                    .setCancelable(false).setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The fields are looked up inside alertView at click time, so they
                            // hold what the user typed.
                            EditText txtNewPassword = alertView.findViewById(R.id.edittextNewPass);
                            EditText txtConfirmNewPassword = alertView.findViewById(R.id.edittextConfirmPass);

                            // Both entries are trimmed before comparison, so "abc123 " and
                            // "abc123" count as a match.
                            final String newPass = txtNewPassword.getText().toString().trim();
                            String newPassConfirm = txtConfirmNewPassword.getText().toString().trim();


                            // The match check runs first; the OK button has already closed the
                            // input dialog, so after this return the user must reopen it from the
                            // button.
                            if (!newPass.equals(newPassConfirm)) {
                                new AlertDialog.Builder(getActivity())
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setTitle("Oops!")
                                        .setMessage("The new password and confirm password did not match.  Please try again.")
                                        .setPositiveButton("OK", null).show();
                                return;
                            }
                            if (!isValidPassword(newPass)) {
                                new AlertDialog.Builder(getActivity())
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setTitle("Oops!")
                                        .setMessage("Password must be between 6 and 16 characters in length.")
                                        .setPositiveButton("OK", null).show();

                            } else if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                                showToast("You must be logged in");
                            } else {

                                // updatePassword runs asynchronously; the listener fires later,
                                // possibly after this fragment has left its activity.
                                FirebaseAuth.getInstance().getCurrentUser().updatePassword(newPass).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        // getActivity() is null once the fragment is detached, and
                                        // a dialog built without it would have no context.
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        if (task.isSuccessful()) {
                                            new AlertDialog.Builder(getActivity())
                                                    .setIcon(android.R.drawable.ic_dialog_info)
                                                    .setTitle("Success")
                                                    .setMessage("Your password has been updated.")
                                                    .setPositiveButton("OK", null).show();

                                        } else {
                                            // Shows the failure's own message from the task
                                            // exception.
                                            showErrorDialog(task.getException().getMessage());
                                        }
                                    }
                                });
                            }
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();

        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vw = inflater.inflate(R.layout.fragment_account, container, false);

        // getPreferences is scoped to the hosting activity, so these keys are only found if that
        // same activity wrote them.
        SharedPreferences settings = this.getActivity().getPreferences(Context.MODE_PRIVATE);
        email = settings.getString("email", "");
        TextView textViewEmailAddress = vw.findViewById(R.id.textViewEmailAddress);
        textViewEmailAddress.setText(email);
        // With no stored id this is "", and the URL ends in "?userID=".
        final String userId = settings.getString("userId", "");
        String query;

        WebView webview = vw.findViewById(R.id.webViewTrans);
        // Returning false keeps links opened inside this WebView instead of handing them to
        // another app.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;  // let the WebView load the URL itself
            }
        });
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);

        final String url = "https://app.carwash.example/portal/Transactions.aspx";
        // The id is appended as is, without encoding; for userId "42" the page requested is
        // ".../Transactions.aspx?userID=42".
        query = "?userID=" + userId;
        webview.loadUrl(url + query);


        // Raises the same checkBalance flag the thank-you screens set.
        settings.edit().putBoolean("checkBalance", true).apply();

        // The toast appears right away and is not tied to the page finishing its load.
        showToast("Getting Transactions... " + "\n\n" + " Please Wait");


        final Button btnChangePass = vw.findViewById(R.id.btnChangePass);

        btnChangePass.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showChangePasswordDialog(v);
            }
        });
        auth = FirebaseAuth.getInstance();

        return vw;
    }

}
