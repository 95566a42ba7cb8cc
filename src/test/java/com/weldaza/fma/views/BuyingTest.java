/*
 * Drives the in-app store from a launched app through to the server's tables: each test picks
 * services, answers the credit and result dialogs, checks out, and then reads back the sales,
 * payments, visits or balances that the server recorded. The helpers share one order of steps.
 * `launchAs` starts the session, `openStore` shows the service list, `buy` picks a service and
 * moves to the cart, and `answer` waits for a dialog with given text and presses the button with a
 * given label. `click` and `text` keep those steps short. Server rows are changed before launch,
 * or between steps, to set up each case.
 */
package com.weldaza.fma.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.weldaza.fma.AppDriver;
import com.weldaza.fma.AppTestBase;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.views.fragments.ProfileMyPurchasesFragment;

import org.junit.Test;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

/** Buying: services list, shopping cart with promo code and account credit, checkout, web payments. */
public class BuyingTest extends AppTestBase {

    /** A stored member at the downtown studio, whose web payments flag is off: the store in the app. */
    private static AppDriver launchAs(String id, String username, String password) {
        // Turning gym 2 off before the base launch leaves a single studio to enter; the session is
        // then started through the four-argument `launchAs` with a null last argument.
        server.execute("UPDATE gyms SET enabled = FALSE WHERE id = 2");
        return launchAs(id, username, password, null);
    }

