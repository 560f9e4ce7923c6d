/*
 * Drives the account screens as a user would, through the AppTest helpers. It covers registering
 * with and without the free code, refused registrations, logging out and in, the reset mail, the
 * push token, password changes and the PayPal balance. Each test starts on Home from startApp.
 * Results are checked on screen, in dialogs and toasts, and in the server's account found by the
 * userId the app saved.
 */
package app.carwash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import ca.tech1st.kermancarwash.R;

import com.google.firebase.auth.FirebaseAuth;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

public class AccountJobsTest extends AppTest {

    /**
     * The login button's text flips between "Log In" and "Log Out", so tests read it as the
     * signed-in state.
     */
    private String loginText() {
        return ((Button) activity.findViewById(R.id.btnLogIn)).getText().toString();
    }

    /**
     * Visibility is judged by laid-out height: when signed in, the coin bay code button has height
     * and Register has none.
     */
    private void assertLoggedIn() {
        assertEquals("Log Out", loginText());
        assertTrue(activity.findViewById(R.id.btnUseCoinBayCode).getHeight() > 0);
        assertEquals(0, activity.findViewById(R.id.btnRegister).getHeight());
    }

    @Test
    public void registerWithTheFreeCodeOfferedGivesAPhoneFieldAndAReward() {
        click(R.id.btnRegister);
        assertNotNull(dialog().findViewById(R.id.edittextPhone));
        type(R.id.edittextEmail, "free.code@example.com");
        type(R.id.edittextPass, "secret1");
        type(R.id.edittextPhone, "(555) 123-4567");
        press(DialogInterface.BUTTON_POSITIVE);

        assertLoggedIn();
        assertEquals("Account Balance $0.00", balance());
        assertEquals("5551234567", server.account(userId()).phone);
        assertTrue(toast().startsWith("You have unused rewards."));
    }

    @Test
    public void registerWithoutTheFreeCode() {
        // The flag lives on the server object, so it is put back in finally even if a step throws.
        server.freeCodeOffered = false;
        try {
            click(R.id.btnRegister);
            assertNull(dialog().findViewById(R.id.edittextPhone));
            type(R.id.edittextEmail, "no.code@example.com");
            type(R.id.edittextPass, "secret1");
            press(DialogInterface.BUTTON_POSITIVE);
        } finally {
            server.freeCodeOffered = true;
        }
        assertLoggedIn();
        assertNull(toast());
    }

    @Test
    public void registerRefusesABadEmailAShortPasswordAndAUsedEmail() {
        // Registering signs the customer in. The login button then logs out, and answering
        // dismisses the success message, leaving Home signed out.
        String used = register();
        click(R.id.btnLogIn);
        answer(DialogInterface.BUTTON_POSITIVE);

        // A password must be 6 to 16 characters: "12345" has 5 and "12345678901234567" has 17, so
        // both are refused, as is the email registered above.
        String[][] cases = {{"not-an-email", "secret1", "Please enter a valid email address."},
                {"short@example.com", "12345", "Password length must be between 6 and 16 characters"},
                {"long@example.com", "12345678901234567", "Password length must be between 6 and 16 characters"},
                {used, "secret1", "The email address is already in use by another account."}};
        for (String[] c : cases) {
            click(R.id.btnRegister);
            type(R.id.edittextEmail, c[0]);
            type(R.id.edittextPass, c[1]);
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals("Oops!: " + c[2], dialogTitleAndMessage());
            answer(DialogInterface.BUTTON_POSITIVE);
            // After the error is dismissed the Register dialog may still be open; it is cancelled
            // so the next case starts from a click on Register.
            if (dialog() != null) {
                press(DialogInterface.BUTTON_NEGATIVE);
            }
            assertEquals("Log In", loginText());
        }
    }

    @Test
    public void anAccountTheServerRefusesIsRemovedFromTheSignInServiceAgain() {
        String email = register();
        // The sign-in account is deleted while the server keeps its account, so registering the
        // same email again passes the sign-in service but is refused by the server.
        FirebaseAuth.getInstance().getCurrentUser().delete();
        click(R.id.btnLogIn);
        answer(DialogInterface.BUTTON_POSITIVE);

        click(R.id.btnRegister);
        type(R.id.edittextEmail, email);
        type(R.id.edittextPass, "secret1");
        press(DialogInterface.BUTTON_POSITIVE);
        // After the refusal the app deletes the sign-in account it just made, so no one is signed
        // in and that email is no longer found.
        assertEquals("Log In", loginText());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        click(R.id.btnLogIn);
        // Only the password is typed; the email field keeps the address from the earlier dialog.
        type(R.id.edittextPass, "secret1");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Oops!: Email address not found \nPlease try again.", dialogTitleAndMessage());
    }

    @Test
    public void logOutThenLogInShowsTheBalance() throws Exception {
        String email = register();
        // Opening the payment page with an amount credits 12.50 on the server; Home shows it after
        // the next sign-in.
        open("https://www.washapp.example/washapp/default.aspx?userID=" + userId() + "&amount=12.50");
        click(R.id.btnLogIn);
        // While signed in, the login button logs out at once and collapses the coin bay code
        // button.
        assertEquals("Success: You have been logged out.", dialogTitleAndMessage());
        assertEquals("Log In", loginText());
        assertEquals(0, activity.findViewById(R.id.btnUseCoinBayCode).getHeight());
        answer(DialogInterface.BUTTON_POSITIVE);

        click(R.id.btnLogIn);
        type(R.id.edittextPass, "wrong-password");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Oops!: The password is invalid.", dialogTitleAndMessage());
        answer(DialogInterface.BUTTON_POSITIVE);

        click(R.id.btnLogIn);
        // The login dialog is filled in with the email last used.
        assertEquals(email, ((TextView) dialog().findViewById(R.id.edittextEmail)).getText().toString());
        type(R.id.edittextPass, "secret1");
        press(DialogInterface.BUTTON_POSITIVE);
        assertLoggedIn();
        assertEquals("Account Balance $12.50", balance());
    }

