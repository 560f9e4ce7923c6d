/*
 * Drives the spending screens end to end against the in-memory CarWashServer: balance buys on the
 * coin bay, vacuum, vending and pet wash screens, wash codes typed in or opened from the rewards
 * list, and the offline case. Each flow picks spinner items through choose(). It then checks the
 * screen shown, the toast or dialog text, and the balance and last transaction the server
 * recorded.
 */
package app.carwash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.carwash.stubs.CarWashServer;

import ca.tech1st.kermancarwash.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SpendingJobsTest extends AppTest {

    /**
     * settle() lets the selection listener and anything it posts run before the next step reads
     * the screen.
     */
    private void choose(int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        settle();
    }

    /** Picks the amount, then starts and confirms. */
    private void start(int amountSpinner, int amountPosition, int startButton) {
        choose(amountSpinner, amountPosition);
        // Start must already be clickable for a covered amount; the click opens a confirmation
        // dialog that is accepted with the positive button.
        assertTrue(activity.findViewById(startButton).isClickable());
        click(startButton);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks the machine and the amount on a coin bay, vacuum or vending screen, then starts. */
    private void buy(int machine, int amountPosition) {
        choose(R.id.spinnerBay, machine);
        start(R.id.spinnerAmountBay, amountPosition, R.id.btnBayStart);
    }

    /** An amount over the balance, after one that it covers, gets a toast and locks Start again. */
    private void overTheBalanceLocksStart(int amountSpinner, int startButton) {
        // Position 1 must be covered by the balance, so Start unlocks; the last position must not
        // be, so the toast and the lock come from it.
        choose(amountSpinner, 1);
        assertTrue(activity.findViewById(startButton).isClickable());
        choose(amountSpinner, ((Spinner) activity.findViewById(amountSpinner)).getCount() - 1);
        assertTrue(toast().startsWith("Please select a lower amount\n"));
        assertFalse(activity.findViewById(startButton).isClickable());
    }

    private void buyPetWash(int amountPosition) {
        start(R.id.spinnerPetWashAmount, amountPosition, R.id.btnPetWashStart);
    }

    private CarWashServer.Account account() {
        return server.account(userId());
    }

    private void assertSpent(String balance, String transaction) {
        // setScale(2) renders a balance such as 15 as 15.00, matching the server's own two-place
        // formatting.
        assertEquals(balance, account().balance.setScale(2).toString());
        // The server appends entries as date, device and amount, so checking only the end ignores
        // the date, e.g. "... BAY3 $5.00".
        assertTrue(account().transactions.get(account().transactions.size() - 1).endsWith(transaction));
    }

    @Test
    public void coinBayStartsFromTheBalance() throws Exception {
        customerWithBalance("20");
        click(R.id.btnUseCoinBayCode);
        // Machine 3, amount position 4: the server takes $5.00 for BAY3 from the $20 balance,
        // leaving $15.00.
        buy(3, 4);
        assertTrue(screen() instanceof ThankYouFragment);
        assertSpent("15.00", "BAY3 $5.00");
        // the thank-you screen asks Home for the balance again, which shows a top-up too
        open("https://www.washapp.example/washapp/default.aspx?userID=" + userId() + "&amount=10");
        menu(R.id.menuHome);
        assertEquals("Account Balance $25.00", balance());
    }

    @Test
    public void amountsOverTheBalanceAndLoggedOutUsersGetAToastAndNoStart() throws Exception {
        customerWithBalance("5");
        // Fetched while signed in and reused after the log-out below.
        CarWashServer.Account account = account();
        click(R.id.btnUseCoinBayCode);
        choose(R.id.spinnerBay, 1);
        overTheBalanceLocksStart(R.id.spinnerAmountBay, R.id.btnBayStart);
        // With a $5 balance the toast gives the refusal, a newline, then the balance.
        assertEquals("Please select a lower amount\nAccount Balance $5.00", toast());

        menu(R.id.menuHome);
        // While signed in, the Log In button confirmed with the positive answer signs the user
        // out, so the vacuum screen then refuses any amount.
        click(R.id.btnLogIn);
        answer(DialogInterface.BUTTON_POSITIVE);
        click(R.id.btnVacuumCode);
        choose(R.id.spinnerBay, 1);
        // DeviceToast.textOnly is set before the pick, and the message is then read with
        // ShadowToast.getTextOfLatestToast instead of toast().
        DeviceToast.textOnly = true;
        choose(R.id.spinnerAmountBay, 1);
        assertEquals("You must be logged in", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.btnBayStart).isClickable());
        // The account still has a single transaction, so no spend was recorded while logged out.
        assertEquals(1, account.transactions.size());
    }

    @Test
    public void vacuumStartsFromTheBalance() throws Exception {
        customerWithBalance("10");
        click(R.id.btnVacuumCode);
        choose(R.id.spinnerBay, 2);
        overTheBalanceLocksStart(R.id.spinnerAmountBay, R.id.btnBayStart);
        // $2.00 at VAC2 from a $10 balance leaves $8.00.
        buy(2, 1);
        assertTrue(screen() instanceof ThankYouFragment);
        assertSpent("8.00", "VAC2 $2.00");
    }

    @Test
    public void vendingBuysFromTheBalance() throws Exception {
        customerWithBalance("1.50");
        click(R.id.btnVending);
        choose(R.id.spinnerBay, 7);
        overTheBalanceLocksStart(R.id.spinnerAmountBay, R.id.btnBayStart);
        // $1.00 at VEND7 from $1.50 leaves $0.50.
        buy(7, 1);
        assertTrue(screen() instanceof ThankYouFragment);
        assertSpent("0.50", "VEND7 $1.00");
    }

    @Test
    public void petWashStartsAtTenDollarsAndAddsTime() throws Exception {
        customerWithBalance("15");
        click(R.id.btnPetWash);
        assertEquals("$10.00", ((Spinner) activity.findViewById(R.id.spinnerPetWashAmount)).getItemAtPosition(1));
        overTheBalanceLocksStart(R.id.spinnerPetWashAmount, R.id.btnPetWashStart);
        buyPetWash(1);
        assertTrue(screen() instanceof PetThanksFragment);
        assertSpent("5.00", "PET1 $10.00");

        click(R.id.btnAddTime);
        assertTrue(screen() instanceof PetWashAddTimeFragment);
        assertEquals("Add time: It's $10 to start but you can add less BEFORE the time clock runs out.", dialogTitleAndMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        // the screen still holds the balance from before the wash
        overTheBalanceLocksStart(R.id.spinnerPetWashAmount, R.id.btnPetWashStart);
        // Position 2 costs $2.00, which the server's $5.00 covers, leaving $3.00, again under
        // device PET1.
        buyPetWash(2);
        assertTrue(screen() instanceof PetThanksFragment);
        assertSpent("3.00", "PET1 $2.00");
    }

    /** Opens a wash code screen from Home, picks the machine and sends the code typed in. */
    private void useCode(int codeButton, int machine, String code) {
        menu(R.id.menuHome);
        click(R.id.btnWashCode);
        click(codeButton);
        if (machine > 0) {
            choose(R.id.spinnerBay, machine);
        }
        // Pet wash codes start from the pet wash Start button; every other code screen uses the
        // bay Start button.
        click(codeButton == R.id.btnPetWashCode ? R.id.btnPetWashStart : R.id.btnBayStart);
        type(R.id.edittextWashCode, code);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void washCodesStartEachMachine() {
        Object[][] cases = {{R.id.btnUseCoinBayCode, 2, "100001", "bay", ThankYouFragment.class},
                {R.id.btnVacuumCode, 4, "100002", "vac", ThankYouFragment.class},
                {R.id.btnVendingCode, 5, "100003", "vend", ThankYouFragment.class},
                {R.id.btnPetWashCode, 0, "100004", "pet", PetThanksFragment.class}};
        for (Object[] c : cases) {
            // Each code is worth $5.00, never expires and has the type that screen's device
            // accepts; the server sets used when it takes the code.
            CarWashServer.WashCode code = server.addCode((String) c[2], (String) c[3], "5.00", "Never");
            useCode((Integer) c[0], (Integer) c[1], code.code);
            assertEquals(c[4], screen().getClass());
            assertTrue(code.used);
        }

        // 12345 was never added, so the server has no such code; this case ends in a toast rather
        // than the Oops dialog.
        useCode(R.id.btnUseCoinBayCode, 1, "12345");
        assertEquals("Invalid wash code \nPlease try again", toast());
    }

    @Test
    public void refusedWashCodesShowTheirMessage() {
        // Each code is set up to fail one server check: already used, the wrong machine type, a
        // past expiry, or a wash type meant only for the automatic.
        server.addCode("200002", "bay", "5.00", "Never").used = true;
        server.addCode("200003", "vac", "5.00", "Never");
        server.addCode("200004", "bay", "5.00", "Never");
        server.addCode("200005", "vend", "5.00", "Never");
        server.addCode("200006", "all", "5.00", "Never");
        server.addCode("200007", "pet", "5.00", "Never");
        server.addCode("200008", "petv", "5.00", "Never");
        server.addCode("200009", "bay", "5.00", "2020-01-31");
        server.addCode("200010", "wash2", "5.00", "Never");
        // 999999 is never added, so the server returns 0; the others come back as -2 to -10 by
        // reason. Each is shown after "Oops...: ". An all-type code is refused only at the vending
        // device.
        Object[][] cases = {{R.id.btnUseCoinBayCode, "999999", "Invalid wash code"},
                {R.id.btnUseCoinBayCode, "200002", "Wash code already used"},
                {R.id.btnUseCoinBayCode, "200003", "Wash code valid for vacuums only"},
                {R.id.btnVacuumCode, "200004", "Wash code valid for coin bays only"},
                {R.id.btnUseCoinBayCode, "200005", "Wash code valid for vending products only"},
                {R.id.btnVendingCode, "200006", "This wash code can not be used for vending products"},
                {R.id.btnUseCoinBayCode, "200007", "Wash code valid for pet wash only"},
                {R.id.btnUseCoinBayCode, "200008", "Wash code valid for pet vending products only"},
                {R.id.btnUseCoinBayCode, "200009", "This wash code is expired"},
                {R.id.btnUseCoinBayCode, "200010", "Wash code valid for touchless automatic wash only"}};
        for (Object[] c : cases) {
            useCode((Integer) c[0], 1, (String) c[1]);
            assertEquals("Oops...: " + c[2], dialogTitleAndMessage());
            answer(DialogInterface.BUTTON_POSITIVE);
        }
    }

    @Test
    public void rewardsOpenTheirCodeScreenWithTheCodeFilledIn() {
        register();
        // register() already gives the user a free all-type code while the server offers one, so
        // this bay code makes two rewards.
        server.addCode("300001", "bay", "3.00", "2099-01-31").owner = userId();
        menu(R.id.menuRewards);
        ListView list = activity.findViewById(R.id.myListView);
        assertEquals("You have 2 rewards available! \n Click on the reward to redeem.",
                ((TextView) activity.findViewById(R.id.textViewReward)).getText().toString());
        // The position is searched for because the server lists codes from a HashMap, in no fixed
        // order.
        int bay = -1;
        for (int i = 0; i < list.getCount(); i++) {
            String reward = (String) list.getItemAtPosition(i);
            if (reward.contains("300001")) {
                bay = i;
                // The server sends the expiry as "Jan 31 2099"; the list shows it with a comma,
                // and the bay type as Coin Bays Only.
                assertEquals(" \nReward Code 300001\nValue $3.00\nWorks with: Coin Bays Only \nReward must be used before Jan 31, 2099", reward);
            } else {
                assertTrue(reward.endsWith("\nWorks with: All Wash Equipment \nThis reward can be used anytime."));
            }
        }

        shadowOf(list).performItemClick(bay);
        settle();
        assertTrue(screen() instanceof CoinBayCodeFragment);
        choose(R.id.spinnerBay, 1);
        click(R.id.btnBayStart);
        assertEquals("300001", ((TextView) dialog().findViewById(R.id.edittextWashCode)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen() instanceof ThankYouFragment);

        menu(R.id.menuRewards);
        list = activity.findViewById(R.id.myListView);
        // Only the free code remains, since the server lists only codes that are not used.
        assertEquals(1, list.getCount());
        shadowOf(list).performItemClick(0);
        settle();
        // An all-type reward first asks for the kind of machine; spinnerAll position 3 leads to
        // vending.
        assertTrue(screen() instanceof ChooseFragment);
        choose(R.id.spinnerAll, 3);
        assertTrue(screen() instanceof VendingWashFragment);
    }

    @Test
    public void noNetworkShowsItsDialogAndSendsNothing() throws Exception {
        customerWithBalance("20");
        click(R.id.btnUseCoinBayCode);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        buy(1, 1);
        assertEquals("No Internet Connection: Please check your network connection and try again.", dialogTitleAndMessage());
        // The unchanged $20.00 shows no spend reached the server.
        assertEquals("20.00", account().balance.setScale(2).toString());
    }
}
