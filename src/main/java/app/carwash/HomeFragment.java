/*
 * Builds the home screen and switches it between a logged-out layout (register and forgot-password
 * buttons) and a logged-in layout (wash buttons, balance line and PayPal image) by resizing views
 * according to the stored "loggedIn" flag. Login, registration and password reset run through
 * Firebase Auth dialogs. Server work is done by AsyncTasks that POST JSON to a web service:
 * balance and rewards, account registration, free-code eligibility and push-token upload. The
 * methods share state through the activity's preferences and through the email, password, phone
 * and userId fields, which the dialogs fill before the tasks read them. Registration runs in this
 * order: FreeCodeTask, showRegisterDialog, Firebase account creation, CreateAccountTask, signIn,
 * then applyLoginState and refreshPushToken.
 */
package app.carwash;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ca.tech1st.kermancarwash.R;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Uses hasNetwork, isValidEmail, isValidPassword, showErrorDialog and showToast without defining
 * them, so they are inherited through BaseWashFragment.
 */
public class HomeFragment extends BaseWashFragment {

    private Button vacuumButton;
    private Button coinBayButton;
    private FirebaseAuth auth;
    /**
     * Holds the dialog created by whichever of BalanceTask, CreateAccountTask or FreeCodeTask ran
     * onPreExecute last; their background and UI-thread code dismisses whatever this field points
     * to at that moment.
     */
    private ProgressDialog progressDialog2;
    /**
     * Result fields outlive a single task run: BalanceTask only assigns balanceResult and
     * rewardsResult on an HTTP 200 response, so a later run that gets another status still sees
     * the values from the earlier run.
     */
    private String tokenResult = "";
    private String balanceResult = "";
    private String rewardsResult = "";
    /**
     * Set by FreeCodeTask from the server's answer for the current registration attempt; the
     * separate "freeCodeGiven" preference is written only after the server confirms a
     * registration.
     */
    private boolean freeCodeGiven = false;
    private SharedPreferences prefs;
    /**
     * Filled from the dialogs (or from preferences in onCreateView) and read later by signIn,
     * validatePhone and CreateAccountTask, so a dialog must assign them before the matching task
     * starts.
     */
    private String email, password, userId, phone;
    private FirebaseAuth.AuthStateListener authListener;
    private ImageView payPalImage;
    /**
     * These are the same LayoutParams objects the views hold, captured once in onCreateView;
     * applyLoginState changes their heights and then reassigns them so each view lays out again.
     */
    private ViewGroup.LayoutParams vacuumParams, coinBayParams, vendingParams, registerParams, petWashParams, forgotParams, automaticParams, balanceParams, payPalParams;
    private Button registerButton, loginButton, vendingButton, forgotButton, automaticButton, petWashButton;
    private TextView balanceView;

    /**
     * Fetches the balance from the server only once after each sign-in: signIn sets
     * "checkBalance", and this method clears it right after starting BalanceTask. Otherwise it
     * shows the cached "balance" text, which is "" if no balance has been stored yet.
     */
    private void updateBalance() {
        try {
            if (prefs.getBoolean("checkBalance", false)) {
                checkBalance();
                // The flag is cleared when the task starts, not when it finishes, so a failed
                // fetch is not retried on the next call; the cached text is shown instead.
                prefs.edit().putBoolean("checkBalance", false).apply();
            } else {
                balanceView.setText(prefs.getString("balance", ""));
            }
        } catch (Exception ex) {
        }
    }

