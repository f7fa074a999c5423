/*
 * Tests node choice and connection: the Home tab connect button, the mode and region screen with
 * its ping test, the line preference setting, the per-app screen, and NodeManager's list rules.
 * NodeManager is a singleton with static region maps; freshNodes replaces them before each test.
 * node() fills them with regions and nodes whose addresses point at loopback, so pings stay on
 * this machine. session() sets up a guest or a VIP account, which decides whether connect and the
 * mode screen show the VIP prompt. tap() clears the click time and idles after the click, so taps
 * in quick succession within one test all take effect.
 */
package com.drarobex.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;
import com.drarobex.main.LchaService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.AccountManager;
import unnamed.AppHelper;
import unnamed.HelpDialog;
import unnamed.NodeManager;
import unnamed.PrefsManager;
import unnamed.RegionInfo;
import unnamed.NodeInfo;
import unnamed.StringCipher;
import unnamed.StringUtils;

/** Connect from the Home tab, mode and region, line preference, per-app mode, and the node rules. */
@RunWith(RobolectricTestRunner.class)
public class NodesTest {

    @Before
    public void freshNodes() {
        NodeManager.instance = null;
        // New maps are assigned, so nodes added by earlier tests are not seen.
        NodeManager.regions = new ConcurrentHashMap();
        NodeManager.vipRegions = new ConcurrentHashMap();
        // Every test starts with the VPN marked as not running.
        AppHelper.setVpnRunning(false);
    }

    private static void idle() {
        // Half a second of looper time runs delayed posts such as dialog shows and list refreshes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void tap(View view) {
        // Cleared before every tap, so an earlier tap's time cannot affect whether this one is
        // handled.
        StringUtils.lastClickTime = 0;
        view.performClick();
        idle();
    }

