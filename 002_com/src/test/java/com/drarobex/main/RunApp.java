/*
 * Builds the app under Robolectric against a local ApiServer. Before any screen starts it resets
 * the account session and points it at that server with privacy accepted. It then builds the
 * launcher activity and, in turn, the next activity each one started, until one starts nothing.
 * After that it runs the main looper for about two seconds. The output comes from the last
 * activity built.
 */
package com.drarobex.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.AccountManager;
import unnamed.ApiServer;
import unnamed.AppHelper;

/**
 * The README's start command (not part of the test run): starts the API server stand-in, launches the app
 * from its launcher, follows the screens it starts and prints what it reached, with a PNG under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void start() throws Exception {
        // Stopped in finally, so the server shuts down even if a step throws.
        ApiServer server = ApiServer.start();
        try {
            // the start-up sign-in ran before the setting could be made: begin the session anew with it
            AccountManager.instance = null;
            AccountManager.customBaseUrl = server.url();
            AccountManager.privacyAccepted = true;
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = null;
            // Only the next intent each activity started is followed. When one starts none, the
            // loop ends and activity holds the last one built.
            while (intent != null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                // setup() takes the activity through create, start and resume. visible() attaches
                // its window so views can measure and draw.
                activity = Robolectric.buildActivity(type, intent).setup().visible().get();
                System.out.println("started " + type.getName());
                intent = shadowOf(activity).getNextStartedActivity();
            }
            // Twenty rounds of a 100 ms sleep and a main-looper idle, about two seconds, let
            // background replies post their UI work.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            System.out.println("foreground activity: " + AppHelper.getTopActivity().getClass().getName());
            System.out.println("server requests: " + server.requests().size());
            View root = activity.getWindow().getDecorView();
            System.out.println("visible texts:");
            printTexts(root);
            // createBitmap rejects a zero width or height, which a root that was never laid out
            // would have.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target", "screen.png");
            // target/ is resolved against the working directory and made if absent.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // isShown is false if the view or any ancestor is not visible, so a hidden branch is
        // skipped whole.
        if (!view.isShown()) return;
        // Empty texts are left out, and the rest print depth-first in view-tree order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