    /** Picks the named service in the list shown and goes on to the cart. */
    private static void buy(AppDriver app, String service) {
        ListView list = app.current().findViewById(android.R.id.list);
        // The list fills asynchronously, so the loop below would see nothing without waiting for
        // both an adapter and at least one laid-out child.
        app.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        // Only rows currently laid out as children are searched, so the service must be visible
        // without scrolling. Every row whose text contains the name is clicked, not just the
        // first.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).contains(service)) list.performItemClick(list.getChildAt(i), i, i);
        }
        app.settle();
        // The assertion fails the test when the checkout button is missing or has no click
        // handler.
        assertTrue(click(app.current().findViewById(R.id.getclasses_checkout)));
        app.settle();
    }

    private static void openStore(AppDriver app) {
        ((MainNavigationActivity) app.current()).switchToGetClassesFragment();
        app.settle();
    }

    private static void answer(AppDriver app, String expected, String button) {
        // The wait is on the dialog showing the expected text, not on any dialog, so a dialog
        // still open from an earlier step is not answered by mistake.
        app.waitFor(() -> AppDriver.shownDialog() != null && text(AppDriver.shownDialog().getWindow().getDecorView()).contains(expected));
        View buttons = AppDriver.shownDialog().getWindow().getDecorView();
        // The label is tried on both standard buttons, so this works whichever side "Yes", "No" or
        // "OK" sits on. If neither button carries the label, the assertion fails.
        assertTrue(click(buttons.findViewById(android.R.id.button1), button) || click(buttons.findViewById(android.R.id.button2), button));
        app.settle();
    }

    private static boolean click(View view, String... label) {
        // Clicking is refused when the view is absent or, when a label is given, the view's
        // trimmed text differs from it exactly; only the first label is checked.
        if (view == null || (label.length > 0 && !label[0].equals(text(view)))) return false;
        return view.performClick();
    }

    private static String text(View view) {
        // Trimming lets label and price comparisons ignore padding around the text.
        return AppDriver.textOf(view).trim();
    }

    @Test
    public void storeListsTheServicesSoldOnlineByPrice() {
        AppDriver app = launchAs("100001", "jane", "secret1");
        openStore(app);
        ListView list = app.current().findViewById(android.R.id.list);
        // Only the adapter is awaited here; the screen text is then matched as a whole.
        app.waitFor(() -> list.getAdapter() != null);
        String screen = app.screenText();
        // The (?s) flag lets .* cross line breaks, so the names must appear in this order, each
        // directly followed by its price. Any rows may appear before, after, and between the
        // workshop and the training pack.
        assertTrue(screen, screen.matches("(?s).*Free Trial Class\n\\$0.00\nSingle Class\n\\$18.00\nWorkshop Pass\n\\$40.00\n.*"
                + "Personal Training 5 Pack\n\\$380.00\n.*"));
        // A service that is not sold online must not appear at all.
        assertFalse(screen, screen.contains("Annual Membership"));
    }

    @Test
    public void cartTakesAPromoCodeAndPaysWithAccountCredit() {
        AppDriver app = launchAs("100001", "jane", "secret1");
        openStore(app);
        buy(app, "Single Class");
        // "Yes" accepts the offer to use the member's $25.00 account credit on this cart.
        answer(app, "You have $25.00 of credit", "Yes");
        EditText promo = app.current().findViewById(R.id.shoppingcart_promo_code);
        promo.setText("SAVE10");
        promo.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Once SAVE10 is applied, the cart shows 17.61 taken off. Waiting for that text makes sure
        // the server's answer has arrived before the total is read.
        app.waitFor(() -> app.screenText().contains("-$17.61"));
        // The credit covers what is left after the promo, so nothing remains to pay.
        assertEquals("$0.00", text(app.current().findViewById(R.id.shoppingcart_total)));
        click(app.current().findViewById(R.id.checkout_button));
        answer(app, app.current().getString(R.string.checkout_success), "OK");
        // Credit left on the account is 25.00 − 17.61 = 7.39, which shows the credit paid exactly
        // the discounted amount.
        assertEquals("7.39", server.select("SELECT account_balance FROM clients WHERE id = '100001'").get(0).get("account_balance").toString());

        ((MainNavigationActivity) app.current()).switchFragment(ProfileMyPurchasesFragment.class.getName());
        // The purchase history lists the same 17.61, so the sale was recorded for the member.
        app.waitFor(() -> app.screenText().contains("$17.61"));
    }

    @Test
    public void newMemberPaysForAClassWithANewCardAndIsBooked() {
        AppDriver app = launchAs("100004", "nora", "secret4");
        ListView classes = app.current().findViewById(android.R.id.list);
        // The search runs backward from the last row, so the latest listed Power Spin is chosen;
        // rows are read from the adapter, not from drawn views.
        int row = classes.getAdapter().getCount() - 1;
        while (!String.valueOf(classes.getAdapter().getItem(row)).contains("Power Spin")) row--;
        // A null view is enough here because the list's item listener only needs the position.
        classes.performItemClick(null, row, row);
        app.settle();
        app.current().findViewById(R.id.class_button).performClick();
        // The member has nothing to pay for a visit, so booking leads to the store, titled for
        // paying for this one visit.
        app.waitFor(() -> app.screenText().contains("Choose a service to pay for 1 visit"));
        buy(app, "Single Class");
        // No credit dialog is answered before this step, so checkout leads straight to the card
        // form.
        click(app.current().findViewById(R.id.checkout_button));
        app.waitFor(() -> app.screenText().contains("Cards accepted: Visa, MasterCard"));
        type(app, R.id.card_number, "4242 4242 4242 4242");
        app.current().findViewById(R.id.expiration_date).performClick();
        // Settling lets the date wheel dialog fragment attach before it is looked up by its tag.
        app.settle();
        ((DialogFragment) ((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentByTag("DateWheelDialogFragment"))
                .getView().findViewById(R.id.ok).performClick();
        app.settle();
        // Confirming the wheel without turning it keeps its starting value, the current month and
        // year in MM/yyyy.
        assertEquals(new SimpleDateFormat("MM/yyyy").format(new Date()), text(app.current().findViewById(R.id.expiration_date)));
        pickExpiryInTwoYears(app);
        app.current().findViewById(R.id.checkout).performClick();
        // Two dialogs follow in turn: first the sale's success, then the booking of the class
        // picked at the start.
        answer(app, app.current().getString(R.string.checkout_success), "OK");
        answer(app, "You are now registered for Power Spin", "OK");
        // One checkout both booked exactly one visit and stored only the card's last four digits
        // on the card payment.
        assertEquals(1, server.select("SELECT * FROM visits WHERE client_id = '100004'").size());
        assertEquals("4242", server.select("SELECT last_four FROM sale_payments WHERE payment_type = 'CreditCardInfo' "
                + "AND sale_id IN (SELECT id FROM sales WHERE client_id = '100004')").get(0).get("last_four"));
    }

    @Test
    public void cartTaxIsCountedInCentsAndCreditCheckoutPaysTheTotalTheServerAsksFor() {
        // At 12.00 the cart's tax line reads $1.05.
        server.execute("UPDATE services SET online_price = 12.00 WHERE id = 1001");
        AppDriver app = launchAs("100001", "jane", "secret1");
        openStore(app);
        buy(app, "Single Class");
        answer(app, "You have $25.00 of credit", "Yes");
        // The tax is shown for the 12.00 price, and the credit still covers the whole cart.
        assertEquals("$1.05", text(app.current().findViewById(R.id.shoppingcart_taxes)));
        assertEquals("$0.00", text(app.current().findViewById(R.id.shoppingcart_total)));

        // The price is raised on the server after the cart was built, while the screen still shows
        // the old figures.
        server.execute("UPDATE services SET online_price = 17.00 WHERE id = 1001");
        click(app.current().findViewById(R.id.checkout_button));
        answer(app, app.current().getString(R.string.checkout_success), "OK");
        // The debit taken is 18.48, the new 17.00 price plus its tax, not the 13.05 the cart
        // showed. The checkout therefore pays the server's figure.
        assertEquals("[{payment_type=DebitAccountInfo, amount=18.48}]",
                server.select("SELECT payment_type, amount FROM sale_payments WHERE sale_id = (SELECT MAX(id) FROM sales)").toString());
    }

    @Test
    public void webStoreOpensWhereTheStudioUsesIt() throws Exception {
        // With web payments on for studio 1, the store tab loads the web payment page into a
        // WebView.
        server.execute("UPDATE gyms SET web_payments = 1 WHERE id = 1");
        AppDriver app = launchOneStudio();
        openStore(app);
        WebView store = app.current().findViewById(R.id.web_payments);
        assertEquals(ApplicationConstants.WEB_PAYMENT_URL, shadowOf(store).getLastLoadedUrl());
        // The page is also fetched directly. The \A delimiter makes next() return the whole stream
        // as one token, so the heading can be searched anywhere in it.
        try (Scanner page = new Scanner(new URL(ApplicationConstants.WEB_PAYMENT_URL).openStream(), "UTF-8")) {
            assertTrue(page.useDelimiter("\\A").next().contains("<h1>Web store</h1>"));
        }
    }

    @Test
    public void wrongPromoCodesAreRefused() {
        AppDriver app = launchAs("100001", "jane", "secret1");
        openStore(app);
        buy(app, "Single Class");
        // "No" declines the credit, so the total checked below stays at full price.
        answer(app, "credit", "No");
        EditText promo = app.current().findViewById(R.id.shoppingcart_promo_code);
        // Each code is sent with the keyboard's Done action, just as the accepted code is in the
        // promo test.
        for (String code : new String[]{"NOSUCH", "OLDCODE", "MASSAGE20"}) {
            promo.setText(code);
            promo.onEditorAction(EditorInfo.IME_ACTION_DONE);
            // MASSAGE20 is found but matches nothing in this cart and has its own message; the
            // other two codes get the not-found message.
            answer(app, app.current().getString(code.equals("MASSAGE20") ? R.string.shoppingcart_promo_code_no_matched
                    : R.string.shoppingcart_promo_code_not_found), "OK");
            // A refused code leaves the total at 18.00 plus 1.57 tax = 19.57. The code is the
            // assertion message, so a failure names it.
            assertEquals(code, "$19.57", text(app.current().findViewById(R.id.shoppingcart_total)));
        }
    }

    @Test
    public void cardChecksAndStoredCardWithCreditForTheRest() {
        AppDriver app = launchAs("100001", "jane", "secret1");
        openStore(app);
        // Massage 60 costs more than the $25.00 credit, so the rest must be paid by card.
        buy(app, "Massage 60");
        answer(app, "You have $25.00 of credit", "Yes");
        click(app.current().findViewById(R.id.checkout_button));
        // The stored card is offered once the payment screen has loaded.
        app.waitFor(() -> app.screenText().contains("Visa ending in 1111, expires 12/2030"));
        // The amount left for the card after the credit is 79.50.
        assertEquals("$79.50", text(app.current().findViewById(R.id.grand_total)));

        CheckBox stored = app.current().findViewById(R.id.use_stored_cc);
        // Unticking the stored card switches the form to a typed card number.
        stored.setChecked(false);
        type(app, R.id.card_number, "4242424242424241");
        app.current().findViewById(R.id.checkout).performClick();
        // The app refuses this number with its invalid-number message; the next number passes that
        // check and is refused with an expiry message instead.
        answer(app, app.current().getString(R.string.checkout_cc_number_invalid), "OK");
        type(app, R.id.card_number, "4242424242424242");
        app.current().findViewById(R.id.checkout).performClick();
        answer(app, "Card has expired.", "OK");

        stored.setChecked(true);
        // Paying with the stored card needs the account password. A wrong one gives the validation
        // error, and the right one completes the sale.
        type(app, R.id.password, "wrong1");
        app.current().findViewById(R.id.checkout).performClick();
        answer(app, app.current().getString(R.string.checkout_validation_error), "OK");
        type(app, R.id.password, "secret1");
        app.current().findViewById(R.id.checkout).performClick();
        answer(app, app.current().getString(R.string.checkout_success), "OK");
        // The sale is split in payment order: 25.00 from account credit, then 79.50 on the stored
        // card, 104.50 in all. ORDER BY id fixes the order being compared.
        assertEquals("[{payment_type=DebitAccountInfo, amount=25.00}, {payment_type=StoredCardInfo, amount=79.50}]",
                server.select("SELECT payment_type, amount FROM sale_payments WHERE sale_id = (SELECT MAX(id) FROM sales) ORDER BY id").toString());
    }

    @Test
    public void storeFollowsTheStudiosOrderCategoriesAndCurrencyAndAWorkshopsProgram() {
        // The studio now sorts services by descending price and lists only categories 1 and 3.
        server.execute("UPDATE gym_settings SET get_services_sort_order = 'price_desc', service_categories_ids_filter = '1,3' WHERE gym_id = 1");
        // A British locale with region currency makes prices show in pounds.
        server.execute("UPDATE locations SET studio_locale = 'en_GB', use_region_currency = TRUE WHERE id = 1");
        AppDriver app = launchAs("100004", "nora", "secret4");
        MainNavigationActivity main = (MainNavigationActivity) app.current();
        openStore(app);
        // Waiting for a pound price makes sure the list has been redrawn with the new currency.
        app.waitFor(() -> app.screenText().contains("£0.00"));
        String screen = app.screenText();
        // Descending order puts 380.00 before 170.00, with the free trial last.
        assertTrue(screen, screen.matches("(?s).*Personal Training 5 Pack\n£380.00\n10 Class Pass\n£170.00\n.*Free Trial Class\n£0.00\n.*"));
        // Services outside categories 1 and 3 are filtered out.
        assertFalse(screen, screen.contains("Workshop Pass") || screen.contains("Massage"));

        // The second schedule tab is the one listing the workshop.
        main.switchToScheduleFragment(CredentialsManager.getInstance(main).getScheduleTabs().get(1));
        app.settle();
        ListView workshops = app.current().findViewById(android.R.id.list);
        int row = workshops.getAdapter().getCount() - 1;
        while (!String.valueOf(workshops.getAdapter().getItem(row)).contains("Handstands")) row--;
        workshops.performItemClick(null, row, row);
        app.settle();
        app.current().findViewById(R.id.class_button).performClick();
        // Paying for the workshop offers the workshop pass, and the single-class service is not
        // offered.
        app.waitFor(() -> app.screenText().contains("Workshop Pass\n£40.00"));
        assertFalse(app.screenText().contains("Single Class"));
    }

    @Test
    public void freeCartIsACompSaleAndWithCardsOffTheCreditMustCoverTheTotal() {
        // Card payments are turned off for studio 1 before launch.
        server.execute("UPDATE gym_settings SET disable_cc_payments = 1 WHERE gym_id = 1");
        AppDriver app = launchAs("100001", "jane", "secret1");
        openStore(app);
        buy(app, "Free Trial Class");
        assertEquals("$0.00", text(app.current().findViewById(R.id.shoppingcart_total)));
        click(app.current().findViewById(R.id.checkout_button));
        answer(app, app.current().getString(R.string.checkout_success), "OK");
        // A zero total is recorded as a single comp payment rather than a charge.
        assertEquals("CompInfo", server.select("SELECT payment_type FROM sale_payments WHERE sale_id = (SELECT MAX(id) FROM sales)")
                .get(0).get("payment_type"));

        // The store list must be showing again after the first sale, because `buy` looks up the
        // list on the current screen.
        buy(app, "Massage 60");
        answer(app, "You have $25.00 of credit", "Yes");
        click(app.current().findViewById(R.id.checkout_button));
        // The 25.00 credit falls short of the massage total, and no card can cover the rest, so
        // checkout is refused with the balance message.
        answer(app, app.current().getString(R.string.shoppingcart_account_balance_not_enough), "OK");
    }
}
