/*
 * Starts CarWashServer before the app so it is already listening when the app comes up, then
 * builds MainActivity under Robolectric. It then prints the visible leaves of the laid-out window
 * depth-first and draws the window into a PNG.
 */
package app.carwash;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.carwash.stubs.CarWashServer;

import com.google.firebase.provider.FirebaseInitProvider;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the server stand-in and the app in Robolectric, prints the controls of its first screen and writes the screen's
 * picture to target/home.png. Run only by README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        CarWashServer.start();
        // Firebase's init provider is set up by hand before the activity, so FirebaseApp is
        // initialised by the time the activity's code runs.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "app.carwash.firebaseinitprovider");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Runs work posted to the main thread during creation, so the view tree is settled before
        // it is printed and measured.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // createBitmap throws when the width or height is zero, so this relies on the decor view
        // having been laid out.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/home.png");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE || view.getHeight() == 0) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else {
            // Leaves print one per line as the class's simple name, plus the quoted text for any
            // TextView subclass such as Button, e.g. Button "Log In".
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(view.getClass().getSimpleName() + text);
        }
    }
}
