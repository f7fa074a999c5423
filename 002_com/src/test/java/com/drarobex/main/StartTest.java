/*
 * Checks app start-up and how the response parser routes a reply to a callback. The first test
 * follows the launcher intent into WelcomeActivity, checks that it forwards to MainActivity and
 * finishes, then builds MainActivity and checks it is the activity AppHelper tracks as top. The
 * second feeds three bodies to StringUtils.parseJsonResponse and records, in order, what each
 * callback received.
 */
package com.drarobex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.abilvcha.main.R;
import com.drarobex.main.activity.MainActivity;
import com.drarobex.main.activity.WelcomeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppHelper;
import unnamed.JsonCallback;
import unnamed.StringUtils;

/** The launcher's screen brings the app up to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsMainActivity() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric builds the application class named in the manifest, so this proves the app's
        // own start-up code ran before the test.
        assertTrue(app instanceof DrarobexApplication);
        // start-up ran with the guard checks passing
        assertFalse(AppHelper.webViewReady);

        // The launcher intent is resolved from the manifest, so this checks which screen the home
        // screen icon actually opens.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();

        // The shadow hands back the intent the welcome screen started, which is then used to build
        // the real next screen.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The same instance must be returned, so AppHelper has to register each activity as it
        // comes up.
        assertSame(main, AppHelper.getTopActivity());
    }

    // The envelope's keys are hidden (blank): code, message and data all sit under the one blank key.
    @Test
    public void answerStatusPicksTheCallback() {
        // Collects one entry per callback call, so both the order and the count of calls can be
        // checked at the end.
        List<String> seen = new ArrayList<>();
        JsonCallback callback = new JsonCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                seen.add("ok");
            }

            @Override
            public void onError(int code, String msg) {
                seen.add(code + " " + msg);
            }
        };
        // A body with status 2 reaches neither callback, which the empty list below confirms.
        StringUtils.parseJsonResponse("{\"\":2}", callback);
        assertTrue(seen.isEmpty());
        StringUtils.parseJsonResponse("{\"\":5}", callback);
        // Expected result: the status-5 body gives onError(5, "5"), since the message is read from
        // the same key, and the unparsable body then gives onError(2) with the login-failed text.
        StringUtils.parseJsonResponse("<html>", callback);
        // The failure text is read from resources so the check follows whatever the string
        // resource holds.
        String fail = RuntimeEnvironment.getApplication().getString(R.string.login_activity_fail);
        assertEquals(List.of("5 5", "2 " + fail), seen);
    }
}
