/*
 * Drives the main tab: onCreateView binds the layout's views, fills them from AccountManager,
 * NodeManager and SettingsStore, and sends every click through handleClick to other screens or to
 * state changes. The start button shows connection state, drawn directly on create and resume, and
 * again with animation whenever statusReceiver gets its local broadcast while the view exists. VIP
 * details are redrawn on resume and by vipReceiver, which is registered in onResume and dropped in
 * onPause. On the first run a three-step guide overlay covers the activity's content view; on
 * later runs the account's notice dialog may appear instead. updateNodeView and updateConnectState
 * have no null guard, so they must not run before onCreateView has bound their views.
 */
package com.drarobex.main.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;
import com.drarobex.main.LchaService;
import com.drarobex.main.View.SearchView;
import com.drarobex.main.activity.DrarobexChangeModelActivity;
import com.drarobex.main.activity.DrarobexChargeActivity;
import com.drarobex.main.activity.DrarobexInviteFriendActivity;
import com.drarobex.main.activity.DrarobexLotteryActivity;
import com.drarobex.main.activity.MainActivity;
import com.drarobex.main.adapter.FavoriteRecyleAdapter;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import unnamed.Clock;
import unnamed.HelpDialog;
import unnamed.AccountManager;
import unnamed.AppHelper;
import unnamed.AppLog;
import com.bumptech.glide.Glide;
import unnamed.NodeManager;
import unnamed.SettingsStore;
import unnamed.Strings;
import unnamed.StringUtils;
import unnamed.DialogFactory;
import unnamed.PushManager;

    public class MainFragment extends BaseFragment {
        /**
         * The view fields below stay null until onCreateView binds them, which is why
         * updateActiveViews and updateVipView check firstChargeGroup and vipType before touching
         * anything.
         */
        public TextView activeHint;
        public ImageView activeImg;
        public ViewGroup activeGroup;
        public TextView activeTitle;
        public TextView chargeText;
        public TextView connectStatsText;
        public ViewGroup firstChargeGroup;
        public TextView ipText;
        public RecyclerView favoritesList;
        public TextView editText;
        public ImageView editIcon;
        public TextView getVipTime;
        public View getVipNow;
        public TextView inviteHint;
        public TextView nodeHint;
        public TextView nodeTitle;
        public ImageView nodeImg;
        /**
         * Non-null only from registerVipReceiver until onPause; onPause clears it in a finally
         * block, so the next onResume builds and registers a fresh receiver even if unregistering
         * threw.
         */
        public BroadcastReceiver vipReceiver;
        public View lotteryRedDot;
        public SearchView searchGroup;
        public ViewGroup startButtonLayout;
        public TextView startText;
        public TextView vipTimeLeft;
        public TextView vipType;
        public ImageView vipTypeImg;
        /**
         * Registered with LocalBroadcastManager in onCreateView and unregistered in onDestroyView,
         * so it only fires while the fragment's view exists; a matching action redraws the start
         * button using the slide animation.
         */
        public BroadcastReceiver statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Strings.decode("", "")
                        .equals(intent.getAction())) {
                    MainFragment.refreshConnectState(MainFragment.this, true);
                }
            }
        };

        /**
         * Set as the guide overlay's click listener; because the overlay then handles its own
         * clicks, taps on it do not reach the views underneath.
         */
        public static void ignoreClick(View view) {
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Request code 102 is the VPN permission screen launched by onGuideStart; LchaService
            // is started only once the user grants it, using the same decoded action onGuideStart
            // uses when no prompt is needed.
            if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
                getActivity().startService(new Intent(getActivity(), LchaService.class).setAction(Strings.decode("", "")));
            } else if (requestCode == 101 && resultCode == 1) {
                updateNodeView();
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Message 1001 redraws the node row; 1006 rebinds the favorites list and clears
            // AppHelper.favoritesChanged so onResume does not rebind it a second time. Other codes
            // go to BaseFragment.
            switch (msg.what) {
                case 1001:
                    updateNodeView();
                    return true;
                case 1006:
                    // Guards against the list or its adapter not being set yet, since the message
                    // does not depend on the view lifecycle.
                    if (this.favoritesList != null && this.favoritesList.getAdapter() != null) {
                        this.favoritesList.getAdapter().notifyDataSetChanged();
                    }
                    AppHelper.favoritesChanged = false;
                    return true;
                default:
                    return super.handleMessage(msg);
            }
        }

        @Override
        public boolean onBackPressed() {
            // The search view gets the first chance at the back press; the fragment's default
            // handling runs only when the search view does not consume it.
            if (this.searchGroup != null && this.searchGroup.handleBackPressed()) {
                return true;
            }
            return super.onBackPressed();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated with a null root, so the root element's layout params are not resolved
            // against container.
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.main_fragment_layout, null);
            this.startButtonLayout = view.findViewById(R.id.main_fragment_start_button);
            this.connectStatsText = view.findViewById(R.id.main_fragment_connect_stats_text);
            this.vipType = view.findViewById(R.id.main_fragment_vip_type);
            this.vipTimeLeft = view.findViewById(R.id.main_fragment_vip_time_left);
            this.startText = view.findViewById(R.id.main_fragment_start_text);
            this.vipTypeImg = view.findViewById(R.id.vip_type_status_img);
            this.favoritesList = view.findViewById(R.id.main_favorites_list);
            this.chargeText = view.findViewById(R.id.main_fragment_charge_text);
            this.editText = view.findViewById(R.id.main_fragment_edit_text);
            this.editIcon = view.findViewById(R.id.main_fragment_edit_icon);
            this.activeGroup = view.findViewById(R.id.main_fragment_active);
            this.activeImg = view.findViewById(R.id.main_fragment_active_img);
            this.activeTitle = view.findViewById(R.id.main_fragment_active_title);
            this.activeHint = view.findViewById(R.id.main_fragment_active_hit);
            this.searchGroup = view.findViewById(R.id.circle_fragment_search_group);
            this.searchGroup.setInMainFragment(true);
            this.ipText = view.findViewById(R.id.ip_text);
            this.lotteryRedDot = view.findViewById(R.id.main_fragment_lottery_read);
            this.firstChargeGroup = view.findViewById(R.id.main_fragment_first_charge_group);
            this.inviteHint = view.findViewById(R.id.main_fragment_invite_hit);
            this.getVipNow = view.findViewById(R.id.main_fragment_get_vip_now);
            this.getVipTime = view.findViewById(R.id.main_fragment_get_vip_time);
            // Must run after favoritesList is bound; the edit click in handleClick later casts the
            // adapter set here to FavoriteRecyleAdapter.
            initFavoritesList();
            // One listener for every clickable row; handleClick dispatches by view id and drops
            // double clicks.
            View.OnClickListener listener = clicked -> handleClick(clicked);
            view.findViewById(R.id.main_fragment_charge).setOnClickListener(listener);
            view.findViewById(R.id.main_fragment_lottery).setOnClickListener(listener);
            view.findViewById(R.id.main_fragment_first_charge_go_button).setOnClickListener(listener);
            view.findViewById(R.id.main_fragment_charge_close).setOnClickListener(listener);
            view.findViewById(R.id.main_fragment_edit_group).setOnClickListener(listener);
            this.startButtonLayout.setOnClickListener(listener);
            this.getVipNow.setOnClickListener(listener);
            view.findViewById(R.id.main_fragment_invite).setOnClickListener(listener);
            view.findViewById(R.id.main_fragment_node).setOnClickListener(listener);
            this.nodeImg = view.findViewById(R.id.main_fragment_node_img);
            this.nodeTitle = view.findViewById(R.id.main_fragment_node_title);
            this.nodeHint = view.findViewById(R.id.main_fragment_node_hit);
            // Initial fill of the banner and node rows; updateNodeView needs nodeImg, nodeTitle
            // and nodeHint, so it must stay after the lines that bind them.
            updateActiveViews();
            updateNodeView();
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.statusReceiver, new IntentFilter(Strings.decode("", "")));
            updateConnectState(false);
            // showGuideIfNeeded returns true only on the first run, and the notice is skipped on
            // that run, so the guide overlay and the dialog never appear together.
            boolean isFirst = showGuideIfNeeded();
            if (!isFirst && AccountManager.getInstance().isNoticeEnabled() && AccountManager.getInstance().getNotice() != null) {
                // Show the notice at most once a day; a negative stored time means "never remind".
                long last = SettingsStore.getInstance().getLong(AccountManager.getInstance().getNotice().title, 0L);
                // The time is stored under the notice title, so a notice with a new title starts
                // at the default 0 and is shown. Both timestamps are formatted with the same
                // decoded pattern and zone, and equal strings mean the notice was already shown in
                // that period.
                if (last > 0) {
                    SimpleDateFormat format = new SimpleDateFormat(Strings.decode("", ""));
                    format.setTimeZone(TimeZone.getTimeZone(Strings.decode("", "")));
                    String from = format.format(last);
                    String now = format.format(Clock.currentTimeMillis());
                    if (now.equals(from)) {
                        return view;
                    }
                } else if (last < 0) {
                    // A negative value is the -1 that neverRemind writes, which suppresses this
                    // title for good.
                    return view;
                }
                // The show time is written before the dialog appears, so a later onCreateView in
                // the same period returns early even while this dialog is still open.
                SettingsStore.getInstance().putLong(AccountManager.getInstance().getNotice().title, Clock.currentTimeMillis());
                String title = AccountManager.getInstance().getNotice().title;
                final HelpDialog dialog = DialogFactory.create(AppHelper.getTopActivity());
                dialog.titleView.setText(title);
                dialog.setCancelText(AppHelper.getApplication().getString(R.string.never_remind));
                dialog.setPositiveText(AppHelper.getApplication().getString(R.string.join_now));
                // The notice content is parsed as HTML, so its markup is rendered rather than
                // shown as text.
                dialog.setMessage(Html.fromHtml(AccountManager.getInstance().getNotice().content));
                // Cancel writes -1 for this title through neverRemind, and positive opens the
                // notice URL through openJoinUrl; both dismiss the dialog.
                dialog.setOnCancelButtonClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View clicked) {
                        MainFragment.neverRemind(dialog, clicked);
                    }
                });
                dialog.setOnPositiveButtonClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View clicked) {
                        MainFragment.this.openJoinUrl(dialog, clicked);
                    }
                });
                dialog.show();
            }
            return view;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Pairs with the registration in onCreateView, so each created view registers
            // statusReceiver once and unregisters it once.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.statusReceiver);
        }

        @Override
        public void onPause() {
            super.onPause();
            // A Throwable from unregisterReceiver is only logged, and the field is cleared either
            // way.
            if (this.vipReceiver != null) {
                try {
                    getActivity().unregisterReceiver(this.vipReceiver);
                } catch (Throwable th) {
                    AppLog.error(th);
                } finally {
                    this.vipReceiver = null;
                }
            }
        }

        @Override
        public void onResume() {
            // Redraws everything that may have changed while another screen was on top, then
            // registers vipReceiver again because onPause dropped it.
            super.onResume();
            updateVipView();
            updateNodeView();
            updateConnectState(false);
            registerVipReceiver();
            this.searchGroup.requestSearchFocus();
            if (AppHelper.favoritesChanged) {
                // No null check here, unlike handleMessage: onCreateView has already set the list
                // and its adapter before onResume runs.
                this.favoritesList.getAdapter().notifyDataSetChanged();
                AppHelper.favoritesChanged = false;
            }
        }

        /**
         * The first-charge banner shows only when the decoded dismiss flag (set by the close
         * click) is false and the account offers a first charge. The active banner shows the data
         * from getActiveInfo and is hidden when there is none. Returns early if the views are not
         * bound yet.
         */
        public void updateActiveViews() {
            if (this.firstChargeGroup == null) {
                return;
            }
            if (SettingsStore.getInstance().getBoolean(Strings.decode("", ""), false)) {
                this.firstChargeGroup.setVisibility(View.GONE);
            } else if (AccountManager.getInstance().isFirstChargeAvailable()) {
                this.firstChargeGroup.setVisibility(View.VISIBLE);
            } else {
                this.firstChargeGroup.setVisibility(View.GONE);
            }
            // With no active info the group is only hidden, so its title, hint, image and click
            // listener keep their last values.
            if (AccountManager.getInstance().getActiveInfo() == null) {
                if (this.activeGroup.getVisibility() != View.GONE) {
                    this.activeGroup.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            if (this.activeGroup.getVisibility() != View.VISIBLE) {
                this.activeGroup.setVisibility(View.VISIBLE);
            }
            this.activeTitle.setText(AccountManager.getInstance().getActiveInfo().title);
            this.activeHint.setText(AccountManager.getInstance().getActiveInfo().hint);
            Glide.with(this.activeImg).load(AppHelper.resolveUrl(AccountManager.getInstance().getActiveInfo().imageUrl)).placeholder(R.drawable.circle_default).into(this.activeImg);
            // The listener is replaced on every call; openActiveUrl reads getActiveInfo when
            // clicked, not the values shown at bind time.
            this.activeGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    MainFragment.this.openActiveUrl(view);
                }
            });
        }

        /**
         * An empty or blank icon URL shows the auto-region drawable, and otherwise Glide loads the
         * URL with that drawable as placeholder. Modes 1 to 3 pick the speed, safe or app label,
         * and any other mode keeps the speed label set as the default. A fixed region id of 0
         * picks the auto text. Both labels fill the main_fragment_mode format.
         */
        public void updateNodeView() {
            if (StringUtils.isEmptyOrBlank(NodeManager.getInstance().getCurrentRegionIconUrl())) {
                this.nodeImg.setImageResource(R.drawable.region_auto);
            } else {
                Glide.with(this.nodeImg).load(NodeManager.getInstance().getCurrentRegionIconUrl()).placeholder(R.drawable.region_auto).into(this.nodeImg);
            }
            this.nodeTitle.setText(NodeManager.getInstance().getCurrentRegionName());
            int title_id = R.string.change_model_activity_speed_model;
            switch (NodeManager.getInstance().getMode()) {
                case 1:
                    title_id = R.string.change_model_activity_speed_model;
                    break;
                case 2:
                    title_id = R.string.change_model_activity_safe_model;
                    break;
                case 3:
                    title_id = R.string.change_model_activity_app_model;
                    break;
            }
            this.nodeHint.setText(String.format(AppHelper.getString(R.string.main_fragment_mode), AppHelper.getString(title_id), AppHelper.getString(NodeManager.getInstance().getFixedRegionId() == 0 ? R.string.region_select_auto : R.string.region_select_not_auto)));
        }

        /**
         * Returns early if views are unbound. The lottery dot uses INVISIBLE rather than GONE, so
         * it keeps its space. VIP type 1 is general and 2 is super, and any other type is labelled
         * free.
         */
        public void updateVipView() {
            int title_id;
            if (this.vipType == null) {
                return;
            }
            if (AccountManager.getInstance().isBindRewardAvailable()) {
                this.inviteHint.setText(R.string.bind_send_vip);
            } else {
                this.inviteHint.setText(R.string.make_money);
            }
            if (AccountManager.getInstance().getRewardVipCount() > 0) {
                this.getVipNow.setVisibility(View.VISIBLE);
                this.getVipTime.setText(String.format(AppHelper.getString(R.string.get_vip_now), AccountManager.getInstance().getRewardVipCount()));
            } else {
                this.getVipNow.setVisibility(View.GONE);
            }
            if (AccountManager.getInstance().getUnreadLotteryCount() > 0) {
                this.lotteryRedDot.setVisibility(View.VISIBLE);
            } else {
                this.lotteryRedDot.setVisibility(View.INVISIBLE);
            }
            int type = AccountManager.getInstance().getVipType();
            switch (type) {
                case 1:
                    title_id = R.string.general_vip;
                    break;
                case 2:
                    title_id = R.string.super_vip;
                    break;
                default:
                    title_id = R.string.free_vip;
                    break;
            }
            this.vipType.setText(title_id);
            long left = AccountManager.getInstance().getVipTimeLeft();
            // Days are split off only above 3,600,000,000 ms. For example, 4,000,000,000 ms gives
            // 46 days with 25,600,000 ms left, then 7 hours with 400,000 ms left, then 6 minutes.
            // Below the threshold hours can exceed 24: 90,000,000 ms gives 25 hours. All
            // comparisons are strict, so a field keeps its decoded default when the remainder is
            // not above its unit.
            if (left >= 0) {
                String hours = Strings.decode("", "");
                String minutes = Strings.decode("", "");
                String day = "";
                if (left > 3600000000L) {
                    day = left / DateUtils.DAY_IN_MILLIS + AppHelper.getString(R.string.time_day);
                    left %= DateUtils.DAY_IN_MILLIS;
                }
                if (left > DateUtils.HOUR_IN_MILLIS) {
                    hours = String.valueOf(left / DateUtils.HOUR_IN_MILLIS);
                    left %= DateUtils.HOUR_IN_MILLIS;
                }
                if (left > DateUtils.MINUTE_IN_MILLIS) {
                    minutes = String.valueOf(left / DateUtils.MINUTE_IN_MILLIS);
                }
                // Any type other than 1 gets the super icon here, including type 0 while time is
                // left.
                if (AccountManager.getInstance().getVipType() == 1) {
                    this.vipTypeImg.setImageResource(R.drawable.gen_vip_icon);
                } else {
                    this.vipTypeImg.setImageResource(R.drawable.super_vip_icon);
                }
                // The two branches differ only in the text after the hours: a decoded separator
                // when isSpecialLanguage is true, the hour resource otherwise. highlightDigits
                // then styles the digits of the joined string.
                SpannableString result = StringUtils.highlightDigits(StringUtils.isSpecialLanguage() ? AppHelper.getString(R.string.main_fragment_vip_time) + day + hours + Strings.decode("", "") + minutes + AppHelper.getString(R.string.mini) : AppHelper.getString(R.string.main_fragment_vip_time) + day + hours + AppHelper.getString(R.string.hour) + minutes + AppHelper.getString(R.string.mini));
                this.vipTimeLeft.setText(result);
            }
            // The charge label is reset on every call, so the block below only needs to set it
            // when no time is left.
            this.chargeText.setText(R.string.charge_activity_charge);
            // Zero time left passes both this check and the one above, so the texts set here win.
            // A negative value skips the block above, so for a non-free account vipTimeLeft keeps
            // whatever text it had before.
            if (AccountManager.getInstance().getVipTimeLeft() <= 0) {
                if (AccountManager.getInstance().isFreeVip()) {
                    this.vipTimeLeft.setText(R.string.free_vip_time_left);
                    this.vipType.setText(R.string.free_vip);
                    this.chargeText.setText(R.string.app_upgrade);
                } else {
                    this.vipType.setText(R.string.my_fragment_not_vip);
                    this.chargeText.setText(R.string.app_get);
                }
                this.vipTypeImg.setImageResource(R.drawable.free_vip_icon);
            }
        }

        /**
         * Registers only when no receiver is held, so repeated calls without onPause do not add
         * more receivers. It is registered on the activity, unlike statusReceiver. If registering
         * throws, the field stays set, and onPause will then try to unregister it and log the
         * failure.
         */
        public final void registerVipReceiver() {
            if (this.vipReceiver == null) {
                this.vipReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if (Strings.decode("", "").equals(action)) {
                            MainFragment.this.updateVipView();
                        }
                    }
                };
                IntentFilter filter = new IntentFilter();
                filter.addAction(Strings.decode("", ""));
                try {
                    getActivity().registerReceiver(this.vipReceiver, filter);
                } catch (Throwable e) {
                    AppLog.error(e);
                }
            }
        }

        public final void handleClick(View view) {
            // StringUtils.isDoubleClick decides when a tap counts as a repeat; such taps do
            // nothing.
            if (StringUtils.isDoubleClick()) {
                return;
            }
            switch (view.getId()) {
                case R.id.main_fragment_charge:
                    startActivity(new Intent(getActivity(), DrarobexChargeActivity.class));
                    getActivity().overridePendingTransition(R.anim.loop_push_left_in, R.anim.loop_push_left_out);
                    return;
                case R.id.main_fragment_charge_close:
                    // Persisting this flag makes the first check in updateActiveViews hide the
                    // first-charge banner on this and every later call.
                    SettingsStore.getInstance().putBoolean(Strings.decode("", ""), true);
                    updateActiveViews();
                    return;
                default:
                    return;
                case R.id.main_fragment_edit_group:
                    // The labels describe the next action: entering edit mode shows save, leaving
                    // it shows edit. notifyDataSetChanged rebinds every row in the new mode.
                    FavoriteRecyleAdapter adapter = (FavoriteRecyleAdapter) this.favoritesList.getAdapter();
                    boolean isEdit = adapter.getEditMode();
                    if (!isEdit) {
                        this.editText.setText(R.string.app_save);
                        this.editIcon.setImageResource(R.drawable.edit_save_icon);
                    } else {
                        this.editText.setText(R.string.main_fragment_edit);
                        this.editIcon.setImageResource(R.drawable.main_fragment_edit_icon);
                    }
                    adapter.setEditMode(!isEdit);
                    adapter.notifyDataSetChanged();
                    return;
                case R.id.main_fragment_first_charge_go_button:
                    startActivity(new Intent(getActivity(), DrarobexChargeActivity.class));
                    return;
                case R.id.main_fragment_get_vip_now:
                    AccountManager.getInstance().refreshAccountInfo();
                    return;
                case R.id.main_fragment_invite:
                    startActivity(new Intent(getActivity(), DrarobexInviteFriendActivity.class));
                    return;
                case R.id.main_fragment_lottery:
                    startActivity(new Intent(getActivity(), DrarobexLotteryActivity.class));
                    return;
                case R.id.main_fragment_node:
                    // The result comes back to onActivityResult as request code 101.
                    startActivityForResult(new Intent(getActivity(), DrarobexChangeModelActivity.class), 101);
                    return;
                case R.id.main_fragment_start_button:
                    AppHelper.startVpnFlow(getActivity());
                    return;
            }
        }

        /**
         * The -1 stored under the notice title makes onCreateView take its last < 0 branch and
         * return before building the dialog for this title.
         */
        public static void neverRemind(HelpDialog dialog, View v) {
            SettingsStore.getInstance().putLong(AccountManager.getInstance().getNotice().title, -1L);
            dialog.dismiss();
        }

        /**
         * Reads the notice URL when clicked, resolves it through AppHelper.resolveUrl, opens it,
         * then dismisses the dialog.
         */
        public final void openJoinUrl(HelpDialog dialog, View v) {
            StringUtils.openUrlSimple(getActivity(), AppHelper.resolveUrl(AccountManager.getInstance().getNotice().url));
            dialog.dismiss();
        }

        public final void openActiveUrl(View v) {
            StringUtils.openUrlSimple(getActivity(), AppHelper.resolveUrl(AccountManager.getInstance().getActiveInfo().url));
        }

        /**
         * Last guide step: switches back to the main tab only when the VPN is not running, and
         * removes the overlay from the content view in both cases.
         */
        public static void onGuideFinish(MainActivity activity, ViewGroup group, View view, View v) {
            if (!AppHelper.isVpnRunning()) {
                activity.selectMainTab();
            }
            group.removeView(view);
        }

        /**
         * Static bridge called by statusReceiver with animation set to true.
         */
        public static void refreshConnectState(MainFragment fragment, boolean animation) {
            fragment.updateConnectState(animation);
        }

        /**
         * Both branches set the button background, the label, its background and the status text.
         * Connected moves startText 30 dp to the right and disconnected moves it back to 0, either
         * over 400 ms or at once when animation is false.
         */
        public final void updateConnectState(boolean animation) {
            if (AppHelper.isVpnRunning()) {
                this.startButtonLayout.setBackgroundResource(R.drawable.main_fragment_network_top_backgroud_connect);
                this.startText.setText(R.string.app_connected);
                this.startText.setBackgroundResource(R.drawable.main_fragment_network_check_connect);
                this.connectStatsText.setText(R.string.main_fragment_network_connect);
                if (animation) {
                    this.startText.animate().translationX(StringUtils.dp(30)).setDuration(400).start();
                    return;
                } else {
                    this.startText.setTranslationX(StringUtils.dp(30));
                    return;
                }
            }
            this.startButtonLayout.setBackgroundResource(R.drawable.main_fragment_network_top_backgroud_not_connect);
            this.startText.setText(R.string.app_not_connected);
            this.connectStatsText.setText(R.string.main_fragment_network_not_connect);
            this.startText.setBackgroundResource(R.drawable.main_fragment_network_check_not_connect);
            if (animation) {
                this.startText.animate().translationX(0.0f).setDuration(400).start();
            } else {
                this.startText.setTranslationX(0.0f);
            }
        }

        /**
         * Guide step one to two. VpnService.prepare returns an Intent when the user must still
         * grant VPN permission, and null when it is already granted. For null the service starts
         * at once; otherwise onActivityResult starts it after approval under request code 102.
         */
        public final void onGuideStart(View view, View v) {
            view.findViewById(R.id.guide_1_group).setVisibility(View.GONE);
            view.findViewById(R.id.guide_2_group).setVisibility(View.VISIBLE);
            Intent intent = VpnService.prepare(getActivity());
            if (intent != null) {
                startActivityForResult(intent, 102);
            } else {
                getActivity().startService(new Intent(getActivity(), LchaService.class).setAction(Strings.decode("", "")));
            }
        }

        /**
         * Guide step two to three: switches to the circle tab, shows step three and wires its
         * finish button to onGuideFinish. Any Throwable, including a failed cast to MainActivity,
         * is swallowed, which leaves the overlay on whatever step was reached.
         */
        public final void onGuideNext(final View view, final ViewGroup group, View v) {
            try {
                final MainActivity activity = (MainActivity) getActivity();
                activity.selectCircleTab();
                view.findViewById(R.id.guide_2_group).setVisibility(View.GONE);
                view.findViewById(R.id.guide_3_group).setVisibility(View.VISIBLE);
                view.findViewById(R.id.circle_guide_go).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View clicked) {
                        MainFragment.onGuideFinish(activity, group, view, clicked);
                    }
                });
            } catch (Throwable e) {
            }
        }

        /**
         * Horizontal list whose adapter gets the favorites from PushManager; handleClick's edit
         * toggle depends on this adapter type.
         */
        public final void initFavoritesList() {
            LinearLayoutManager manager = new LinearLayoutManager(getContext());
            manager.setOrientation(LinearLayoutManager.HORIZONTAL);
            this.favoritesList.setLayoutManager(manager);
            this.favoritesList.setAdapter(new FavoriteRecyleAdapter(getActivity(), PushManager.getInstance().getFavorites()));
        }

        /**
         * The first-run flag is read with default true and cleared at once, so the guide is not
         * shown again even if the user leaves mid-way, as long as SettingsStore keeps the value.
         * The overlay goes into the activity's android.R.id.content group, so it covers the whole
         * activity, not just this fragment. Returns the flag so onCreateView can skip the notice.
         */
        public final boolean showGuideIfNeeded() {
            boolean firstRun = SettingsStore.getInstance().getBoolean(Strings.decode("", ""), true);
            if (firstRun) {
                SettingsStore.getInstance().putBoolean(Strings.decode("", ""), false);
                final View view = LayoutInflater.from(AppHelper.getApplication()).inflate(R.layout.circle_guide_layout, null);
                final ViewGroup group = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
                group.addView(view);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View clicked) {
                        MainFragment.ignoreClick(clicked);
                    }
                });
                view.findViewById(R.id.guide_1_start_group).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View clicked) {
                        MainFragment.this.onGuideStart(view, clicked);
                    }
                });
                view.findViewById(R.id.circle_guide_group).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View clicked) {
                        MainFragment.this.onGuideNext(view, group, clicked);
                    }
                });
                return firstRun;
            }
            return firstRun;
        }
    }