    @Test
    public void forgotPasswordSendsTheMailOnlyForAKnownEmail() {
        String email = register();
        click(R.id.btnLogIn);
        answer(DialogInterface.BUTTON_POSITIVE);

        click(R.id.btnForgot);
        // The reset dialog offers the signed-out customer's email; the expected message keeps the
        // app's wording.
        assertEquals(email, ((TextView) dialog().findViewById(R.id.edittextEmail)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Success: A link to reset your password had been sent.", dialogTitleAndMessage());
        answer(DialogInterface.BUTTON_POSITIVE);

        click(R.id.btnForgot);
        type(R.id.edittextEmail, "nobody@example.com");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Oops!: Email address not found \nPlease try again.", dialogTitleAndMessage());
    }

    @Test
    public void pushTokenIsPostedAndTopicAllSubscribedAfterRegistering() {
        register();
        // The default here is true, so the check passes only if the app wrote false. Comparing
        // with List.of("all") also proves the topic was subscribed exactly once.
        assertEquals(TokenService.TOKEN, server.account(userId()).token);
        assertFalse(activity.getPreferences(0).getBoolean("tokenRefreshed", true));
        assertEquals(List.of("all"), TokenService.topics);
    }

    @Test
    public void accountShowsTheEmailTheTransactionsAndChangesThePassword() throws Exception {
        String email = register();
        menu(R.id.menuAccount);
        assertEquals(email, ((TextView) activity.findViewById(R.id.textViewEmailAddress)).getText().toString());
        // The transactions page is loaded with this user's id.
        assertEquals("https://app.carwash.example/portal/Transactions.aspx?userID=" + userId(),
                shadowOf((WebView) activity.findViewById(R.id.webViewTrans)).getLastLoadedUrl());

        // Each case is a new and confirm pair with its expected message: a mismatch, a 5-character
        // password, then a valid change.
        String[][] cases = {{"newpass1", "newpass2", "Oops!: The new password and confirm password did not match.  Please try again."},
                {"12345", "12345", "Oops!: Password must be between 6 and 16 characters in length."},
                {"newpass1", "newpass1", "Success: Your password has been updated."}};
        for (String[] c : cases) {
            click(R.id.btnChangePass);
            type(R.id.edittextNewPass, c[0]);
            type(R.id.edittextConfirmPass, c[1]);
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(c[2], dialogTitleAndMessage());
            answer(DialogInterface.BUTTON_POSITIVE);
        }
        // the user leaves the screen before the sign-in service answers
        click(R.id.btnChangePass);
        type(R.id.edittextNewPass, "newpass1");
        type(R.id.edittextConfirmPass, "newpass1");
        // The click runs without settle, so the change is still pending when the menu switches to
        // Home. Settle then lets it finish with the Account screen gone.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity).clickMenuItem(R.id.menuHome);
        activity.getFragmentManager().executePendingTransactions();
        settle();
        assertTrue(screen() instanceof HomeFragment);
        // Logging out and back in with newpass1 proves the pending change took effect.
        menu(R.id.menuHome);
        click(R.id.btnLogIn);
        answer(DialogInterface.BUTTON_POSITIVE);
        click(R.id.btnLogIn);
        type(R.id.edittextPass, "newpass1");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Log Out", loginText());

        // a password change needs a recent sign-in
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        menu(R.id.menuAccount);
        click(R.id.btnChangePass);
        type(R.id.edittextNewPass, "newpass2");
        type(R.id.edittextConfirmPass, "newpass2");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Oops!: Changing your password requires recent authentication. Log in again before retrying this request.",
                dialogTitleAndMessage());
        answer(DialogInterface.BUTTON_POSITIVE);

        // no one is signed in on this device
        FirebaseAuth.getInstance().getCurrentUser().delete();
        // With the current user deleted, the app answers with a toast, not a dialog.
        click(R.id.btnChangePass);
        type(R.id.edittextNewPass, "newpass2");
        type(R.id.edittextConfirmPass, "newpass2");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("You must be logged in", toast());
    }

    @Test
    public void payPalPageTakesTheUserIdAndTheBalanceWaitsLongerForThePayment() throws Exception {
        register();
        // The PayPal image loads the payment page with the user's id in the query; opening it with
        // amount=20 makes the payment.
        click(R.id.imageViewPayPal);
        String url = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals("https://www.washapp.example/washapp/default.aspx?userID=" + userId(), url);
        open(url + "&amount=20");

        long before = android.os.SystemClock.uptimeMillis();
        // Back lands on Home through the "frag" flag; otherwise it would leave the activity.
        activity.onBackPressed();
        settle();
        assertTrue(screen() instanceof HomeFragment);
        assertEquals("Account Balance $20.00", balance());
        // The clock moves only as delayed work is run, so at least 27500 ms of uptime shows Home
        // waited that long before showing the balance.
        assertTrue(android.os.SystemClock.uptimeMillis() - before >= 27500);
        boolean shown = false;
        // The progress dialog may already be closed, so every dialog shown so far is searched for
        // its message.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            shown |= d instanceof ProgressDialog && shadowOf((ProgressDialog) d).getMessage().toString().contains("Checking for a payment");
        }
        assertTrue(shown);
    }
}
