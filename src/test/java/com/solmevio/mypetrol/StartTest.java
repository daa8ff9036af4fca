/*
 * Checks that launching the app while signed out lands on the sign-in screen. The launcher intent
 * names MapActivity, and MapActivity starts LoginActivity with the clear-task flag during setup.
 */
package com.solmevio.mypetrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solmevio.mypetrol.activity.LoginActivity;
import com.solmevio.mypetrol.activity.MapActivity;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensSignInScreenWhenNotLoggedIn() {
        // Resets the database before launching, as the activity tests do in their setup.
        FirebaseDatabase.reset();
        Intent launch = TestSupport.app().getPackageManager()
                .getLaunchIntentForPackage(TestSupport.app().getPackageName());
        assertEquals(MapActivity.class.getName(), launch.getComponent().getClassName());

        // setup() takes the activity through create, start and resume, so whatever it starts
        // during those steps is recorded.
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, launch).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // A nonzero clear-task bit drops the map screen from the task, so Back from sign-in does
        // not return to it.
        assertNotEquals(0, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
}
