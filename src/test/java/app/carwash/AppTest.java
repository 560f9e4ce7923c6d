package app.carwash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.carwash.stubs.CarWashServer;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.provider.FirebaseInitProvider;

import ca.tech1st.kermancarwash.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as a user would: MainActivity against the server stand-in, with the AsyncTasks run
 * to their end and the main looper idled after each step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.DeviceToast.class, AppTest.BarcodeEngine.class, AppTest.TokenService.class},
        instrumentedPackages = {"com.google.android.gms.vision.barcode", "com.google.firebase.messaging"})
public abstract class AppTest {
    // This is static, so every register() in one run gets a new email, across tests too.
    private static final AtomicInteger customers = new AtomicInteger();
    protected CarWashServer server;
    protected MainActivity activity;
    private PausedExecutorService background;

    /** The device's part: a text toast gets the view that BaseWashFragment.showToast centres. */
    @Implements(Toast.class)
    public static class DeviceToast extends ShadowToast {
        /** A device whose text toasts have no view, as for apps that target SDK 30 or later. */
        static boolean textOnly;

        /**
         * The toast's view is a LinearLayout whose first child holds the text, which is what
         * toast() reads.
         */
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            if (textOnly) {
                return ShadowToast.makeText(context, text, duration);
            }
            Toast toast = new Toast(context);
            LinearLayout view = new LinearLayout(context);
            TextView textView = new TextView(context);
            textView.setText(text);
            view.addView(textView);
            toast.setView(view);
            toast.setDuration(duration);
            return toast;
        }
    }

    /**
     * The barcode engine's part, which Google Play services would play and which is not here:
     * it reads the QR code's value from the leading bytes of the frame's grey plane.
     */
    @Implements(BarcodeDetector.class)
    public static class BarcodeEngine {
        @Implementation
        protected SparseArray<Barcode> detect(Frame frame) {
            ByteBuffer grey = frame.getGrayscaleImageData();
            StringBuilder value = new StringBuilder();
            // One byte is read as one char until the first zero byte, so only single-byte
            // characters round-trip.
            for (byte b = grey.get(0); b != 0; b = grey.get(value.length())) {
                value.append((char) b);
            }
            SparseArray<Barcode> found = new SparseArray<>();
            // An empty value yields an empty array, which means no code was seen.
            if (value.length() > 0) {
                Barcode barcode = new Barcode();
                barcode.rawValue = value.toString();
                found.append(0, barcode);
            }
            return found;
        }
    }

    /**
     * Google's token service's part, which FirebaseMessaging asks and which cannot be reached here:
     * it gives this device's push token and takes the topics subscribed to.
     */
    @Implements(FirebaseMessaging.class)
    public static class TokenService {
        static final String TOKEN = "push-token-of-this-device";
        /**
         * This list is static and shared by all tests, so startApp clears it.
         */
        static final List<String> topics = new ArrayList<>();

        @Implementation
        protected Task<String> getToken() {
            return Tasks.forResult(TOKEN);
        }

        @Implementation
        protected Task<Void> subscribeToTopic(String topic) {
            topics.add(topic);
            return Tasks.forResult(null);
        }
    }

    // Order matters here. The provider is set up before the activity so Firebase is initialised
    // when the app asks for it. The AsyncTask executor is replaced before the activity starts so
    // every task waits for settle.
    @Before
    public void startApp() throws Exception {
        server = CarWashServer.start();
        TokenService.topics.clear();
        DeviceToast.textOnly = false;
        // the host's part: a device creates the manifest's content providers before the app starts
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "app.carwash.firebaseinitprovider");
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        activity = Robolectric.setupActivity(MainActivity.class);
        settle();
    }

    /** Runs the background work and the main looper until neither has anything left. */
    protected void settle() {
        // Idling the main looper can queue background tasks, and running them can post back to the
        // main looper. The loop ends when a background pass runs nothing.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    protected Fragment screen() {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The newest dialog still showing. */
    protected AlertDialog dialog() {
        // This returns null when the latest dialog is dismissed or is not an androidx AlertDialog,
        // a framework ProgressDialog for instance.
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest instanceof AlertDialog && latest.isShowing() ? (AlertDialog) latest : null;
    }

    /** The newest message dialog still showing. */
    private AlertDialog messageDialog() {
        // The search runs newest first and skips forms with no message text, so a message shown
        // over a form is still found.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog instanceof AlertDialog && dialog.isShowing() && message != null && message.length() > 0) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** The newest message dialog, as "Title: message". */
    protected String dialogTitleAndMessage() {
        AlertDialog dialog = messageDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText()
                + ": " + ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    /** Presses a button of the newest message dialog. */
    protected void answer(int button) {
        messageDialog().getButton(button).performClick();
        settle();
    }

    protected void menu(int item) {
        shadowOf(activity).clickMenuItem(item);
        settle();
    }

    // This does not settle; press or click does.
    protected void type(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    protected void press(int button) {
        dialog().getButton(button).performClick();
        settle();
    }

    protected String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) ((LinearLayout) toast.getView()).getChildAt(0)).getText().toString();
    }

    protected String balance() {
        return ((TextView) activity.findViewById(R.id.textViewBalance)).getText().toString();
    }

    /** Registers a new customer through Home's Register dialog; the app then signs it in. */
    protected String register() {
        String email = "customer" + customers.incrementAndGet() + "@example.com";
        click(R.id.btnRegister);
        type(R.id.edittextEmail, email);
        type(R.id.edittextPass, "secret1");
        press(DialogInterface.BUTTON_POSITIVE);
        return email;
    }

    protected String userId() {
        // This is "" while no user id has been stored.
        return activity.getPreferences(Context.MODE_PRIVATE).getString("userId", "");
    }

    /** Opens a page as the WebView would, and returns it. */
    protected static String open(String url) throws Exception {
        // The page is fetched with java.net directly. The app's WebView is not involved, and the
        // test gets the response body.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A signed-in customer with this balance: the PayPal page's payment, then back to Home. */
    protected void customerWithBalance(String amount) throws Exception {
        register();
        click(R.id.imageViewPayPal);
        open("https://www.washapp.example/washapp/default.aspx?userID=" + userId() + "&amount=" + amount);
        activity.onBackPressed();
        settle();
    }
}
