package app.carwash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import ca.tech1st.kermancarwash.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsOnHomeWithTheLoggedOutControls() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
        assertEquals("Log In", ((android.widget.Button) activity.findViewById(R.id.btnLogIn)).getText().toString());
        for (int id : new int[]{R.id.btnRegister, R.id.btnForgot, R.id.btnWashCode}) {
            assertTrue(activity.findViewById(id).getHeight() > 0);
        }
        for (int id : new int[]{R.id.btnUseCoinBayCode, R.id.btnVacuumCode, R.id.btnVending, R.id.btnPetWash,
                R.id.btnUseAutomaitic, R.id.textViewBalance, R.id.imageViewPayPal}) {
            View view = activity.findViewById(id);
            assertEquals(0, view.getHeight());
        }
    }
}
