package com.weldaza.fma.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.*;
import com.weldaza.fma.server.api.json.AsyncGetAndroidMessagesRequest;
import com.weldaza.fma.server.api.json.AsyncGetGymInfoRequest;
import com.weldaza.fma.server.api.json.AsyncGetPromosRequest;
import com.weldaza.fma.server.api.json.AsyncInitRequest;
import com.weldaza.fma.server.api.json.perkville.AsyncGetPerksRequest;
import com.weldaza.fma.server.api.json.perkville.AsyncPerkvilleAddClientRequest;
import com.weldaza.fma.server.api.json.perkville.AsyncPerkvilleGetBalanceRequest;
import com.weldaza.fma.server.api.json.perkville.AsyncPerkvilleGetVouchersRequest;
import com.weldaza.fma.server.api.json.perkville.AsyncPerkvilleRedeemPointsRequest;
import com.weldaza.fma.server.api.xml.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import com.weldaza.fma.AppTestBase;

/** Each request of the server layer against the stub server, as the screens send them. */
public class ServerRequestsTest extends AppTestBase {

    private Object[] outcome;

    @SuppressWarnings({"unchecked", "rawtypes"})
    private <T> T run(AsyncServerRequestTask<T> task) throws Exception {
        outcome = null;
        task.execute(new AsyncServerRequestTask.ServerRequestTaskListener() {
            public void onServerRequestTaskComplete(Object response, String taskTag) { outcome = new Object[]{response, null}; }
            public void onServerRequestTaskError(Exception exception, String taskTag) { outcome = new Object[]{null, exception}; }
        });
        for (int i = 0; i < 500 && outcome == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no answer", outcome);
        if (outcome[1] != null) throw (Exception) outcome[1];
        return (T) outcome[0];
    }

    private static Date days(int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, n);
        return c.getTime();
    }

    @Test
    public void startUpAndAccount() throws Exception {
        server.reset();
        CredentialsManager cm = CredentialsManager.getInstance(RuntimeEnvironment.getApplication());
        InitResponse init = run(new AsyncInitRequest("init", "1", cm));
        assertEquals(InitResponse.InitStatus.HAS_MANY_GYMS, init.getStatus());
        assertEquals(2, init.getGyms().size());
        InitResponse one = run(new AsyncInitRequest("init", "2", cm));
        assertEquals(InitResponse.InitStatus.HAS_EXACTLY_A_GYM, one.getStatus());
        assertEquals(one.getContact().getGymId(), cm.getGymInfo().getGymId());
        GymInfo info = run(new AsyncGetGymInfoRequest("g", "1", cm));
        assertSame(info, cm.getGymInfo());
        assertEquals("1001", cm.getGymCredentials().getSiteid());
        assertEquals("en_US", run(new AsyncGetLocationMBOSettingsSQLRequest("t", cm)).getLocationSettings().getStudioLocale());
        assertEquals(3, run(new AsyncGetClientModeTabRequest("t", cm)).getMboTabs().size());
        assertEquals("100001", run(new AsyncValidateLoginRequest("t", cm, "jane", "secret1")).getClient().getId());
        try {
            run(new AsyncValidateLoginRequest("t", cm, "jane", "wrong"));
            fail("bad login accepted");
        } catch (ApplicationException expected) {
        }
        assertEquals("1111", run(new AsyncGetClientsRequest("t", cm, "100001", true)).getClient().getClientCreditCard().getLastFour());
        assertEquals("100003", run(new AsyncLoginWithFacebookRequest("t", cm, "1234567890")).getClientFacebook().getMBOClient().getId());
        assertNull(run(new AsyncLoginWithFacebookRequest("t", cm, "1")).getClientFacebook());
        assertFalse(run(new AsyncSendNewPasswordRequest("t", cm, "nobody@example.com")).isSuccess());
        assertTrue(run(new AsyncGetRequiredClientFieldsRequest("t", cm)).getRequiredClientFields().contains("BirthDate"));
        assertFalse(run(new AsyncGetClientReferralTypesRequest("t", cm)).getReferralTypes().isEmpty());
        assertTrue(run(new AsyncGetLiabilityInfoSQLRequest("t", cm)).getLiabilityInfo().isEnabled());
        java.util.Map<String, String> fields = new java.util.LinkedHashMap<String, String>();
        String[] values = {"FirstName", "Sam", "LastName", "New", "Email", "sam@example.com", "Password", "secret9",
                "BirthDate", "1991-02-03T00:00:00", "MobilePhone", "4155550199", "LiabilityRelease", "true"};
        for (int i = 0; i < values.length; i += 2) fields.put(values[i], values[i + 1]);
        AddOrUpdateClientResponse created = run(new AsyncAddOrUpdateClientRequest("t", cm, new Client(), fields));
        assertTrue(created.getMessage(), created.isSuccess());
        assertEquals(created.getClient().getId(), run(new AsyncValidateLoginRequest("t", cm, "sam@example.com", "secret9")).getClient().getId());
        assertEquals(23, run(new AsyncGetAndroidMessagesRequest("t", "1", "d1", 0)).getTotal());
        assertFalse(run(new AsyncGetPromosRequest("t", "1")).isEmpty());
    }

