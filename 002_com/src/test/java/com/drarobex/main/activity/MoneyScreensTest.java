/*
 * Exercises the paid and earning screens (VIP purchase, lottery, invitation, promotion, earnings,
 * withdrawal and history, loss prevention) against a local ApiServer that records each request it
 * receives. setUp starts that server, resets the AccountManager singleton and points its base URL
 * at the server; tearDown stops the server and clears the URL. Most tests enter a screen through
 * fromMeTab or next and act on its views. They then use waitFor or postAndAnswer to pump the main
 * looper until the answer, which arrives on another thread, has been applied. Where a screen needs
 * data the server's reply does not yield, tests set activity fields or call callbacks directly
 * with built JSON.
 */
package com.drarobex.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.abilvcha.main.R;
import com.drarobex.main.adapter.WithdrawListAdapter;
import com.drarobex.main.dataPickup.widget.DateScrollerDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import unnamed.AccountManager;
import unnamed.ApiServer;
import unnamed.AppHelper;
import unnamed.HelpDialog;

/** VIP, lottery, invite, promotion, earnings, withdrawals and loss prevention against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MoneyScreensTest {
    /**
     * Created fresh for each test. requests() lists what it received in order, so tests compare
     * its size before and after an action.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        // Dropping the singleton makes the getInstance call below build a new account, so state
        // set by an earlier test does not carry over.
        AccountManager.instance = null;
        // Cleared so the purchase test can check that it is still false afterwards.
        AppHelper.serviceRunning = false;
        AccountManager.getInstance();
        AccountManager.privacyAccepted = true;
        // Points API requests at the server started above.
        AccountManager.customBaseUrl = server.url();
    }

    @After
    public void tearDown() {
        server.stop();
        AccountManager.customBaseUrl = null;
    }

    /** Runs the main looper until cond holds: server answers arrive on other threads. */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Runs up to 1000 rounds of idle plus a 10 ms sleep, roughly ten seconds. The condition is
        // checked before each round, so one that already holds returns at once.
        for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle, then the assert: a condition still false after the loop fails the test
        // instead of hanging.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cond.getAsBoolean());
    }

    /** Does action, then waits for one more signed POST at the stand-in and for a toast after it (the answer). */
    void postAndAnswer(Runnable action) throws InterruptedException {
        // Counted before the action, so the request the action makes sits at index before.
        int before = server.requests().size();
        // Reset so that only toasts shown after the action count.
        ShadowToast.reset();
        action.run();
        waitFor(() -> server.requests().size() > before && ShadowToast.shownToastCount() > 0);
        // A recorded request whose params field is null fails here with the signature message.
        assertNotNull("signature refused", server.requests().get(before).params);
    }

    /**
     * Takes the intent that from started last, checks its target class, then builds and sets up
     * that activity with the same intent so its extras carry over.
     */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the app, signs a user in (id 12345, two draws saved) and taps the Me tab entry with the given id. */
    static <T extends Activity> T fromMeTab(int id, Class<T> cls) {
        MainActivity main = MainScreenTest.startFromLauncher();
        AccountManager account = AccountManager.getInstance();
        account.setToken("token");
        account.setUserId(12345);
        account.setCoins(2);
        account.setShareTitle("https://share.example/12345");
        // The Me tab must be selected so that myFragment has a view in which to find the entry.
        main.findViewById(R.id.my_button_group).performClick();
        main.myFragment.getView().findViewById(id).performClick();
        return next(main, cls);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String clip(Activity screen) {
        return screen.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The card file a screen saves for this id and link; made beforehand, so the save rewrites it and leaves out
     * the gallery insert, which Robolectric's MediaStore can't decode. */
    static File card(Activity screen, int id, String link) throws Exception {
        // The name is the external files path joined directly, with no separator, to the absolute
        // value of id plus the link's hash. Math.abs keeps a minus sign out of the suffix when the
        // sum is negative.
        File file = new File(screen.getExternalFilesDir(null) + String.valueOf(Math.abs(id + link.hashCode())));
        // createNewFile returns false when the file already exists, so a file left over from an
        // earlier run fails here.
        assertTrue(file.createNewFile());
        return file;
    }

    static TextView inDialog(int id) {
        // Reads from whichever dialog was shown last. Callers must idle first when the dialog is
        // posted.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void vipScreenListsPlansAndAnOrderComesBackUnpaid() throws Exception {
        DrarobexChargeActivity charge = fromMeTab(R.id.my_fragment_buy, DrarobexChargeActivity.class);
        // The default selection shows 550 with a month count of 25. Picking the quarter item
        // changes these to 65 and 13.
        assertEquals("550", text(charge, R.id.charge_activity_total_price));
        assertEquals(25, charge.selectedMonthCount);
        charge.findViewById(R.id.charge_item_quarter).performClick();
        assertEquals("65", text(charge, R.id.charge_activity_total_price));
        assertEquals(13, charge.selectedMonthCount);
        charge.findViewById(R.id.charge_usdt_group).performClick();
        // The USDT group sets pay type 3.
        assertEquals(3, charge.payType);

        // The order goes to the server, and its answer produces the buy-fail toast. serviceRunning
        // is still false afterwards.
        postAndAnswer(() -> charge.findViewById(R.id.charge_activity_charge).performClick());
        assertEquals(charge.getString(R.string.charge_activity_buy_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(AppHelper.serviceRunning);
    }

    @Test
    public void planRulesDiscountAndTierCheck() throws Exception {
        AccountManager account = AccountManager.getInstance();
        DrarobexChargeActivity charge = Robolectric.buildActivity(DrarobexChargeActivity.class).setup().get();
        // a year costs 230 where 360 days at the monthly rate make 300: 23% off
        View year = charge.findViewById(R.id.charge_item_year);
        assertEquals("23" + charge.getString(R.string.charge_off), ((TextView) year.findViewById(R.id.charge_item_active)).getText().toString());
        // The month item has no discount, so its badge stays invisible.
        assertEquals(View.INVISIBLE, charge.findViewById(R.id.charge_item_month).findViewById(R.id.charge_item_active).getVisibility());

        // a super VIP can't buy a general plan: the dialog says so, and no order (with its loading dialog) follows
        account.setToken("token");
        account.setEncryptionKey("key");
        // A login time of now plus a one-hour duration keeps the token valid when the purchase
        // check runs.
        account.setLoginTime(System.currentTimeMillis());
        account.setTokenDuration(3600_000L);
        account.setAccountType(2);
        year.performClick();
        charge.findViewById(R.id.charge_activity_charge).performClick();
        // Idling lets the dialog show before its message is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(charge.getString(R.string.charge_vip_wrong_content), inDialog(R.id.help_dialog_message).getText().toString());
    }

    @Test
    public void lotteryShowsCountAndADrawSpinsThenAnswers() throws Exception {
        DrarobexLotteryActivity lottery = fromMeTab(R.id.my_fragment_lottery, DrarobexLotteryActivity.class);
        assertEquals("3", lottery.countView.getText().toString());
        // Waiting here uses up the count query's toast first, so the reset and wait in
        // postAndAnswer apply to the draw request alone.
        waitFor(() -> ShadowToast.shownToastCount() > 0); // the count query's answer
        postAndAnswer(() -> {
            lottery.startButtonImage.performClick();
            // Checked inside the action, before any answer, which shows that the spin starts on
            // the tap and not on the reply.
            assertTrue(lottery.spinAnimator.isRunning());
        });
        // Once the answer has arrived, the spin has stopped.
        assertFalse(lottery.spinAnimator.isRunning());
    }

    @Test
    public void lotteryAwardIndexMapsToItsResult() throws Exception {
        AccountManager.getInstance().setToken("token");
        DrarobexLotteryActivity lottery = Robolectric.buildActivity(DrarobexLotteryActivity.class).setup().get();
        lottery.startButtonImage.performClick();
        waitFor(() -> !lottery.spinAnimator.isRunning()); // the stand-in's answer to the draw stops the spin
        for (int award : new int[]{3, 6}) {
            // Calls the draw callback directly with a chosen award, without the server, so that
            // both result branches are checked.
            new LotteryDrawCallback(lottery).onSuccess(new JSONObject().put("", award));
            // Five seconds of looper time lets a delayed result dialog appear.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(award, lottery.awardIndex);
            String title = inDialog(R.id.lottery_dialog_title).getText().toString();
            String content = inDialog(R.id.lottery_dialog_content).getText().toString();
            // Award 6 is the no-prize case with its own title and text. Award 3 shows the award
            // dialog naming the lottery_3 string.
            if (award == 6) {
                assertEquals(lottery.getString(R.string.lottery_nothing), title);
                assertEquals(lottery.getString(R.string.lottery_nothing_content), content);
            } else {
                assertEquals(lottery.getString(R.string.lottery_get_award_title), title);
                assertEquals(lottery.getString(R.string.lottery_get_award_content, lottery.getString(R.string.lottery_3)), content);
            }
        }
    }

    @Test
    public void inviteShowsAndCopiesIdSavesQrCardAndRedeemsLongCodesOnly() throws Exception {
        DrarobexInviteFriendActivity invite = fromMeTab(R.id.make_money, DrarobexInviteFriendActivity.class);
        // The label shows the user id 12345 set by fromMeTab.
        assertEquals(invite.getString(R.string.invite_friend_my_id, 12345), invite.myIdText.getText().toString());
        invite.copyButton.performClick();
        assertEquals("12345", clip(invite));
        // Sharing the link first asks through a HelpDialog, and only its positive button starts
        // the send intent.
        invite.shareLinkView.performClick();
        ((HelpDialog) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        Intent send = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text must be the one AccountManager supplies.
        assertEquals(AccountManager.getInstance().getShareText(), send.getStringExtra(Intent.EXTRA_TEXT));

        // The file is created empty first, so a length above zero later shows that the screen
        // wrote the card.
        File card = card(invite, 12345, "https://share.example/12345");
        invite.shareQrView.performClick();
        waitFor(() -> card.length() > 0);
        // A positive decoded width shows that a real image was written.
        assertTrue(BitmapFactory.decodeFile(card.getPath()).getWidth() > 0);

        EditText code = invite.inviteCodeEdit;
        // Four digits leave the button disabled.
        code.setText("1234");
        assertFalse(invite.inviteButton.isEnabled());
        // The latest dialog is recorded because a request would show a loading dialog that
        // replaces it.
        Dialog last = ShadowDialog.getLatestDialog();
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertSame(last, ShadowDialog.getLatestDialog()); // no request, so no loading dialog

        // Nine digits enable the button, and redeeming posts a signed request.
        code.setText("123456789");
        assertTrue(invite.inviteButton.isEnabled());
        postAndAnswer(() -> invite.inviteButton.performClick());
    }

    @Test
    public void promotionLinkCopiesOpensAndSavesCard() throws Exception {
        // The promotion link must end with this id.
        AccountManager.getInstance().setUserId(777);
        DrarobexPromotionActivity promotion = Robolectric.buildActivity(DrarobexPromotionActivity.class).setup().get();
        String link = promotion.promotionText.getText().toString();
        assertTrue(link.endsWith("777"));
        promotion.copyButton.performClick();
        assertEquals(link, clip(promotion));
        // Download opens the link itself in an ACTION_VIEW intent.
        promotion.downloadButton.performClick();
        Intent view = shadowOf(promotion).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getDataString());
        File card = card(promotion, 777, link);
        promotion.saveQrButton.performClick();
        waitFor(() -> card.length() > 0);
        // The title bar's right group leads to the earnings manager screen.
        promotion.titleBar.findViewById(R.id.title_bar_right_group).performClick();
        assertEquals(DrarobexPromotionManagerActivity.class.getName(), shadowOf(promotion).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void earningsLoadFromStandInAndRetryAfterFailure() throws Exception {
        DrarobexPromotionManagerActivity earnings = fromMeTab(R.id.promotion_manager, DrarobexPromotionManagerActivity.class);
        // the answer's keys are hidden (blank) on both ends, so it reads as a failure: the list offers a retry
        waitFor(() -> earnings.loadFailed && earnings.noDetailView.getVisibility() == View.VISIBLE);
        // Counted once the failure shows, so that only the retry tap can add a request.
        int before = server.requests().size();
        // The failed load leaves nothing in progress and withdrawal disabled.
        assertFalse(earnings.loading);
        assertEquals(earnings.getString(R.string.load_error), earnings.noDetailView.getText().toString());
        assertFalse(earnings.withdrawButton.isEnabled());
        // Tapping the error text retries the load.
        earnings.noDetailView.performClick();
        waitFor(() -> server.requests().size() > before);

        // a picked range, the later day given first, asks for the days from the first one's start to the last one's end
        earnings.findViewById(R.id.promotion_data_select_group).performClick();
        // Idling commits the fragment transaction, so the dialog is the first fragment.
        shadowOf(Looper.getMainLooper()).idle();
        DateScrollerDialog range = (DateScrollerDialog) earnings.getSupportFragmentManager().getFragments().get(0);
        // DatePicker months start at 0, so these dates are 10 and 1 January 2026.
        range.startPicker.updateDate(2026, 0, 10);
        range.endPicker.updateDate(2026, 0, 1);
        int asked = server.requests().size();
        range.onConfirm();
        // Calendar.clear zeroes the time fields, so day is midnight on 1 January in the default
        // zone. The end is ten days later minus 1 ms, which is the last millisecond of 10 January.
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2026, 0, 1);
        assertEquals(day.getTimeInMillis(), earnings.startTime);
        assertEquals(day.getTimeInMillis() + 10 * DateUtils.DAY_IN_MILLIS - 1, earnings.endTime);
        // The confirmed range sends a new request.
        waitFor(() -> server.requests().size() > asked);

        // The earnings screen's own title bar, found through its tile id, leads to the withdrawal
        // history.
        earnings.findViewById(R.id.promotion_manager_tile).findViewById(R.id.title_bar_right_group).performClick();
        assertEquals(DrarobexWithdrawHistoryActivity.class.getName(), shadowOf(earnings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withdrawalFormRefusesEmptyAccountAndAmountOverBalance() throws Exception {
        DrarobexPromotionManagerActivity earnings = Robolectric.buildActivity(DrarobexPromotionManagerActivity.class).setup().get();
        // Waits for the first load to fail, so its answer cannot overwrite the fields set next.
        waitFor(() -> earnings.loadFailed);
        // totals as a server would send them (its keys are hidden here): Alipay offered, 500.50 earned
        earnings.payMethodFlags = 2;
        // Held in hundredths: 50050 is 500.50, the ceiling the amount field is tested against.
        earnings.currentIncome = 50050;
        // Enabled by hand because the failed load left it disabled.
        earnings.withdrawButton.setEnabled(true);
        earnings.withdrawButton.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The second pay option in the sheet opens the income form.
        sheet.findViewById(R.id.second_pay_group).performClick();
        DrarobexGetIncomeActivity form = next(earnings, DrarobexGetIncomeActivity.class);

        // A name and a valid amount alone keep submit disabled until the account field is filled.
        form.nameInput.setText("Ann");
        form.numberInput.setText("400");
        assertFalse(form.submitButton.isEnabled());
        form.accountInput.setText("ann@example.com");
        assertTrue(form.submitButton.isEnabled());
        // One cent above 500.50 disables submit again.
        form.numberInput.setText("500.51");
        assertFalse(form.submitButton.isEnabled());
        form.numberInput.setText("."); // a lone decimal point is no amount
        assertFalse(form.submitButton.isEnabled());
        // The all button fills in the whole balance with no trailing zero, so it shows 500.5.
        form.findViewById(R.id.get_income_all).performClick();
        assertEquals("500.5", form.numberInput.getText().toString());
        assertTrue(form.submitButton.isEnabled());

        // Submit first shows a confirming HelpDialog, and its positive button sends the request.
        form.submitButton.performClick();
        postAndAnswer(() -> ((HelpDialog) ShadowDialog.getLatestDialog()).positiveButton.performClick());
        // The answer does not close the form.
        assertFalse(form.isFinishing());
    }

    @Test
    public void historyPagesAndDetailShowsARecord() throws Exception {
        DrarobexWithdrawHistoryActivity history = Robolectric.buildActivity(DrarobexWithdrawHistoryActivity.class).setup().get();
        // Waits for the first load to fail, so the list starts empty before the page is applied.
        waitFor(() -> history.loadFailed && history.emptyText.getVisibility() == View.VISIBLE);
        // a page as the server sends it, read with the hidden (blank) keys: every field holds the one value
        JSONArray page = new JSONArray();
        for (int i = 0; i < 30; i++) {
            page.put(new JSONObject().put("", 2));
        }
        // Wraps a first-page request callback (true) in the response callback and feeds it the
        // page directly.
        new PageResponseCallback(new PageRequestCallback(history, true)).onSuccess(new JSONObject().put("", page));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, history.records.size());
        WithdrawListAdapter adapter = (WithdrawListAdapter) history.recyclerView.getAdapter();
        assertEquals(31, adapter.getItemCount()); // and a footer: no more

        history.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        DrarobexWithdrawDetailActivity detail = next(history, DrarobexWithdrawDetailActivity.class);
        // The value 2 shows as 0.02 in the amount field, as 2 in the order id, and as the
        // processed status.
        assertEquals("0.02", text(detail, R.id.withdraw_detail_get));
        assertEquals("2", text(detail, R.id.withdraw_detail_order_id));
        assertEquals(detail.getString(R.string.processed), text(detail, R.id.withdraw_detail_status_text));
        detail.findViewById(R.id.withdraw_detail_order_id_copy).performClick();
        assertEquals("2", clip(detail));
        // The questions entry starts an activity; only the fact that one starts is checked.
        detail.findViewById(R.id.have_questions).performClick();
        assertNotNull(shadowOf(detail).getNextStartedActivity());

        // the server said there is more: no footer, and scrolling to the end asks for the next page with one,
        // not with the loading dialog
        history.loadFailed = false;
        // Flags are set by hand, then applyRecords rebuilds the list for the same 30 records.
        history.hasMore = true;
        DrarobexWithdrawHistoryActivity.applyRecords(history, true);
        shadowOf(Looper.getMainLooper()).idle();
        WithdrawListAdapter more = (WithdrawListAdapter) history.recyclerView.getAdapter();
        // With more to load there is no footer, so the adapter holds just the 30 rows.
        assertEquals(30, more.getItemCount());
        int before = server.requests().size();
        Dialog shown = ShadowDialog.getLatestDialog();
        // Scrolling far past the end reaches the last row and asks for the next page. The adapter
        // turns loading on and adds a footer row, giving 31 items.
        history.recyclerView.scrollBy(0, 100000);
        assertTrue(more.loading);
        assertEquals(31, more.getItemCount());
        // Either no new dialog appeared or the latest one is not showing, so the page loads
        // without the loading dialog.
        assertTrue(shown == ShadowDialog.getLatestDialog() || !ShadowDialog.getLatestDialog().isShowing());
        // its answer reads as a failure: the footer offers a retry and paging is not left stuck
        waitFor(() -> server.requests().size() > before && !history.loading && more.loadError);
    }

    @Test
    public void lossPreventionShowsQrOpensLinksAndSavesCard() throws Exception {
        // the Me tab hides this entry while the channel equals a hidden (blank) name, as it does here: opened directly
        AccountManager.getInstance().setUserId(12345);
        AccountManager.getInstance().setShareTitle("https://share.example/12345");
        DrarobexLossPreventionActivity loss = Robolectric.buildActivity(DrarobexLossPreventionActivity.class).setup().get();
        // The QR image is already set once setup has finished.
        assertNotNull(((android.widget.ImageView) loss.findViewById(R.id.loss_prevention_qr)).getDrawable());
        // The telegram entry starts an activity.
        loss.findViewById(R.id.telegram_view).performClick();
        assertNotNull(shadowOf(loss).getNextStartedActivity());
        File card = card(loss, 12345, "https://share.example/12345");
        // Reset so that the wait below sees only the save toast.
        ShadowToast.reset();
        loss.findViewById(R.id.loss_prevention_save).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertTrue(card.length() > 0);
        assertEquals(loss.getString(R.string.loss_prevention_save_qr), ShadowToast.getTextOfLatestToast());
    }
}
