/*
 * Exercises the loyalty-points screens of the one-studio app against the stub server, logging a
 * member in and switching straight to the loyalty fragment. The helpers chain together: main
 * builds the logged-in screen, and click and answer each end in quiet, so the next step never
 * meets a progress dialog. redeem combines them into one two-dialog redemption. Some tests change
 * server tables mid-flow to force refusals or to leave a list stale.
 */
package com.weldaza.fma.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weldaza.fma.AppDriver;
import com.weldaza.fma.AppTestBase;
import com.weldaza.fma.R;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.fragments.PerkvilleMainFragment;

import org.junit.Test;

import java.lang.reflect.Field;

/** The loyalty points of studio 1 (Perkville business 7001): balance, joining, perks, redeeming and vouchers. */
public class PerkvilleTest extends AppTestBase {

    /**
     * Calling it a second time in one test starts a fresh app, which is how another member or
     * changed server settings are picked up.
     */
    private AppDriver main(String user, String password) {
        AppDriver app = launchOneStudio();
        NavigationActivityHelper.startLoginActivity(app.current());
        app.settle();
        logIn(app, user, password);
        ((MainNavigationActivity) app.current()).switchFragment(PerkvilleMainFragment.class.getName());
        return quiet(app);
    }

    private static AppDriver quiet(AppDriver app) {
        app.settle();
        // Waits while a progress dialog is up; no dialog at all, or any other dialog such as a
        // result, counts as quiet.
        app.waitFor(() -> AppDriver.shownDialog() == null || !AppDriver.shownDialog().getClass().getName().contains("Progress"));
        return app;
    }

    private static void click(AppDriver app, int id) {
        app.current().findViewById(id).performClick();
        quiet(app);
    }

    /** Closes the dialog on screen through its positive button and returns its text. */
    private static String answer(AppDriver app) {
        Dialog dialog = AppDriver.shownDialog();
        assertTrue(app.screenText(), dialog != null);
        String text = AppDriver.textOf(dialog.getWindow().getDecorView());
        // button1 is the platform's positive button; the text is read first because the click
        // closes the dialog.
        dialog.findViewById(android.R.id.button1).performClick();
        quiet(app);
        return text;
    }