    @Test
    public void bookingAndBuying() throws Exception {
        server.reset();
        CredentialsManager cm = CredentialsManager.getInstance(RuntimeEnvironment.getApplication());
        run(new AsyncGetGymInfoRequest("g", "1", cm));
        cm.setClient(run(new AsyncValidateLoginRequest("t", cm, "jane", "secret1")).getClient());
        ClassData c = null;
        for (ClassData candidate : run(new AsyncGetClassesRequest("t", cm, days(1), days(6), "1")).getClasses()) {
            if (candidate.getIsAvailable()) c = candidate;
        }
        assertNotNull(c);
        assertTrue(run(new AsyncAddClientsToClassesRequest("t", cm, "100001", new Integer[]{c.getId()}, false, false)).isSuccess());
        assertNotNull(run(new AsyncGetClassVisitsRequest("t", cm, c.getId())).getVisit("100001"));
        GetClassesResponse removed = run(new AsyncRemoveClientFromClassRequest("t", cm, "100001", c.getId(), false, false));
        assertTrue(removed.isSuccess());
        assertEquals(c.getId(), removed.getClasses().get(0).getId());
        assertNotNull(run(new AsyncGetClassScheduleRequest("t", cm, c.getClassScheduleId(), days(0), days(30))).getClassSchedule());
        assertFalse(run(new AsyncGetEnrollmentsRequest("t", cm, days(0), "2")).getEnrollments().isEmpty());
        assertFalse(run(new AsyncGetWaitlistEntriesSQLRequest("t", cm)).getWaitlistEntries().isEmpty());
        assertFalse(run(new AsyncGetClientScheduleRequest("t", cm, "100001", days(-180), days(0))).getVisits().isEmpty());
        assertFalse(run(new AsyncGetPurchasesRequest("t", cm, "100001", days(-365), days(0))).getSaleItems().isEmpty());

        SessionType type = run(new AsyncGetSessionTypesSQLRequest("t", cm, "3,4")).getSessionTypes().get(0);
        ScheduleItem item = run(new AsyncGetBookableItemsRequest("t", cm, type.getId(), days(0), days(6))).getScheduleItems().get(0);
        assertFalse(run(new AsyncGetActiveSessionTimesRequest("t", cm, type.getId(), item.getStartDateTime(), item.getBookableEndDateTime())).getTimes().isEmpty());
        assertFalse(run(new AsyncGetResourcesRequest("t", cm, item.getStartDateTime(), item.getEndDateTime(), type.getId())).getResources().isEmpty());
        AddOrUpdateAppointmentsResponse unpaid = run(new AsyncAddOrUpdateAppointmentsRequest("t", cm, "100001", item.getStaff().getId(), null,
                type.getId(), item.getStartDateTime(), "", false));
        assertEquals(R.string.appointment_no_payment, unpaid.getHumanizedMessageResource());

        assertEquals(25.0, run(new AsyncGetClientAccountBalancesRequest("t", cm, "100001")).getClient().getAccountBalance(), 0.001);
        assertFalse(run(new AsyncGetAcceptedCardTypeRequest("t", cm)).getCards().isEmpty());
        assertFalse(run(new AsyncGetServicesForClientRequest("t", cm, "100001")).getServices().isEmpty());
        assertEquals(2, run(new AsyncGetPromoForClientWithPromoCodeRequest("t", cm, "SAVE10", "100001")).getMBOPromos().size());
        ArrayList<Service> cart = new ArrayList<Service>();
        cart.add(run(new AsyncGetServicesRequest("t", cm, c.getId())).getServices().get(0));
        Service s = cart.get(0);
        double total = s.getOnlinePrice() + Math.floor(s.getOnlinePrice() * s.getTaxRate() * 100) / 100;
        assertTrue(run(new AsyncCheckoutShoppingCartRequest("t", cm, "4111111111111111", "Jane", "94105", "12", "2030", cart,
                String.valueOf(total), false, true, false)).isSuccess());
        assertTrue(run(new AsyncCheckoutShoppingCartRequest("t", cm, "1111", cart, String.valueOf(total + 1), false, true, false)).getPennyDiff() > 0);
    }

    @Test
    public void loyaltyPoints() throws Exception {
        server.reset();
        CredentialsManager cm = CredentialsManager.getInstance(RuntimeEnvironment.getApplication());
        GymSettings st = run(new AsyncGetGymInfoRequest("g", "1", cm)).getSettings();
        String bid = "" + st.getPerkvilleBusinessID(), user = st.getPerkvilleUsername(), pass = st.getPerkvillePassword();
        assertEquals(6, run(new AsyncGetPerksRequest("t", bid, user, pass)).getPerks().size());
        assertEquals(320, run(new AsyncPerkvilleGetBalanceRequest("t", bid, "jane@example.com", user, pass)).getBalance());
        assertEquals(3, run(new AsyncPerkvilleGetVouchersRequest("t", bid, "jane@example.com", user, pass)).getExpanded().size());
        String location = cm.getGymCredentials().getSiteid() + cm.getGymCredentials().getLocationid();
        assertTrue(run(new AsyncPerkvilleRedeemPointsRequest("t", "jane@example.com", "4", location, bid, user, pass)).isSuccess());
        PKVRedeemPointsResponse poor = run(new AsyncPerkvilleRedeemPointsRequest("t", "jane@example.com", "6", location, bid, user, pass));
        assertEquals(PKVErrorCode.PKVErrorCodes.PKVNotEnoughPointsError, poor.getErrors().get(0).getCodeType());
        assertEquals(70, run(new AsyncPerkvilleGetBalanceRequest("t", bid, "jane@example.com", user, pass)).getBalance());
        assertFalse(run(new AsyncPerkvilleAddClientRequest("t", "jane@example.com", "Jane", "Member", "1", bid, user, pass)).isSuccess());
    }
}
