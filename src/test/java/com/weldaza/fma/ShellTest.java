/*
 * Checks that the credentials store survives a new instance. It saves a member, a studio id and
 * studio info, confirms the password is not stored as plain text, then clears the singleton by
 * reflection so the next getInstance reads everything back from storage. It ends by checking that
 * clearGym drops the info but keeps the id, and that a null client makes the user anonymous.
 */
package com.weldaza.fma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GymInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;


@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void credentialsSurviveRestartWithPasswordEncrypted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        CredentialsManager cm = ((Application) app).getCredentialsManager();
        assertTrue(cm == CredentialsManager.getInstance(app));
        Client client = new Client();
        client.setId("100015");
        GymInfo info = new GymInfo();
        info.setGymId("7");
        cm.setClient(client);
        cm.setClientUsername("jane");
        cm.setClientPassword("secret1");
        cm.setGymId("7");
        cm.setGymInfo(info);
        // Searches the text of every stored key and value, so the password must not appear
        // anywhere in them as plain text.
        assertFalse(app.getSharedPreferences("FMAPref", 0).getAll().toString().contains("secret1"));

        // Clearing the static singleton makes getInstance build a new one, as after a restart, so
        // the values checked below must come from storage.
        Field instance = CredentialsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        CredentialsManager restarted = CredentialsManager.getInstance(app);
        assertNotEquals(cm, restarted);
        assertEquals("100015", restarted.getClientId());
        assertEquals("secret1", restarted.getClientPassword());
        assertEquals("7", restarted.getGymInfo().getGymId());

        restarted.clearGym();
        assertNull(restarted.getGymInfo());
        assertEquals("7", restarted.getGymId());
        restarted.setClient(null);
        assertTrue(restarted.isAnonymousUser());
        assertNull(restarted.getClientId());
    }
}
