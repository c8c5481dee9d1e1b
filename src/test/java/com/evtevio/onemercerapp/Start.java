/*
 * A single test that starts Host, gets the package's launch intent from the package manager, and
 * follows Host.next from screen to screen until it gives null.
 */
package com.evtevio.onemercerapp;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the app from its launcher activity in Robolectric against the
 * content stand-in, and prints and saves each screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xxhdpi")
public class Start {
    @Test
    public void run() throws Exception {
        Host.start();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = Host.launch(intent);
        for (int i = 1; screen != null; i++) {
            System.out.println(Host.describe(screen));
            // Each file is named by step and class, so a third screen of class X is saved as "3-X"
            // and the order of the screens survives in the names.
            System.out.println("saved " + Host.save(screen, i + "-" + screen.getClass().getSimpleName()));
            screen = Host.next(screen);
        }
    }
}
