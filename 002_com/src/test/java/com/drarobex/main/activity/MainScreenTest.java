/*
 * Drives the app through Robolectric from the launch activity to MainActivity, then checks the
 * bottom-tab state, the back-press sequence and the reaction to a local chat-reply broadcast.
 * startFromLauncher builds WelcomeActivity, takes the intent it started, builds MainActivity from
 * that intent and drains the main looper; the other test classes in this package reuse it as their
 * entry point. assertSelected compares the view pager page with the text colours of all three tab
 * labels, so each tab check covers both.
 */
package com.drarobex.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.abilvcha.main.R;
import com.meiqia.core.MQMessageManager;
import com.meiqia.core.bean.MQMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import unnamed.AccountManager;
import unnamed.Strings;

/** The start from the launcher to the three tabs, leaving with two back presses, and the chat reply red dots. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Package-visible so MoneyScreensTest and NodesTest start from the same state. It fails if the
     * welcome screen starts anything other than MainActivity. The final idle runs posted work,
     * such as fragment setup, before callers read views.
     */
    static MainActivity startFromLauncher() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Tab indexes follow the texts array: 0 for the loop group, 1 for the main group, 2 for the my
     * group. The selected label must use the high colour and the other two the grey one, so tab 1
     * expects grey, high, grey.
     */
    private static void assertSelected(MainActivity main, int tab) {
        TextView[] texts = {main.loopButtonText, main.mainButtonText, main.myButtonText};
        int high = main.getColor(R.color.main_high);
        int grey = main.getColor(R.color.drarobex_grep);
        assertEquals(tab, main.viewPager.getCurrentItem());
        for (int i = 0; i < 3; i++) {
            assertEquals(i == tab ? high : grey, texts[i].getCurrentTextColor());
        }
    }

    @Test
    public void launcherOpensHomeAndEachTabGroupShowsItsTab() {
        MainActivity main = startFromLauncher();
        // Page 1 is the one shown right after launch.
        assertSelected(main, 1);
        assertNotNull(main.mainFragment.getView());

        main.findViewById(R.id.loop_button_group).performClick();
        assertSelected(main, 0);
        assertNotNull(main.circleFragment.getView());

        main.findViewById(R.id.my_button_group).performClick();
        assertSelected(main, 2);
        assertNotNull(main.myFragment.getView());

        main.findViewById(R.id.main_button_group).performClick();
        assertSelected(main, 1);
    }

    @Test
    public void backOnHomeWarnsThenSecondPressFinishes() {
        MainActivity main = startFromLauncher();
        // Which page counts as home depends on the token: 1 when it is valid, 0 otherwise, so the
        // test holds in either account state.
        int home = AccountManager.getInstance().isTokenValid() ? 1 : 0;
        // Starts on page 2 without animation, so the first back press has a page to move from.
        main.viewPager.setCurrentItem(2, false);

        // The first press from a page other than home only moves the pager to home.
        main.onBackPressed();
        assertEquals(home, main.viewPager.getCurrentItem());
        assertFalse(main.isFinishing());

        // The second press, now on home, shows the exit toast but keeps the activity.
        main.onBackPressed();
        assertEquals(main.getString(R.string.app_exist), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // The press after that toast finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void chatReplyBroadcastShowsRedDotsAndReply() {
        MainActivity main = startFromLauncher();
        // The stored message supplies the id sent in the broadcast extra. Its text "hello" is what
        // the toast must append to the reply prefix.
        MQMessage reply = MQMessageManager.getInstance(main).addMessage("hello");
        LocalBroadcastManager.getInstance(main).sendBroadcast(
                new Intent(Strings.decode("", "")).putExtra(Strings.decode("", ""), reply.getId()));
        // Local broadcasts are delivered through the main looper, so it must be idled before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.myRedDot.getVisibility());
        assertEquals(View.VISIBLE, main.myFragment.getView().findViewById(R.id.my_fragment_cus_red).getVisibility());
        assertEquals(main.getString(R.string.custom_reply) + "hello", ShadowToast.getTextOfLatestToast());

        // a closed main screen and its Home tab no longer answer
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        // The views are captured before destroy so they can still be read afterwards.
        View closedDot = closed.get().myRedDot;
        TextView closedStart = closed.get().mainFragment.startText;
        closed.destroy();
        // These values are ones a still-registered receiver would overwrite: an invisible dot and
        // marker text.
        closedDot.setVisibility(View.INVISIBLE);
        closedStart.setText("closed");
        LocalBroadcastManager.getInstance(main).sendBroadcast(
                new Intent(Strings.decode("", "")).putExtra(Strings.decode("", ""), reply.getId()));
        shadowOf(Looper.getMainLooper()).idle();
        // Unchanged values show that the destroyed activity and its fragment no longer react to
        // the broadcast.
        assertEquals(View.INVISIBLE, closedDot.getVisibility());
        assertEquals("closed", closedStart.getText().toString());
    }
}
