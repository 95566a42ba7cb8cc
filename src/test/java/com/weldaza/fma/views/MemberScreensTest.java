package com.weldaza.fma.views;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.weldaza.fma.AppDriver;
import com.weldaza.fma.AppTestBase;
import com.weldaza.fma.R;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.fragments.PerkvilleMainFragment;
import com.weldaza.fma.views.fragments.ProfileMyAccountFragment;
import com.weldaza.fma.views.fragments.ProfileMyAppointmentsFragment;
import com.weldaza.fma.views.fragments.ProfileMyClassesFragment;
import com.weldaza.fma.views.fragments.ProfileMyWaitlistFragment;
import com.weldaza.fma.views.fragments.PromosFragment;

import org.junit.Test;

/** The member's own screens of the main menu, on the seeded member's bookings, points and the studio's promotions. */
public class MemberScreensTest extends AppTestBase {

    private AppDriver loggedIn() {
        server.execute("UPDATE gyms SET enabled = FALSE WHERE id = 2");
        AppDriver app = launch();
        NavigationActivityHelper.startLoginActivity(app.current());
        app.settle();
        ((EditText) app.current().findViewById(R.id.username)).setText("jane");
        ((EditText) app.current().findViewById(R.id.password)).setText("secret1");
        app.current().findViewById(R.id.login).performClick();
        app.settle();
        return app;
    }

    private String show(AppDriver app, Class<?> fragment) {
        ((MainNavigationActivity) app.current()).switchFragment(fragment.getName());
        app.settle();
        app.waitFor(() -> AppDriver.shownDialog() == null);
        return app.screenText();
    }

    @Test
    public void myInfoScreensListTheMembersBookingsAndAccount() {
        AppDriver app = loggedIn();
        String classes = show(app, ProfileMyClassesFragment.class);
        assertTrue(classes, classes.contains("Evening Flow") && !classes.contains("Personal Training"));
        String waitlist = show(app, ProfileMyWaitlistFragment.class);
        assertTrue(waitlist, waitlist.contains("Yin Yoga") && waitlist.contains("#1"));
        String appointments = show(app, ProfileMyAppointmentsFragment.class);
        assertTrue(appointments, appointments.contains("Personal Training 60 min") && !appointments.contains("Evening Flow"));
        String account = show(app, ProfileMyAccountFragment.class);
        assertTrue(account, account.contains("$25.00") && account.contains("1111"));
    }

    @Test
    public void pointsAndPromotionsShowAndAnEmptyListSaysSo() {
        AppDriver app = loggedIn();
        String points = show(app, PerkvilleMainFragment.class);
        assertTrue(points, points.contains("320 pts"));
        String promos = show(app, PromosFragment.class);
        assertTrue(promos, promos.contains("Bring a friend week"));
        server.execute("DELETE FROM promotions");
        ((MainNavigationActivity) app.current()).switchFragment(ProfileMyClassesFragment.class.getName());
        app.settle();
        promos = show(app, PromosFragment.class);
        assertTrue(promos, promos.contains(app.current().getString(R.string.no_promos)));
    }
}
