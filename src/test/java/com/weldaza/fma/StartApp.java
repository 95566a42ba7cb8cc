/*
 * Starts the stub server, launches the activity the package names as its launcher, and once settle
 * returns prints the screen text and writes a picture of it. The finally block always stops the
 * server, even when the launch or the save throws.
 */
package com.weldaza.fma;

import android.content.Intent;

import com.weldaza.fma.views.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubserver.StubServer;

/**
 * The program's start (README): the stub server on 127.0.0.1, then the app launched from its launcher
 * activity under Robolectric; prints what the screen shows once the start-up chain has run and saves a
 * picture of it as target/screen.png. Not one of the tests: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(AppTestBase.stubPort());
        try {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // Falls back to the splash screen when the package manager has no launcher entry for
            // the app.
            if (launcher == null) launcher = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
            AppDriver app = AppDriver.launch(launcher);
            System.out.println("==== The screen shows ====");
            System.out.println(app.screenText());
            // A relative path, so it resolves against the working directory of the run.
            File picture = new File("target/screen.png");
            app.savePicture(picture);
            System.out.println("==== Picture saved as " + picture.getPath() + " ====");
        } finally {
            server.stop();
        }
    }
}