    /** On the redeem screen, checks the perk's row and redeems it: the confirmation's text, "|", the answer's. */
    private static String redeem(AppDriver app, String title) {
        ListView list = app.current().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Every row is checked, so a retired perk anywhere in the list fails the test; the
            // position doubles as the item id.
            assertFalse(((Perk) list.getItemAtPosition(i)).getTitle().contains("retired"));
            if (title.equals(((Perk) list.getItemAtPosition(i)).getTitle())) list.performItemClick(null, i, i);
        }
        click(app, R.id.pkv_redeem_points);
        // The first answer closes the confirmation and the second the result, giving
        // "confirmation|result"; callers split on the bar to get the server's answer.
        return answer(app) + "|" + answer(app);
    }

    @Test
    public void mainShowsTheBalanceOfAMemberAndTheWayToJoinForAnother() {
        AppDriver app = main("jane", "secret1");
        assertTrue(app.screenText(), app.screenText().contains("320 pts"));
        assertEquals(View.GONE, app.current().findViewById(R.id.pkv_subscribe).getVisibility());
        // A member with no loyalty connection is offered joining and no redeeming.
        app = main("nora", "secret4");
        assertEquals(View.VISIBLE, app.current().findViewById(R.id.pkv_subscribe).getVisibility());
        assertEquals(View.GONE, app.current().findViewById(R.id.pkv_redeem).getVisibility());
    }

    @Test
    public void subscribeConnectsTheMemberWithNoPoints() {
        AppDriver app = main("nora", "secret4");
        click(app, R.id.pkv_subscribe);
        click(app, R.id.send_email);
        assertTrue(answer(app).contains(app.current().getString(R.string.pkv_subscription_success)));
        assertEquals(app.screenText(), "0 pts", ((TextView) app.current().findViewById(R.id.pkv_balance)).getText().toString());
    }

    @Test
    public void subscribeRefusedShowsTheServersMessage() {
        AppDriver app = main("nora", "secret4");
        click(app, R.id.pkv_subscribe);
        String email = ((TextView) app.current().findViewById(R.id.email)).getText().toString();
        // An active connection for the prefilled email in business 7001 makes the server refuse
        // the join request.
        server.execute("INSERT INTO pkv_connections VALUES (7001, ?, 'Nora', 'New', '1', 0, 'ACTIVE', LOCALTIMESTAMP)", email);
        // Not followed by quiet, so the request is still outstanding when the fragment is popped.
        app.current().findViewById(R.id.send_email).performClick();
        ((MainNavigationActivity) app.current()).popFragmentStack(); // left before the answer
        quiet(app);
        // The answer to a request from a screen already left must not show as a dialog.
        assertTrue(app.screenText(), AppDriver.shownDialog() == null);
        click(app, R.id.pkv_subscribe);
        click(app, R.id.send_email);
        assertTrue(app.screenText(), app.screenText().contains("already connected"));
    }

    @Test
    public void perksListRewardsThenWaysToEarnWithoutRetiredOnes() throws Exception {
        AppDriver app = main("jane", "secret1");
        click(app, R.id.pkv_perks);
        String screen = app.screenText();
        assertTrue(screen, screen.contains("Free smoothie") && screen.indexOf("Free smoothie") < screen.indexOf("Free month")
                && screen.indexOf("Free month") < screen.indexOf("Refer a friend") && !screen.contains("T-shirt"));
        // A pull, then back before the answer.
        Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // The refresh listener sits in SwipeRefreshLayout's private mListener, so reflection fires
        // a pull as a swipe would, without the gesture.
        pulled.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(app.current().findViewById(R.id.swipe_container))).onRefresh();
        ((MainNavigationActivity) app.current()).popFragmentStack();
        quiet(app);
        assertTrue(app.screenText(), app.screenText().contains("320 pts"));
    }

    @Test
    public void redeemMakesAVoucherAndLowersTheBalance() {
        AppDriver app = main("jane", "secret1");
        click(app, R.id.pkv_redeem);
        // Redeeming drops the balance from 320 to 220, so this perk costs 100 points.
        assertTrue(redeem(app, "Free smoothie").contains(app.current().getString(R.string.pkv_voucher_created)));
        assertTrue(app.screenText(), app.screenText().contains("V7001-"));
        ((MainNavigationActivity) app.current()).popFragmentStack();
        quiet(app);
        assertTrue(app.screenText(), app.screenText().contains("220 pts"));
    }

    @Test
    public void redeemRefusalsShowTheirMessageAndKeepTheBalance() {
        AppDriver app = main("jane", "secret1");
        click(app, R.id.pkv_redeem);
        // The perk is deactivated after the redeem list has loaded, so the app still offers it and
        // only the server can refuse it.
        server.execute("UPDATE pkv_perks SET status = 'INACTIVE' WHERE id = 3");
        String said = redeem(app, "Free month");
        // Element 1 of the split is the result dialog's text; 320 points is not enough for the
        // month perk.
        assertTrue(said, said.split("\\|")[1].contains(app.current().getString(R.string.pkv_voucher_message_not_enough)));
        said = redeem(app, "Free smoothie");
        assertTrue(said, said.split("\\|")[1].contains("cannot be redeemed"));
        // Read from the server rather than the screen, proving neither refusal took any points.
        assertEquals(320, ((Number) server.select("SELECT balance FROM pkv_connections WHERE email = ?", "jane@example.com").get(0).get("balance")).intValue());
    }

    @Test
    public void vouchersListTheMembersVouchers() {
        AppDriver app = main("jane", "secret1");
        click(app, R.id.pkv_vouchers);
        String screen = app.screenText();
        // The codes appear as 0203, 0202, 0201, so the list is not sorted by code.
        assertTrue(screen, screen.contains("SMOOTH-0201") && screen.contains("CLASS-0202") && screen.contains("Harbor Studio Downtown")
                && screen.indexOf("SMOOTH-0203") < screen.indexOf("CLASS-0202") && screen.indexOf("CLASS-0202") < screen.indexOf("SMOOTH-0201"));
        server.execute("UPDATE gym_settings SET barcode_type = 'ean13' WHERE gym_id = 1"); // codes that no EAN-13 can hold
        // Relaunching loads the changed barcode setting; the codes must still be listed.
        app = main("jane", "secret1");
        click(app, R.id.pkv_vouchers);
        assertTrue(app.screenText(), app.screenText().contains("SMOOTH-0201"));
    }
}
