/*
 * Singleton cache of the login and gym state, mirrored to SharedPreferences. The constructor reads
 * every key once; after that, getters return only the in-memory fields. Each setter updates its
 * field and then writes through with save, which commits synchronously, and a null value removes
 * the key. Values are stored as Base64 text with NO_WRAP of their Java serialization, and load
 * turns any failure into null. clearGym resets the three gym-dependent values together, while the
 * gym id itself is changed separately with setGymId.
 */
package com.weldaza.fma.accounts;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.Contact;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.util.SecureCryptUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The one store of who is logged in and which gym is chosen, shared by the whole application.
 * Every value survives a restart: it is kept in the private preferences "FMAPref" as Base64 of
 * its Java serialization. The password is stored encrypted.
 */
public class CredentialsManager {

    private static final String TAG = CredentialsManager.class.getSimpleName();
    public static final String PREFS_NAME = "FMAPref";
    /**
     * Every key here shares this prefix. The same preferences file also holds keys from elsewhere,
     * such as the tutorial flag in Application.
     */
    private static final String KEY_PREFIX = "com.weldaza.fma.credentials.";
    private static final String CLIENT_KEY = KEY_PREFIX + "client";
    private static final String USERNAME_KEY = KEY_PREFIX + "username";
    private static final String PASSWORD_KEY = KEY_PREFIX + "password";
    private static final String GYM_ID_KEY = KEY_PREFIX + "gymId";
    private static final String GYM_INFO_KEY = KEY_PREFIX + "gymInfo";
    private static final String MBO_SETTINGS_KEY = KEY_PREFIX + "mboSettings";
    private static final String SCHEDULE_TABS_KEY = KEY_PREFIX + "scheduleTabs";

    private static CredentialsManager instance;

    private final Context context;
    private final SharedPreferences preferences;
    private Client client;
    private String clientUsername;
    private String clientPassword;
    private String gymId;
    private GymInfo gymInfo;
    private LocationMBOSettings mboSettings;
    private List<MBOTab> scheduleTabs;

    @SuppressWarnings("unchecked")
    private CredentialsManager(Context context) {
        // Always the application context, because only getInstance calls this constructor and it
        // resolves that context first.
        this.context = context;
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        client = (Client) load(CLIENT_KEY);
        clientUsername = (String) load(USERNAME_KEY);
        // The stored text is what setClientPassword wrote after encrypting, so it is decrypted
        // here with the same secret.
        clientPassword = SecureCryptUtil.decrypt((String) load(PASSWORD_KEY), ServerApiConstants.ENCRYPT_SECRET);
        gymId = (String) load(GYM_ID_KEY);
        gymInfo = (GymInfo) load(GYM_INFO_KEY);
        mboSettings = (LocationMBOSettings) load(MBO_SETTINGS_KEY);
        // The cast is unchecked: the element types of the loaded list are not verified here.
        scheduleTabs = (List<MBOTab>) load(SCHEDULE_TABS_KEY);
    }

    /**
     * The same instance for as long as the application object lives.
     */
    public static synchronized CredentialsManager getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        // The instance is rebuilt, reloading every value from preferences, only when a different
        // application context is passed.
        if (instance == null || instance.context != applicationContext) {
            instance = new CredentialsManager(applicationContext);
        }
        return instance;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
        // Write-through on every set; passing null removes the stored client.
        save(CLIENT_KEY, client);
    }

    /**
     * The id of the logged-in client, or null when nobody is logged in.
     */
    public String getClientId() {
        return client != null ? client.getId() : null;
    }

    public boolean isAnonymousUser() {
        return client == null;
    }

    public String getClientUsername() {
        return clientUsername;
    }

    public void setClientUsername(String clientUsername) {
        this.clientUsername = clientUsername;
        save(USERNAME_KEY, clientUsername);
    }

    public String getClientPassword() {
        return clientPassword;
    }

    public void setClientPassword(String clientPassword) {
        this.clientPassword = clientPassword;
        // The field keeps the plain text, and only the encrypted form is written to preferences.
        save(PASSWORD_KEY, SecureCryptUtil.encrypt(clientPassword, ServerApiConstants.ENCRYPT_SECRET));
    }

    public String getGymId() {
        return gymId;
    }

    public void setGymId(String gymId) {
        this.gymId = gymId;
        // Changing the id leaves the old gym's info, settings and tabs in place; clearGym must be
        // called to drop them.
        save(GYM_ID_KEY, gymId);
    }

    public GymInfo getGymInfo() {
        return gymInfo;
    }

    public void setGymInfo(GymInfo gymInfo) {
        this.gymInfo = gymInfo;
        save(GYM_INFO_KEY, gymInfo);
    }

    /**
     * The credentials of the chosen gym (site and location ids): its contact block.
     */
    public Contact getGymCredentials() {
        return gymInfo != null ? gymInfo.getContact() : null;
    }

    public LocationMBOSettings getMBOSettings() {
        return mboSettings;
    }

    public void setMBOSettings(LocationMBOSettings mboSettings) {
        this.mboSettings = mboSettings;
        save(MBO_SETTINGS_KEY, mboSettings);
    }

    /**
     * The studio locale from the MBO settings, so both are fetched and cleared together.
     */
    public String getLocaleCode() {
        return mboSettings != null ? mboSettings.getStudioLocale() : null;
    }

    public List<MBOTab> getScheduleTabs() {
        return scheduleTabs;
    }

    public void setScheduleTabs(List<MBOTab> scheduleTabs) {
        this.scheduleTabs = scheduleTabs;
        // The value is copied into an ArrayList because save takes a Serializable and the List
        // type is not one. The field still references the caller's own list.
        save(SCHEDULE_TABS_KEY, scheduleTabs != null ? new ArrayList<MBOTab>(scheduleTabs) : null);
    }

    /**
     * Drops everything that belongs to the chosen gym (info, MBO settings with the locale code,
     * booking tabs) so the next requests fetch them for the new one. The gym id is left to the caller.
     */
    public void clearGym() {
        // Each setter commits separately, so this makes three synchronous writes and removes three
        // keys.
        setGymInfo(null);
        setMBOSettings(null);
        setScheduleTabs(null);
    }

    private void save(String key, Serializable value) {
        SharedPreferences.Editor editor = preferences.edit();
        // Removing the key makes a later load return null, the same as a value that was never set.
        if (value == null) {
            editor.remove(key);
        } else {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bytes);
                out.writeObject(value);
                // Closing flushes the object stream, so toByteArray returns the complete
                // serialized value.
                out.close();
                editor.putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
            } catch (Exception e) {
                Log.e(TAG, "Cannot store " + key, e);
                // If serialization fails, for example on a non-serializable nested object, the key
                // is removed so the stale value is gone from disk. The in-memory field still holds
                // the new value for this process.
                editor.remove(key);
            }
        }
        // commit is synchronous, so the value is on disk before the setter returns.
        editor.commit();
    }

    /**
     * A value stored by an older, incompatible class version reads as null.
     */
    private Object load(String key) {
        String stored = preferences.getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            // A bad Base64 string, a changed class or a missing class all end up in the catch
            // below and read as null.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            if (LogConstants.DEBUG) Log.d(TAG, "Cannot load " + key, e);
            return null;
        }
    }

    @Override
    public String toString() {
        // The password is left out of this text.
        return "CredentialsManager [clientId=" + getClientId() + ", clientUsername=" + clientUsername
                + ", gymId=" + gymId + ", gymInfo=" + gymInfo + ", mboSettings=" + mboSettings
                + ", scheduleTabs=" + scheduleTabs + "]";
    }
}