    /**
     * Taps the entry on from, checks the started intent's target, then builds that screen from the
     * intent and idles.
     */
    private static <T extends Activity> T open(Class<T> screen, Activity from, View entry) {
        tap(entry);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * A VIP session has a key, a token valid for one hour from now and account type 2. A guest has
     * an empty key, zero duration and type 1. Both have verification and push off, so only the VIP
     * choice differs between them.
     */
    private static void session(boolean vip) {
        AccountManager account = AccountManager.getInstance();
        account.setToken("token");
        account.setEncryptionKey(vip ? "key" : "");
        account.setLoginTime(System.currentTimeMillis());
        account.setTokenDuration(vip ? 3600_000L : 0L);
        account.setAccountType(vip ? 2 : 1);
        account.setVerified(false);
        account.setPushEnabled(false);
    }

    private static NodeInfo node(int region, String address) {
        // Regions are created on first use and shared, so several nodes with one id go into the
        // same RegionInfo. Its name is "Region " plus the id, for example "Region 2".
        RegionInfo regionInfo = (RegionInfo) NodeManager.regions.computeIfAbsent(region, k -> new RegionInfo());
        regionInfo.id = region;
        regionInfo.name = "Region " + region;
        NodeInfo entry = new NodeInfo();
        entry.regionId = region;
        // Tests use the "/host:port" form for IPv4 and "[host]:port" for IPv6; parseAddress reads
        // both.
        entry.address = address;
        regionInfo.nodes.add(entry);
        return entry;
    }

    private static HelpDialog latestDialog() {
        // The cast means a dialog of another type fails the test, and the dialog must also be
        // showing.
        HelpDialog dialog = (HelpDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static View homeButton(MainActivity main, int id) {
        return main.mainFragment.getView().findViewById(id);
    }

    @Test
    public void guestWithoutVipTappingConnectGetsTheVipPrompt() {
        MainActivity main = MainScreenTest.startFromLauncher();
        session(false);
        node(1, "/127.0.0.1:9");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();

        tap(homeButton(main, R.id.main_fragment_start_button));

        latestDialog();
        // No service was started, because the VIP prompt stopped the connect.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void validSessionConnectPreparesVpnThenStartsLchaService() {
        MainActivity main = MainScreenTest.startFromLauncher();
        session(true);
        node(1, "/127.0.0.1:9");
        // the cached list still holds a node of a region the server list dropped, and a home group is known
        NodeManager.getInstance().nodeList = new ArrayList<>(Arrays.asList(node(4, "/127.0.0.1:9")));
        NodeManager.regions.remove(4);
        NodeManager.getInstance().currentGroup = "home";
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        // A non-null prepare result makes the screen ask for VPN consent first, with request code
        // 102.
        ShadowVpnService.setPrepareResult(new Intent("prepare"));

        tap(homeButton(main, R.id.main_fragment_start_button));
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(102, asked.requestCode);
        // Nothing starts before consent is given.
        assertNull(shadowOf(app).getNextStartedService());

        // Granting consent through the activity result starts LchaService.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LchaService.class.getName(), start.getComponent().getClassName());
        // the start action is a hidden string equal to the stop action, so the service reads it as a stop
        Robolectric.buildService(LchaService.class, start).create().startCommand(0, 1);
        assertFalse(AppHelper.isVpnRunning());
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void modeScreenGatesModesListsRegionsAndPings() throws Exception {
        MainActivity main = MainScreenTest.startFromLauncher();
        NodeManager nodes = NodeManager.getInstance();
        // The listening socket gives region 1 a reachable port. Region 2 gets the port of a closed
        // socket, so nothing answers there.
        ServerSocket live = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        ServerSocket gone = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        gone.close();
        node(1, "/127.0.0.1:" + live.getLocalPort());
        node(2, "/127.0.0.1:" + gone.getLocalPort());

        session(false);
        DrarobexChangeModelActivity guest = open(DrarobexChangeModelActivity.class, main, homeButton(main, R.id.main_fragment_node));
        // A guest tapping safe mode gets the VIP prompt, and the mode stays 1.
        tap(guest.findViewById(R.id.change_model_safe_mode));
        HelpDialog vip = latestDialog();
        assertEquals(guest.getString(R.string.invite_code_tip), vip.titleView.getText().toString());
        assertEquals(guest.getString(R.string.update_vip), vip.positiveButton.getText().toString());
        assertEquals(1, nodes.getMode());
        // Cancel closes the prompt without starting anything.
        tap(vip.cancelButton);
        assertFalse(vip.isShowing());
        assertNull(shadowOf(guest).getNextStartedActivity());
        // For a guest, picking row 1 shows the prompt and leaves the fixed region at 0. The
        // prompt's positive button opens the charge screen.
        tap(guest.recycleView2.findViewHolderForAdapterPosition(1).itemView);
        vip = latestDialog();
        assertEquals(guest.getString(R.string.invite_code_tip), vip.titleView.getText().toString());
        assertEquals(0, nodes.getFixedRegionId());
        tap(vip.positiveButton);
        assertFalse(vip.isShowing());
        assertEquals(DrarobexChargeActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

        session(true);
        DrarobexChangeModelActivity modes = open(DrarobexChangeModelActivity.class, main, homeButton(main, R.id.main_fragment_node));
        // The help dialog opened from the title bar must close before the mode rows are tapped.
        tap(modes.findViewById(R.id.title_bar_right_group));
        HelpDialog help = latestDialog();
        tap(help.positiveButton);
        assertFalse(help.isShowing());
        tap(modes.findViewById(R.id.change_model_safe_mode));
        assertEquals(2, nodes.getMode());
        // App mode (3) also shows the entry to the per-app screen.
        tap(modes.findViewById(R.id.change_model_app_mode));
        assertEquals(3, nodes.getMode());
        assertEquals(View.VISIBLE, modes.appModelDownView.getVisibility());
        tap(modes.findViewById(R.id.change_model_speed_mode));
        assertEquals(1, nodes.getMode());

        RecyclerView list = modes.recycleView2;
        // Three rows: an auto row at 0, then regions 1 and 2.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Region 2", rowText(list, 2, R.id.change_model_item_title));
        String invalid = modes.getString(R.string.node_invalid);
        // Before any ping, the rows show the invalid text.
        assertEquals(invalid, rowText(list, 1, R.id.change_model_ping_result));

        // Pings run off the main thread. The loop sleeps and idles up to 100 times, at least five
        // seconds in all, until the list exists and row 1 shows a result.
        tap(modes.findViewById(R.id.test_ping_group));
        for (int i = 0; i < 100 && (nodes.nodeList == null || list.findViewHolderForAdapterPosition(1) == null
                || invalid.equals(rowText(list, 1, R.id.change_model_ping_result))); i++) {
            Thread.sleep(50);
            idle();
        }
        // Only the live socket answers, so region 1 holds the best node and region 2 stays
        // invalid.
        assertEquals(1, nodes.bestNode.regionId);
        assertNotEquals(invalid, rowText(list, 1, R.id.change_model_ping_result));
        assertEquals(invalid, rowText(list, 2, R.id.change_model_ping_result));

        // Tapping row 2 fixes the region to 2.
        tap(list.findViewHolderForAdapterPosition(2).itemView);
        assertEquals(2, nodes.getFixedRegionId());

        // with VIP regions the VIP list has no auto row, so its first row is a region
        NodeManager.vipRegions.put(1, NodeManager.regions.get(1));
        DrarobexChangeModelActivity vipModes = open(DrarobexChangeModelActivity.class, main, homeButton(main, R.id.main_fragment_node));
        tap(vipModes.recycleView2.findViewHolderForAdapterPosition(0).itemView);
        assertEquals(1, nodes.getFixedRegionId());
        // Closed at the end so the port is released.
        live.close();
    }

    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void linePreferenceIsSavedAndReadBack() {
        MainActivity main = MainScreenTest.startFromLauncher();
        main.findViewById(R.id.my_button_group).performClick();
        DrarobexSettingActivity settings = open(DrarobexSettingActivity.class, main, main.myFragment.getView().findViewById(R.id.my_fragment_setting));
        NodePreferenceSettingActivity line = open(NodePreferenceSettingActivity.class, settings, settings.findViewById(R.id.setting_line));
        // Option 1 is marked by default.
        assertEquals(View.VISIBLE, line.findViewById(R.id.line_selected_1).getVisibility());

        // Picking the last region marks option 3 and hides option 1's mark.
        tap(line.findViewById(R.id.last_region));
        assertEquals(View.VISIBLE, line.findViewById(R.id.line_selected_3).getVisibility());
        assertEquals(View.GONE, line.findViewById(R.id.line_selected_1).getVisibility());

        // A new NodeManager reads the saved choice back as proxy mode 2, and a new screen shows
        // the matching hint.
        NodeManager.instance = null;
        assertEquals(2, NodeManager.getInstance().getProxyMode());
        NodePreferenceSettingActivity again = Robolectric.buildActivity(NodePreferenceSettingActivity.class).setup().get();
        assertEquals(line.getString(R.string.last_connect_region_hit), again.lineHitText.getText().toString());
    }

    @Test
    public void perAppScreenListsAppsAndSavesTheChoice() {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "org.example.browser";
        app.activityInfo.name = "org.example.browser.Main";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = "org.example.browser";
        app.nonLocalizedLabel = "Browser";
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers a launcher activity, so the package manager's launcher query returns this app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, app);

        MainActivity main = MainScreenTest.startFromLauncher();
        session(true);
        DrarobexChangeModelActivity modes = open(DrarobexChangeModelActivity.class, main, homeButton(main, R.id.main_fragment_node));
        tap(modes.findViewById(R.id.change_model_app_mode));
        DrarobexAppModeActivity apps = open(DrarobexAppModeActivity.class, modes, modes.appModelDownView);

        ListView list = apps.findViewById(R.id.app_mode_list);
        int row = 0;
        // Rows are matched by the string form of each item; the label Browser must be present, or
        // the loop runs past the end.
        while (!"Browser".equals(String.valueOf(list.getAdapter().getItem(row)))) {
            row++;
        }
        shadowOf(list).performItemClick(row);
        // The chosen package name is saved in PrefsManager.
        assertEquals("org.example.browser", PrefsManager.getInstance().getString(StringCipher.decipher("", ""), ""));
    }

    @Test
    public void pingKeepsNodesOfKnownRegionsAndSkipsUnavailableOnes() {
        NodeManager nodes = NodeManager.getInstance();
        NodeInfo v4Node = node(1, "/127.0.0.1:1001");
        NodeInfo v6Node = node(2, "[::1]:1002");
        v4Node.latency = 2_000_000_000L;
        // no node fast enough and no list from an earlier round
        nodes.applyNodeList(Arrays.asList(v4Node));
        assertNull(nodes.bestNode);
        // With lower latencies the node with the smaller value, v4Node at 1_000_000, becomes best.
        v4Node.latency = 1_000_000L;
        v6Node.latency = 2_000_000L;
        nodes.applyNodeList(Arrays.asList(v4Node, v6Node));
        assertEquals(v4Node, nodes.bestNode);
        // parseAddress removes the brackets of the IPv6 form and splits the host from the port.
        assertEquals(new InetSocketAddress("::1", 1002), NodeManager.parseAddress(v6Node.address));

        NodeManager.regions.remove(2);
        // With region 2 removed and v4Node marked unavailable, the list keeps v4Node because its
        // region is known, but no node is picked as best.
        nodes.markUnavailable(v4Node.address);
        nodes.applyNodeList(new ArrayList<>(Arrays.asList(v4Node)));
        assertNull(nodes.bestNode);
        assertEquals(Arrays.asList(v4Node), nodes.nodeList);
        // isBlocked matches the same address string that was passed to markUnavailable.
        assertTrue(nodes.isBlocked("/127.0.0.1:1001"));
    }
}
