/*
 * Starts MainActivity through MainScreenTest.startFromLauncher, taps each entry on the Home and Me
 * tabs and checks which screen each asks for, then follows some of them further: the notice dialog
 * and its never-remind choice, the About screen's terms and privacy pages, the icon choice, the
 * FAQ list, and the update and invite calls against an ApiServer. tap zeroes
 * StringUtils.lastClickTime, clicks, runs the main looper and pops the next started intent, so
 * each result belongs to exactly one tap. open builds a screen from such an intent and lets its
 * start-up work run.
 */
package com.drarobex.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;
import com.meiqia.meiqiasdk.activity.MQConversationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AccountManager;
import unnamed.ApiServer;
import unnamed.HelpDialog;
import unnamed.ServerConfig;
import unnamed.SettingsStore;
import unnamed.StringUtils;
import unnamed.Strings;

/** The entries of the Home and Me tabs and the screens behind them. */
@RunWith(RobolectricTestRunner.class)
public class MainEntriesTest {

    /**
     * Runs all work queued on the main looper, such as posted view updates.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a view as a user would and returns the screen it asked for. */
    private static Intent tap(Activity from, View view) {
        // Zeroed before every click so no earlier tap's time carries into this one and
        // back-to-back taps in one test all act.
        StringUtils.lastClickTime = 0;
        view.performClick();
        idle();
        // Popping the intent means a later tap never sees this one; null means the tap started
        // nothing.
        return shadowOf(from).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        // A null intent fails with the expected screen's name in the message.
        assertNotNull(screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs create, start and resume, so the screen's views exist on return.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void homeEntriesOpenTheirScreens() {
        MainActivity main = MainScreenTest.startFromLauncher();
        View home = main.mainFragment.getView();
        assertOpens(DrarobexChargeActivity.class, tap(main, home.findViewById(R.id.main_fragment_charge)));
        assertOpens(DrarobexLotteryActivity.class, tap(main, home.findViewById(R.id.main_fragment_lottery)));
        assertOpens(DrarobexInviteFriendActivity.class, tap(main, home.findViewById(R.id.main_fragment_invite)));
        assertOpens(DrarobexChangeModelActivity.class, tap(main, home.findViewById(R.id.main_fragment_node)));
        // The first-charge banner shows on a fresh start.
        assertEquals(View.VISIBLE, home.findViewById(R.id.main_fragment_first_charge_group).getVisibility());
        // Its go button leads to the charge screen like the main charge entry.
        assertOpens(DrarobexChargeActivity.class, tap(main, home.findViewById(R.id.main_fragment_first_charge_go_button)));
        // The close button opens nothing and only hides the banner.
        tap(main, home.findViewById(R.id.main_fragment_charge_close));
        assertEquals(View.GONE, home.findViewById(R.id.main_fragment_first_charge_group).getVisibility());
    }

    @Test
    public void noticeShowsUntilNeverRemind() throws Exception {
        MainScreenTest.startFromLauncher();
        AccountManager account = AccountManager.getInstance();
        // A subscribed account with a server config carrying a notice titled News, plus the stored
        // flag set to false, are the conditions for the notice.
        account.subscribed = true;
        account.setServerConfig(new ServerConfig("{\"notice\":{\"title\":\"News\",\"content\":\"<b>hi</b>\",\"url\":\"\"}}"));
        SettingsStore.getInstance().putBoolean(Strings.decode("", ""), false);

        // A new MainActivity reads that state at start and shows the notice dialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        HelpDialog notice = (HelpDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("News", notice.titleView.getText().toString());
        // The cancel button here is the never-remind choice.
        notice.cancelButton.performClick();
        assertFalse(notice.isShowing());
        // It stores -1 under the notice's title, which marks that notice as dismissed for good.
        assertEquals(-1L, SettingsStore.getInstance().getLong("News", 0));

        // Clearing recorded dialogs means any dialog found below was opened by the second start.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void meEntriesOpenTheirScreens() {
        MainActivity main = MainScreenTest.startFromLauncher();
        // Switches to the Me tab so its fragment view exists.
        main.findViewById(R.id.my_button_group).performClick();
        View me = main.myFragment.getView();
        assertOpens(DrarobexChargeActivity.class, tap(main, me.findViewById(R.id.my_fragment_buy)));
        assertOpens(DrarobexChargeActivity.class, tap(main, me.findViewById(R.id.my_fragment_vip_activate_group)));
        assertOpens(DrarobexLotteryActivity.class, tap(main, me.findViewById(R.id.my_fragment_lottery)));
        assertOpens(DrarobexIconMaskActivity.class, tap(main, me.findViewById(R.id.my_fragment_icon_mask)));
        assertOpens(DrarobexSettingActivity.class, tap(main, me.findViewById(R.id.my_fragment_setting)));
        assertOpens(MQConversationActivity.class, tap(main, me.findViewById(R.id.my_fragment_feedback)));
        assertOpens(DrarobexInviteFriendActivity.class, tap(main, me.findViewById(R.id.make_money)));
        assertOpens(DrarobexPromotionManagerActivity.class, tap(main, me.findViewById(R.id.promotion_manager)));
        assertOpens(DrarobexCommonProblemActivity.class, tap(main, me.findViewById(R.id.my_fragment_common_problem)));
        // The IP check, speed test and voucher entries all open the shared web screen.
        for (int web : new int[]{R.id.my_fragment_check_ip, R.id.my_fragment_test_speed, R.id.voucher}) {
            assertOpens(com.drarobex.main.DrarobexWebActivity.class, tap(main, me.findViewById(web)));
        }
        // The loss-prevention row is checked only when the layout has it.
        if (me.findViewById(R.id.my_fragment_loss_prevention) != null) {
            assertOpens(DrarobexLossPreventionActivity.class, tap(main, me.findViewById(R.id.my_fragment_loss_prevention)));
        }

        // The copy button opens nothing; it puts the shown person id on the clipboard.
        tap(main, me.findViewById(R.id.my_fragment_invitation_code_copy));
        android.content.ClipboardManager clipboard = main.getSystemService(android.content.ClipboardManager.class);
        assertEquals(((android.widget.TextView) me.findViewById(R.id.my_fragment_person_id)).getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aboutFromSettingsOpensTermsAndPrivacy() {
        MainActivity main = MainScreenTest.startFromLauncher();
        main.findViewById(R.id.my_button_group).performClick();
        Intent settings = tap(main, main.myFragment.getView().findViewById(R.id.my_fragment_setting));
        DrarobexSettingActivity setting = open(DrarobexSettingActivity.class, settings);
        Intent aboutIntent = tap(setting, setting.findViewById(R.id.setting_about));
        assertOpens(DrarobexAboutActivity.class, aboutIntent);
        DrarobexAboutActivity about = open(DrarobexAboutActivity.class, aboutIntent);

        Intent terms = tap(about, about.findViewById(R.id.about_terms));
        assertOpens(DrarobexServiceTermsActivity.class, terms);
        // Terms and privacy open the same screen and differ only in this boolean extra, true for
        // terms and false for privacy.
        assertTrue(terms.getBooleanExtra(Strings.decode("", ""), false));
        assertNotNull(open(DrarobexServiceTermsActivity.class, terms).findViewById(R.id.service_terms_content));

        Intent privacy = tap(about, about.findViewById(R.id.about_privacy));
        assertOpens(DrarobexServiceTermsActivity.class, privacy);
        assertFalse(privacy.getBooleanExtra(Strings.decode("", ""), true));
        assertNotNull(open(DrarobexServiceTermsActivity.class, privacy).findViewById(R.id.service_terms_content));
    }

    @Test
    public void iconChoiceIsStoredSwitchedAndRestored() {
        MainActivity main = MainScreenTest.startFromLauncher();
        main.findViewById(R.id.my_button_group).performClick();
        Intent intent = tap(main, main.myFragment.getView().findViewById(R.id.my_fragment_icon_mask));
        DrarobexIconMaskActivity mask = open(DrarobexIconMaskActivity.class, intent);
        // Before any icon is chosen there is nothing to restore, so the restore button does not
        // take clicks.
        assertFalse(mask.recoveryButton.isClickable());

        // The option views use their position as id, so id 3 is the fourth icon; choosing it asks
        // for MainActivity again.
        Intent restart = tap(mask, mask.findViewById(3));
        // The chosen position, 3, is saved so a reopened screen knows a non-default icon is
        // active.
        assertEquals(3, SettingsStore.getInstance().getInt(Strings.get("", ""), 0));
        ComponentName chosen = ((unnamed.MaskIcon) mask.findViewById(3).getTag()).component;
        // The chosen launcher component's state moves away from its manifest default.
        assertTrue(mask.getPackageManager().getComponentEnabledSetting(chosen) != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
        assertOpens(MainActivity.class, restart);

        // Reopened with the same intent, the screen now offers restoring.
        DrarobexIconMaskActivity again = open(DrarobexIconMaskActivity.class, intent);
        assertTrue(again.recoveryButton.isClickable());
        tap(again, again.recoveryButton);
        // Restoring stores position 0, and -1 as the default proves a value was written.
        assertEquals(0, SettingsStore.getInstance().getInt(Strings.get("", ""), -1));
    }

    @Test
    public void faqListsOpenTheirPagesAndFeedbackOpensChat() {
        MainActivity main = MainScreenTest.startFromLauncher();
        main.findViewById(R.id.my_button_group).performClick();
        Intent intent = tap(main, main.myFragment.getView().findViewById(R.id.my_fragment_common_problem));
        DrarobexCommonProblemActivity faq = open(DrarobexCommonProblemActivity.class, intent);
        RecyclerView list = faq.findViewById(R.id.common_activity_recyclerview);
        // The list holds both problem arrays one after another, so its count is their sum.
        int count = faq.getResources().getStringArray(R.array.common_android_problem).length
                + faq.getResources().getStringArray(R.array.common_other_problem).length;
        assertEquals(count, list.getAdapter().getItemCount());

        // The row at position 1 opens the problem page.
        Intent page = tap(faq, list.findViewHolderForAdapterPosition(1).itemView);
        assertOpens(DrarobexProblemActivity.class, page);
        DrarobexProblemActivity problem = open(DrarobexProblemActivity.class, page);
        WebView web = problem.findViewById(R.id.problem_content);
        // That page's URL ends with 2, one more than the row's position.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("2"));

        // The feedback button under the list opens the chat screen.
        assertOpens(MQConversationActivity.class, tap(faq, faq.findViewById(R.id.problem_feedback_list)));
    }

    @Test
    public void updateCheckAsksTheServerAndAnswers() throws Exception {
        // Started here and stopped in finally, together with resetting the static settings, so
        // later tests are not pointed at a stopped server.
        ApiServer server = ApiServer.start();
        try {
            AccountManager.privacyAccepted = true;
            AccountManager.customBaseUrl = server.url();
            MainActivity main = MainScreenTest.startFromLauncher();
            main.findViewById(R.id.my_button_group).performClick();
            // Cleared so the loop below waits for a toast or dialog caused by this tap.
            ShadowToast.reset();
            ShadowDialog.reset();
            // Counted first so only the request made by the tap is checked.
            int before = server.requests().size();
            tap(main, main.myFragment.getView().findViewById(R.id.my_fragment_check_update));
            // Polls up to 200 times at 50 ms, about 10 seconds, running the main looper each time.
            for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null && ShadowDialog.getLatestDialog() == null; i++) {
                Thread.sleep(50);
                idle();
            }
            // Exactly one request: a POST carrying form values.
            assertEquals(before + 1, server.requests().size());
            ApiServer.Received asked = server.requests().get(before);
            assertEquals("POST", asked.method);
            assertNotNull(asked.params);
            assertTrue(ShadowToast.getLatestToast() != null || ShadowDialog.getLatestDialog() != null);

            // Invite asks for a session first; the server's answer reads as a refusal here (its keys are hidden)
            View invite = main.myFragment.getView().findViewById(R.id.my_fragment_invite_friends);
            String noAccount = main.getString(R.string.my_fragment_no_account);
            // Without a session the invite tap opens nothing right away and sends a request
            // instead.
            assertNull(tap(main, invite));
            for (int i = 0; i < 200 && !noAccount.equals(ShadowToast.getTextOfLatestToast()); i++) {
                Thread.sleep(50);
                idle();
            }
            // The server's reply is read as having no account, so the no-account toast is shown
            // and still no screen opens.
            assertEquals(noAccount, ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(main).getNextStartedActivity());
            // with a session it opens at once
            AccountManager.getInstance().setToken("session");
            assertOpens(DrarobexInviteFriendActivity.class, tap(main, invite));
        } finally {
            server.stop();
            // Restored so later tests start with consent not given and the default base URL.
            AccountManager.privacyAccepted = false;
            AccountManager.customBaseUrl = null;
        }
    }
}