    // Logged in: show the wash buttons and balance, hide register/forgot. Logged out: the reverse.
    private void applyLoginState() {
        // Any exception thrown here, for example when the views are not bound yet, is swallowed
        // and leaves the layout as it was.
        try {
            if (prefs.getBoolean("loggedIn", false)) {
                loginButton.setText("Log Out");
                // Converts density-independent pixels to pixels and truncates the result to an
                // int. For example, at a density of 2.0, 40 dp becomes 80 px, and the automatic
                // button's 80 dp becomes 160 px.
                int buttonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
                coinBayParams.height = buttonHeight;
                vacuumParams.height = buttonHeight;
                balanceParams.height = buttonHeight;
                payPalParams.height = buttonHeight;
                vendingParams.height = buttonHeight;
                petWashParams.height = buttonHeight;
                // The automatic button gets twice the height of the other wash buttons.
                automaticParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
                petWashButton.setLayoutParams(petWashParams);
                automaticButton.setLayoutParams(automaticParams);
                coinBayButton.setLayoutParams(coinBayParams);
                vacuumButton.setLayoutParams(vacuumParams);
                balanceView.setLayoutParams(balanceParams);
                // The chained assignment reuses buttonHeight as 0 px, so the register and forgot
                // buttons collapse to zero height and take no space, while the other views keep
                // the 40 dp height set above.
                registerParams.height = buttonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
                forgotParams.height = buttonHeight;
                payPalImage.setLayoutParams(payPalParams);
                registerButton.setLayoutParams(registerParams);
                forgotButton.setLayoutParams(forgotParams);
                vendingButton.setLayoutParams(vendingParams);
                // Without a network the balance is left untouched, so balanceView keeps whatever
                // text it already had.
                if (hasNetwork()) {
                    updateBalance();
                }
            } else {
                // The button label also stores the state: onLoginClicked compares it with "Log
                // In", so both strings must stay the same in the two places.
                loginButton.setText("Log In");
                // A height of 0 dp is 0 px at any density, so every wash button, the balance line
                // and the PayPal image are hidden, and only register and forgot get the 40 dp
                // height.
                int buttonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
                coinBayParams.height = buttonHeight;
                vacuumParams.height = buttonHeight;
                balanceParams.height = buttonHeight;
                vendingParams.height = buttonHeight;
                automaticParams.height = buttonHeight;
                petWashParams.height = buttonHeight;
                payPalParams.height = buttonHeight;
                automaticButton.setLayoutParams(automaticParams);
                petWashButton.setLayoutParams(petWashParams);
                coinBayButton.setLayoutParams(coinBayParams);
                vacuumButton.setLayoutParams(vacuumParams);
                balanceView.setLayoutParams(balanceParams);
                registerParams.height = buttonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
                forgotParams.height = buttonHeight;
                registerButton.setLayoutParams(registerParams);
                forgotButton.setLayoutParams(forgotParams);
                vendingButton.setLayoutParams(vendingParams);
                payPalImage.setLayoutParams(payPalParams);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Checks the email first and the password second, and shows one alert for the first check that
     * fails. The alert states the allowed password length, but the actual check is whatever
     * isValidPassword does.
     */
    private boolean validateCredentials() {
        if (isValidEmail(email)) {
            if (isValidPassword(password)) {
                return true;
            } else {
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Oops!")
                        .setMessage("Password length must be between 6 and 16 characters")
                        .setPositiveButton("OK", null).show();
                return false;
            }
        } else {
            new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Oops!")
                    .setMessage("Please enter a valid email address.")
                    .setPositiveButton("OK", null).show();
            return false;
        }
    }

    /**
     * Keeps only digits and accepts either exactly 10 of them or none, so the phone number is
     * optional. For example, "(555) 123-4567" becomes "5551234567" and passes, while "+1 555 123
     * 4567" becomes 11 digits and is rejected with an alert.
     */
    private boolean validatePhone() {
        phone.trim();
        // The field is overwritten with the digits-only form, and that form is what
        // CreateAccountTask later checks and sends.
        phone = phone.replaceAll("[^\\d]", "");
        Log.i("myStuff", phone);
        if (phone.length() == 10 || phone.length() == 0) {
        } else {
            new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Oops!")
                    .setMessage("Please enter a valid phone number.")
                    .setPositiveButton("OK", null).show();
            return false;
        }
        return true;
    }

    /**
     * Copies the signed-in Firebase user's uid into the userId field and returns false when no
     * user is signed in. The auth callbacks call it to fill userId before they store it or start
     * CreateAccountTask.
     */
    private boolean loadCurrentUser() {
        boolean hasUser = false;
        try {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                userId = user.getUid();
                hasUser = true;
            }
        } catch (Exception ex) {
        }
        return hasUser;
    }

    /**
     * Opens a dialog that cannot be cancelled by tapping outside it, with the email field
     * prefilled from the stored email, and asks Firebase to send a reset email. The outcome is
     * shown either as an error dialog with Firebase's message or as a success dialog.
     */
    private void showForgotPasswordDialog(View v) {
        try {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.forgot_dialog, null);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(v.getContext());
            dialogBuilder.setView(dialogView);
            final EditText emailField = dialogView.findViewById(R.id.edittextEmail);
            // Overwrites the email field with the stored value as a side effect; a later login or
            // register dialog assigns the field again before using it.
            email = prefs.getString("email", "");
            emailField.setText(email);
            dialogBuilder.setCancelable(false).setPositiveButton("Reset Password", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // This local variable shadows the email field, so what the user types here is
                    // sent to Firebase but is not kept in the fragment or in preferences.
                    String email = emailField.getText().toString().trim();
                    FirebaseAuth.getInstance().sendPasswordResetEmail(email)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (!task.isSuccessful()) {
                                        showErrorDialog(task.getException().getMessage());
                                    } else {
                                        new AlertDialog.Builder(getActivity())
                                                .setIcon(android.R.drawable.ic_dialog_info)
                                                .setTitle("Success")
                                                .setMessage("A link to reset your password had been sent.")
                                                .setPositiveButton("OK", null).show();
                                    }
                                }
                            });
                }
            }).setNegativeButton("Cancel", null).show();
        } catch (Exception ex) {
        }
    }

    /**
     * Once a registration has been confirmed (the "freeCodeGiven" preference is true), the server
     * eligibility check is skipped and the plain register dialog opens at once. Otherwise
     * FreeCodeTask runs first and opens the dialog itself when it finishes.
     */
    private void onRegisterClicked(View view) {
        if (prefs.getBoolean("freeCodeGiven", false)) {
            showRegisterDialog(view);
        } else {
            checkFreeCode();
        }
    }

    /**
     * Authenticates with the email field and stores the email parameter; both callers pass the
     * field, so the two hold the same value. The listener is tied to the activity, so its callback
     * runs on the main thread.
     */
    private void signIn(final String email, String password) {
        try {
            auth.signInWithEmailAndPassword(this.email, password)
                    .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (!task.isSuccessful()) {
                                showErrorDialog(task.getException().getMessage());
                            } else if (loadCurrentUser()) {
                                // Each flag drives a later step: "loggedIn" selects the layout,
                                // "checkBalance" makes applyLoginState fetch the balance once, and
                                // "tokenRefreshed" tells TokenRefreshTask to upload the push
                                // token.
                                prefs.edit().putString("userId", userId).apply();
                                prefs.edit().putString("email", email).apply();
                                prefs.edit().putBoolean("loggedIn", true).apply();
                                prefs.edit().putBoolean("checkBalance", true).apply();
                                prefs.edit().putBoolean("tokenRefreshed", true).apply();
                                // applyLoginState must run after the flags are stored, because it
                                // reads "loggedIn" and, through updateBalance, "checkBalance".
                                applyLoginState();
                                refreshPushToken();
                            }
                        }
                    });
        } catch (Exception ex) {
        }
    }

    /**
     * The button label decides the action: "Log In" opens the login dialog, and any other label
     * logs out.
     */
    private void onLoginClicked(final View view) {
        try {
            if (loginButton.getText().toString().equals("Log In")) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.login_dialog, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(view.getContext());
                dialogBuilder.setView(dialogView);
                final EditText emailField = dialogView.findViewById(R.id.edittextEmail);
                // Only the email is prefilled from preferences; the password is always typed
                // again.
                emailField.setText(prefs.getString("email", ""));
                dialogBuilder.setCancelable(false).setPositiveButton("Log In", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        EditText passField = dialogView.findViewById(R.id.edittextPass);
                        email = emailField.getText().toString().trim();
                        password = passField.getText().toString().trim();
                        // When validation fails, validateCredentials shows an alert and the login
                        // dialog is already closed, so the user has to tap Log In again.
                        if (validateCredentials()) {
                            signIn(email, password);
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
            } else {
                logOut();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns validateCredentials' result unchanged, including the alert it shows on failure.
     */
    private boolean isFormValid() {
        if (validateCredentials()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Chooses between two layouts. The "code" layout includes a phone field and is used only when
     * the server offered a free code in this session and no registration has been confirmed yet.
     * Otherwise the plain layout is used. In both, a failed email or password check reopens a
     * fresh dialog with empty fields.
     */
    private void showRegisterDialog(final View view) {
        try {
            // Resetting phone here means the plain-dialog path always sends no phone number,
            // because CreateAccountTask adds it only when it has exactly 10 digits.
            phone = "";
            AlertDialog.Builder dialogBuilder;
            // Both conditions must hold: the stored preference says no registration was confirmed,
            // and FreeCodeTask just set the field to true. A false or failed free-code check falls
            // through to the plain dialog.
            if (!prefs.getBoolean("freeCodeGiven", false) && freeCodeGiven) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.registercode_dialog, null);
                dialogBuilder = new AlertDialog.Builder(view.getContext());
                dialogBuilder.setView(dialogView);
                dialogBuilder.setCancelable(false).setPositiveButton("Register", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final EditText emailField = dialogView.findViewById(R.id.edittextEmail);
                        EditText passField = dialogView.findViewById(R.id.edittextPass);
                        email = emailField.getText().toString().trim();
                        password = passField.getText().toString().trim();
                        EditText phoneField = dialogView.findViewById(R.id.edittextPhone);
                        phone = phoneField.getText().toString().trim();
                        if (isFormValid()) {
                            // An invalid phone number shows validatePhone's alert but does not
                            // reopen the dialog, unlike a failed email or password check.
                            if (!validatePhone()) {
                            } else {
                                // The Firebase account is created first; the server registration
                                // in CreateAccountTask only starts after the new user's uid has
                                // been loaded into userId.
                                auth.createUserWithEmailAndPassword(email, password)
                                        .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                                            @Override
                                            public void onComplete(@NonNull Task<AuthResult> task) {
                                                if (!task.isSuccessful()) {
                                                    showErrorDialog(task.getException().getMessage());
                                                } else if (loadCurrentUser()) {
                                                    createAccount();
                                                }
                                            }
                                        });
                            }
                        } else {
                            // Reopens the register dialog recursively; each retry inflates a new
                            // view, so anything typed before is not kept.
                            showRegisterDialog(view);
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
            } else {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.register_dialog, null);
                dialogBuilder = new AlertDialog.Builder(view.getContext());
                dialogBuilder.setView(dialogView);
                dialogBuilder.setCancelable(false).setPositiveButton("Register", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        EditText emailField = dialogView.findViewById(R.id.edittextEmail);
                        EditText passField = dialogView.findViewById(R.id.edittextPass);
                        email = emailField.getText().toString().trim();
                        password = passField.getText().toString().trim();
                        if (isFormValid()) {
                            // Same flow as the code dialog, but with no phone check, because this
                            // layout has no phone field.
                            auth.createUserWithEmailAndPassword(email, password)
                                    .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                                        @Override
                                        public void onComplete(@NonNull Task<AuthResult> task) {
                                            if (!task.isSuccessful()) {
                                                showErrorDialog(task.getException().getMessage());
                                            } else if (loadCurrentUser()) {
                                                createAccount();
                                            }
                                        }
                                    });
                        } else {
                            showRegisterDialog(view);
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
            }
            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
        } catch (Exception ex) {
        }
    }


    /**
     * Clears "loggedIn" and the stored userId, then redraws the layout. The stored email and
     * cached balance text are kept, so the next login dialog is prefilled.
     */
    public void logOut() {
        try {
            prefs.edit().putBoolean("loggedIn", false).apply();
            prefs.edit().putString("userId", "").apply();
            new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle("Success")
                    .setMessage("You have been logged out.")
                    .setPositiveButton("OK", null)
                    .show();
            applyLoginState();
        } catch (Exception ex) {
        }
    }

    /**
     * Each call builds a new task object, because an AsyncTask instance can only be executed once.
     */
    protected void checkBalance() {
        new BalanceTask(getActivity()).execute();
    }

    protected void checkFreeCode() {
        new FreeCodeTask(getActivity()).execute();
    }

    protected void createAccount() {
        new CreateAccountTask(getActivity()).execute();
    }

    public void refreshPushToken() {
        new TokenRefreshTask(getActivity()).execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Everything the other methods use is bound here, so no other method in this fragment
        // works before onCreateView has run.
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // getPreferences returns one preferences file for the hosting activity, so these keys are
        // shared with any other code that uses the same activity's preferences.
        prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        balanceView = view.findViewById(R.id.textViewBalance);
        forgotButton = view.findViewById(R.id.btnForgot);
        payPalImage = view.findViewById(R.id.imageViewPayPal);
        registerButton = view.findViewById(R.id.btnRegister);
        loginButton = view.findViewById(R.id.btnLogIn);
        coinBayButton = view.findViewById(R.id.btnUseCoinBayCode);
        vacuumButton = view.findViewById(R.id.btnVacuumCode);
        vendingButton = view.findViewById(R.id.btnVending);
        automaticButton = view.findViewById(R.id.btnUseAutomaitic);
        petWashButton = view.findViewById(R.id.btnPetWash);
        Button washCodeButton = view.findViewById(R.id.btnWashCode);
        // Stores references to each view's own LayoutParams so applyLoginState can change them in
        // place.
        coinBayParams = coinBayButton.getLayoutParams();
        vacuumParams = vacuumButton.getLayoutParams();
        registerParams = registerButton.getLayoutParams();
        forgotParams = forgotButton.getLayoutParams();
        vendingParams = vendingButton.getLayoutParams();
        automaticParams = automaticButton.getLayoutParams();
        petWashParams = petWashButton.getLayoutParams();
        balanceParams = balanceView.getLayoutParams();
        payPalParams = payPalImage.getLayoutParams();
        // Restores the last stored user, so BalanceTask and CreateAccountTask have a userId even
        // before a sign-in in this session.
        userId = prefs.getString("userId", "");
        email = prefs.getString("email", "");
        // Each navigation button sets "frag" to true and then replaces content_frame with its own
        // fragment.
        automaticButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    prefs.edit().putBoolean("frag", true).apply();
                    android.app.FragmentManager fragmentManager = getFragmentManager();
                    android.app.FragmentTransaction t = fragmentManager.beginTransaction();
                    Fragment mFrag = new AutomaticFragment();
                    t.replace(R.id.content_frame, mFrag).commit();
                } catch (Exception ex) {
                }
            }
        });
        coinBayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    prefs.edit().putBoolean("frag", true).apply();
                    android.app.FragmentManager fragmentManager = getFragmentManager();
                    android.app.FragmentTransaction t = fragmentManager.beginTransaction();
                    Fragment mFrag = new CoinBaysFragment();
                    t.replace(R.id.content_frame, mFrag).commit();
                } catch (Exception ex) {
                }
            }
        });
        petWashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    prefs.edit().putBoolean("frag", true).apply();
                    android.app.FragmentManager fragmentManager = getFragmentManager();
                    android.app.FragmentTransaction t = fragmentManager.beginTransaction();
                    Fragment mFrag = new PetWashFragment();
                    t.replace(R.id.content_frame, mFrag).commit();
                } catch (Exception ex) {
                }
            }
        });
        vendingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    prefs.edit().putBoolean("frag", true).apply();
                    android.app.FragmentManager fragmentManager = getFragmentManager();
                    android.app.FragmentTransaction t = fragmentManager.beginTransaction();
                    Fragment mFrag = new VendingFragment();
                    t.replace(R.id.content_frame, mFrag).commit();
                } catch (Exception ex) {
                }
            }
        });
        vacuumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    prefs.edit().putBoolean("frag", true).apply();
                    android.app.FragmentManager fragmentManager = getFragmentManager();
                    android.app.FragmentTransaction t = fragmentManager.beginTransaction();
                    Fragment mFrag = new VacuumFragment();
                    t.replace(R.id.content_frame, mFrag).commit();
                } catch (Exception ex) {
                }
            }
        });
        // The wash-code button is not resized by applyLoginState, so it shows in both the
        // logged-in and the logged-out layout.
        washCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    prefs.edit().putBoolean("frag", true).apply();
                    android.app.FragmentManager fragmentManager = getFragmentManager();
                    android.app.FragmentTransaction t = fragmentManager.beginTransaction();
                    Fragment mFrag = new WashCodeFragment();
                    t.replace(R.id.content_frame, mFrag).commit();
                } catch (Exception ex) {
                }
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRegisterClicked(v);
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClicked(v);
            }
        });
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPasswordDialog(v);
            }
        });
        // Without a network a tap does nothing, and "frag" is not set.
        payPalImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (hasNetwork()) {
                        prefs.edit().putBoolean("frag", true).apply();
                        android.app.FragmentManager fragmentManager = getFragmentManager();
                        android.app.FragmentTransaction t = fragmentManager.beginTransaction();
                        Fragment mFrag = new PayPalFragment();
                        t.replace(R.id.content_frame, mFrag).commit();
                    }
                } catch (Exception ex) {
                }
            }
        });
        auth = FirebaseAuth.getInstance();
        // The listener only reads the current user and changes no state; the layout is driven by
        // the "loggedIn" preference instead.
        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
            }
        };
        // Draws the layout for the stored login state and then schedules the token upload, which
        // waits 7 seconds and does nothing unless "tokenRefreshed" is set.
        applyLoginState();
        refreshPushToken();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, so the listener is registered only while the fragment is started.
        auth.addAuthStateListener(authListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (authListener != null) {
            auth.removeAuthStateListener(authListener);
        }
    }

    /**
     * Reads the PayPal-pending flag when the task object is created. onPreExecute then clears the
     * stored flag and shows a longer message, so only the first balance check after a payment
     * waits the extra 27.5 seconds. The balance request comes first, and rewards are requested
     * only if a balance came back.
     */
    protected class BalanceTask extends AsyncTask<String, Void, Void> {

        boolean payPalPending = prefs.getBoolean("payPal", false);
        private final Context context;

        public BalanceTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Wait longer after a PayPal payment so it shows up in the balance
                if (payPalPending) {
                    SystemClock.sleep(27500);
                }
                // Total delay is 0.15 s normally, or 27.5 s + 0.15 s = 27.65 s when a PayPal
                // payment is pending.
                SystemClock.sleep(150);
                URL url = new URL("https://api.service.example/app/cw.svc/b");
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                // The request body is built by string concatenation, with userId placed between
                // quotes as it is.
                String userIdParameter = "{\"i\":\"" + userId + "\",\"k\":\"YOUR_BALANCE_API_KEY\"}";
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                con.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.writeBytes(userIdParameter);
                wr.flush();
                wr.close();
                int responseCode = con.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    BufferedReader responseReader = new BufferedReader(
                            new InputStreamReader(con.getInputStream()));
                    String nextLine = "";
                    String responseOutput = "";
                    // Keeps only the last line read, so the response must be one line of JSON; if
                    // it spans several lines, only the final line is parsed.
                    while ((nextLine = responseReader.readLine()) != null) {
                        responseOutput = nextLine;
                    }
                    responseReader.close();
                    JSONObject jObject = new JSONObject(responseOutput);
                    // Any value under "bResult" is turned into text with toString(), so numbers
                    // and strings are both shown as written by the server.
                    balanceResult = jObject.get("bResult").toString();
                }
                if (!balanceResult.equals("")) {
                    try {
                        // Rewards are requested only for a userId longer than 3 characters; for
                        // example, an empty stored id skips this request.
                        if (userId.length() > 3) {
                            URL rewardsUrl = new URL("https://api.service.example/app/cw.svc/rewards");
                            HttpsURLConnection rewardsCon = (HttpsURLConnection) rewardsUrl.openConnection();
                            String rewardsIdParameter = "{\"i\":\"" + userId + "\",\"k\":\"YOUR_BALANCE_API_KEY\"}";
                            rewardsCon.setRequestMethod("POST");
                            rewardsCon.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            rewardsCon.setDoOutput(true);
                            DataOutputStream rewardsWr = new DataOutputStream(rewardsCon.getOutputStream());
                            rewardsWr.writeBytes(rewardsIdParameter);
                            rewardsWr.flush();
                            rewardsWr.close();
                            int rewardsResponseCode = rewardsCon.getResponseCode();

                            // A failed rewards request leaves rewardsResult as it was and does not
                            // stop the balance from being shown.
                            if (rewardsResponseCode == HttpsURLConnection.HTTP_OK) {
                                BufferedReader rewardsResponseReader = new BufferedReader(
                                        new InputStreamReader(rewardsCon.getInputStream()));
                                String rewardsNextLine = "";
                                String rewardsResponseOutput = "";
                                while ((rewardsNextLine = rewardsResponseReader.readLine()) != null) {
                                    rewardsResponseOutput = rewardsNextLine;
                                }
                                rewardsResponseReader.close();
                                JSONObject rewardsJObject = new JSONObject(rewardsResponseOutput);
                                rewardsResult = rewardsJObject.get("rewardsResult").toString();
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
                // Views and dialogs can only be touched on the main thread, so the dialog
                // dismissal, balance text and toast are posted there. If the fragment is detached,
                // getActivity() returns null and the catch below runs instead.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog2.dismiss();
                        if (!balanceResult.equals("")) {
                            balanceView.setText("Account Balance " + balanceResult);
                            // Cached with its prefix, so updateBalance can later show this text
                            // directly without another request.
                            prefs.edit().putString("balance", "Account Balance " + balanceResult).apply();
                            // A comma anywhere in the rewards text is what triggers the reminder
                            // toast; a single reward value without a comma shows none.
                            if (rewardsResult.contains(",")) {
                                showToast("You have unused rewards. \nTo redeem them go to \"My Rewards\".");
                            }
                        }
                    }
                });
            } catch (Exception ex) {
                progressDialog2.dismiss();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            try {
                progressDialog2 = new ProgressDialog(context);
                progressDialog2.setTitle("Loading...");
                if (payPalPending) {
                    prefs.edit().putBoolean("payPal", false).apply();
                    progressDialog2.setMessage("Please Wait...\n\nChecking for a payment \n\nThis will take a moment");
                } else {
                    progressDialog2.setMessage("Please Wait...");
                }
                progressDialog2.setCancelable(false);
                progressDialog2.show();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Registers the Firebase user with the web service. On HTTP 200 with "rResult" equal to "1" it
     * stores the account in preferences and signs in. On any other answer it deletes the
     * just-created Firebase user so the two sides stay in step.
     */
    protected class CreateAccountTask extends AsyncTask<String, Void, Void> {
        private final Context context;

        public CreateAccountTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(String... params) {
            String regResult = "";
            try {
                URL url = new URL("https://api.service.example/app/cw.svc/r");
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                JSONObject regJson = new JSONObject();
                regJson.put("i", userId);
                regJson.put("e", email);
                regJson.put("k", "YOUR_REGISTER_API_KEY");
                // Only a 10-digit number is sent; for example, the plain dialog leaves phone as
                // "", so "p" is omitted.
                if (phone.length() == 10) {
                    regJson.put("p", phone);
                }
                // JSONObject escapes the values when building the body, unlike the concatenated
                // bodies in BalanceTask and TokenRefreshTask.
                String regParam = regJson.toString();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                con.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.writeBytes(regParam);
                wr.flush();
                wr.close();
                int responseCode = con.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    BufferedReader responseReader = new BufferedReader(
                            new InputStreamReader(con.getInputStream()));
                    String nextLine = "";
                    String responseOutput = "";
                    while ((nextLine = responseReader.readLine()) != null) {
                        responseOutput = nextLine;
                    }
                    responseReader.close();
                    JSONObject jObject = new JSONObject(responseOutput);
                    // Only the last line of the response is parsed, the same as in BalanceTask.
                    regResult = jObject.get("rResult").toString();
                }
                if (responseCode == HttpsURLConnection.HTTP_OK && regResult.equals("1")) {
                    prefs.edit().putString("email", email).apply();
                    prefs.edit().putString("userId", userId).apply();
                    // Once this is true, onRegisterClicked skips FreeCodeTask and
                    // showRegisterDialog always picks the plain layout.
                    prefs.edit().putBoolean("freeCodeGiven", true).apply();
                    SystemClock.sleep(2500);
                    // The sign-in runs from this background thread, but its result is handled in
                    // the activity-bound listener on the main thread, which stores the flags and
                    // redraws the layout.
                    signIn(email, password);
                } else {
                    // Server registration failed: remove the Firebase account again
                    SystemClock.sleep(2500);
                    // Deletes the currently signed-in Firebase user, which at this point is the
                    // account createUserWithEmailAndPassword just made.
                    FirebaseAuth.getInstance().getCurrentUser().delete()
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        Log.i("myStuff", "User account deleted.");
                                    }
                                }
                            });
                }
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressDialog2.dismiss();
                    }
                });
            } catch (Exception ex) {
                // Cleanup only runs when the server never answered "1" and Firebase still reports
                // a signed-in user.
                progressDialog2.dismiss();
                // The request failed before the server registered the account: remove the Firebase
                // account again
                if (!regResult.equals("1") && loadCurrentUser()) {
                    FirebaseAuth.getInstance().getCurrentUser().delete();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            try {
                progressDialog2 = new ProgressDialog(context);
                progressDialog2.setTitle("Creating Account");
                progressDialog2.setMessage("Please Wait...\n\nThis may take a moment.");
                progressDialog2.show();
                // setCancelable(false) is applied after show(); it still makes the dialog ignore
                // the back button while the task runs.
                progressDialog2.setCancelable(false);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Asks the server whether a free code is on offer and records the answer in freeCodeGiven. It
     * then opens the register dialog on the main thread, whatever the answer was, whenever the
     * request completes without throwing.
     */
    protected class FreeCodeTask extends AsyncTask<String, Void, Void> {
        private final Context context;

        public FreeCodeTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(String... params) {
            String responseOutput = "";
            try {
                URL url = new URL("https://api.service.example/app/cw.svc/f");
                Log.i("myStuff", String.valueOf(url));
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                con.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                // The body is empty; the request carries no user data.
                wr.writeBytes("");
                wr.flush();
                wr.close();
                int responseCode = con.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    BufferedReader responseReader = new BufferedReader(
                            new InputStreamReader(con.getInputStream()));
                    String nextLine = "";
                    while ((nextLine = responseReader.readLine()) != null) {
                        responseOutput = nextLine;
                    }
                    responseReader.close();
                    JSONObject jObject = new JSONObject(responseOutput);
                    responseOutput = jObject.get("fResult").toString();
                }
                // Anything other than HTTP 200 with "fResult" equal to "1" gives false, which
                // leads to the plain register dialog.
                if (responseCode == HttpsURLConnection.HTTP_OK && responseOutput.equals("1")) {
                    freeCodeGiven = true;
                } else {
                    freeCodeGiven = false;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog2.dismiss();
                        // Uses the fragment's root view to get the context for the dialog, because
                        // no clicked view is available here.
                        showRegisterDialog(getView());
                    }
                });
            } catch (Exception ex) {
                progressDialog2.dismiss();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            try {
                progressDialog2 = new ProgressDialog(context);
                progressDialog2.setTitle("One moment");
                progressDialog2.setMessage("Please Wait...");
                progressDialog2.show();
                progressDialog2.setCancelable(false);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Uploads the Firebase Messaging token for the stored user. It acts only while
     * "tokenRefreshed" is true, which signIn sets, and it clears the flag once the server answers
     * "1", so later launches skip the upload until the next sign-in.
     */
    public class TokenRefreshTask extends AsyncTask<String, Void, Void> {

        private final Context context;

        public TokenRefreshTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(String... params) {
            String responseOutput = "";
            try {
                // Every run waits 7 seconds on the background thread before checking the flag.
                SystemClock.sleep(7000);
                if (prefs.getBoolean("tokenRefreshed", false)) {
                    if (FirebaseMessaging.getInstance().getToken() != null) {
                        // Tasks.await blocks until the token is available; it may only be called
                        // off the main thread, which holds here because it runs in doInBackground.
                        String token = Tasks.await(FirebaseMessaging.getInstance().getToken());
                        // This local userId shadows the field and is read from preferences, so the
                        // id stored by signIn is sent even if the field differs.
                        String userId = prefs.getString("userId", "");
                        URL url = new URL("https://api.service.example/app/cw.svc/t");
                        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                        String userIdParameter = "{\"i\":\"" + userId + "\",\"t\":\"" + token + "\",\"k\":\"YOUR_TOKEN_API_KEY\"}";
                        con.setRequestMethod("POST");
                        con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        con.setDoOutput(true);
                        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                        wr.writeBytes(userIdParameter);
                        wr.flush();
                        wr.close();
                        int responseCode = con.getResponseCode();
                        if (responseCode == HttpsURLConnection.HTTP_OK) {
                            BufferedReader responseReader = new BufferedReader(
                                    new InputStreamReader(con.getInputStream()));
                            String nextLine = "";
                            while ((nextLine = responseReader.readLine()) != null) {
                                responseOutput = nextLine;
                            }
                            responseReader.close();
                            JSONObject jObject = new JSONObject(responseOutput);
                            tokenResult = jObject.get("tResult").toString();
                            if (tokenResult.equals("1")) {
                                // The flag is cleared only on a "1" answer; any other answer
                                // leaves it set, so the upload is tried again on the next run.
                                prefs.edit().putBoolean("tokenRefreshed", false).apply();
                            }
                        }
                        // The topic subscription is requested on every run that reaches this
                        // branch, whatever the server answered.
                        FirebaseMessaging.getInstance().subscribeToTopic("all");
                    }
                }
            } catch (Exception ex) {
            }
            return null;
        }
    }
}
