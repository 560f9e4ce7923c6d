/*
 * Checks the signed-out Home screen: its Log In label, the register, forgot and wash-code buttons
 * laid out, and the spending buttons, balance and payment image left at zero height.
 */
package app.carwash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import ca.tech1st.kermancarwash.R;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void startsOnHomeWithTheLoggedOutControls() {
        assertTrue(screen() instanceof HomeFragment);
        assertEquals("Log In", ((Button) activity.findViewById(R.id.btnLogIn)).getText().toString());
        for (int id : new int[]{R.id.btnRegister, R.id.btnForgot, R.id.btnWashCode}) {
            // A zero height is taken as not shown, as a GONE view measures.
            assertTrue(activity.findViewById(id).getHeight() > 0);
        }
        for (int id : new int[]{R.id.btnUseCoinBayCode, R.id.btnVacuumCode, R.id.btnVending, R.id.btnPetWash,
                R.id.btnUseAutomaitic, R.id.textViewBalance, R.id.imageViewPayPal}) {
            assertEquals(0, activity.findViewById(id).getHeight());
        }
    }
}
