package com.weldaza.fma;

import android.content.Context;
import android.content.Intent;

import com.weldaza.fma.views.SplashActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

import stubserver.StubServer;

/**
 * Base of the app's tests: the stub server on the port that the app's shipped settings name,
 * fresh data for each test, and the app launched as a user would launch it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StubServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = StubServer.start(stubPort());
        } else {
            server.reset();
        }
        // The tutorial opens once over the first main screen; these tests start past it.
        RuntimeEnvironment.getApplication().getSharedPreferences("FMAPref", Context.MODE_PRIVATE).edit()
                .putBoolean("com.weldaza.fma.TUTORIAL_SHOWN", true).commit();
    }

    /** The port of the servers that the app's shipped settings name. */
    public static int stubPort() throws Exception {
        Properties settings = new Properties();
        try (InputStream in = AppTestBase.class.getResourceAsStream("/fma.properties")) {
            settings.load(in);
        }
        return URI.create(settings.getProperty("fma.application.json_server")).getPort();
    }

    protected static AppDriver launch() {
        return AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
    }
}
