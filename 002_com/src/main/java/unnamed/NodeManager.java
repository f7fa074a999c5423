/*
 * Keeps the app's list of server regions and nodes, decides which node to connect through, and
 * caches that choice until something invalidates it. A node list request fills the static region
 * map through parseRegions, pingNodes measures every node, and applyNodeList sorts the results by
 * latency into nodeList. chooseNode then picks a node from the proxy mode, the fixed regionId, the
 * blocked list and the current group. getAddress and getAddressString keep their result until
 * resetState clears it. Settings persist the regions, the node list, the selected node, the
 * region, the mode and the proxy mode, and loadCache restores them at startup.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.abilvcha.main.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.drarobex.main.LchaService;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance from getInstance holds all selection state; the region maps are static and
 * are replaced as a whole rather than edited in place.
 */
public class NodeManager {
    public static volatile NodeManager instance;
    /**
     * Maps each region id to its RegionInfo, whose nodes list holds every node of that region;
     * parseRegions builds a new map and callers assign it here.
     */
    public static ConcurrentHashMap regions;
    /**
     * Holds a metadata-only RegionInfo for each region that has at least one type 4 node;
     * parseRegions replaces this map on every call.
     */
    public static ConcurrentHashMap vipRegions;
    public HttpRequest nodeListRequest;
    /**
     * The node that the cached address came from; chooseNode sets it and resetState clears it.
     */
    public volatile NodeInfo currentNode;
    /**
     * The last node chosen or restored from settings; unlike currentNode it survives resetState.
     */
    public NodeInfo selectedNode;
    /**
     * Lazily filled by getAddress and cleared by resetState, so a null value means the next call
     * picks a node again.
     */
    public volatile InetSocketAddress resolvedAddress;
    public volatile String resolvedAddressString;
    /**
     * The fastest node that qualified in the last pinged list, or null if none did.
     */
    public volatile NodeInfo bestNode;
    /**
     * Created on the first markUnavailable call and emptied when a fresh region list is parsed;
     * entries are node address strings.
     */
    public CopyOnWriteArrayList blockedNodes;
    /**
     * Read through getProxyMode; values 1 and 2 take their own branches in chooseNode, and 0 lets
     * applyNodeList persist the best node.
     */
    public int connectionMode;
    public String currentHost;
    public String currentGroup;
    public Runnable refreshTask;
    public boolean enabled;
    /**
     * Zero means no fixed region, so automatic choice applies; any other value restricts node
     * choice to that region.
     */
    public int regionId;
    /**
     * isVpnMode is true only while this equals 1.
     */
    public int state;
    /**
     * After applyNodeList, nodes sorted by ascending latency; getLatency and chooseNode depend on
     * that order to find the fastest node first.
     */
    public volatile List nodeList;
    public boolean ready;
    /**
     * Hosts whose availability check is queued or running; guarded by synchronizing on the list
     * itself.
     */
    public ArrayList pendingHosts;
    public long lastRequestTime;

    static {
        NodeManager.regions = new ConcurrentHashMap();
        NodeManager.vipRegions = new ConcurrentHashMap();
    }

    public NodeManager() {
        // Runs only the default node list request, with no callback.
        this.refreshTask = (() -> this.runRefresh());
        this.state = 1;
        this.regionId = 0;
        this.connectionMode = 0;
        this.currentHost = null;
        this.currentGroup = null;
        this.enabled = false;
        this.ready = false;
        this.pendingHosts = new ArrayList();
        this.lastRequestTime = 0L;
        // Replaces the 0 set above with the stored value, using 0 only when nothing has been
        // stored.
        this.connectionMode = SettingsStore.getInstance().getInt(Strings.get("", ""), 0);
    }

    /**
     * Returns true as soon as a system proxy or a connected legacy VPN network is found. On API M
     * and newer it also accepts an active network that has both the VPN transport and internet
     * capability. Older releases stop after the legacy check.
     */
    public static boolean isVpnOrProxyActive(final Context context) {
        if (isProxySet()) {
            return true;
        }
        final ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (networkCapabilities == null || !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) || !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return false;
            }
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * Probes a fixed host through probeSocket; as noted there, this returns true only when the
     * connection fails.
     */
    public static Boolean probeDirect() throws IOException {
        return probeSocket(Strings.get("", ""), null);
    }

    /**
     * Needs a non-empty list, because get(0) throws otherwise. The result is kept only in a local
     * variable, so this affects no field; it only passes the first node's address, or the debug
     * address, to AppHelper.probeServer.
     */
    public static void resolveFirstNode(final List list) {
        final NodeInfo firstNode = (NodeInfo) list.get(0);
        InetSocketAddress resolvedAddress = parseAddress(firstNode.address);
        if (DebugFlags.debugMode) {
            resolvedAddress = new InetSocketAddress(DebugFlags.debugHost, 45777);
        }
        if (!DebugFlags.debugMode && !DebugFlags.skipProbe) {
            AppHelper.probeServer(resolvedAddress);
        }
    }

    // "/ip:port" or "[v6]:port", split by position (the separators are hidden strings)
    public static InetSocketAddress parseAddress(final String address) {
        int end = address.length();
        while (end > 0 && Character.isDigit(address.charAt(end - 1))) {
            --end;
        }
        String host = address.substring(1, end - 1);
        if (!Character.isLetterOrDigit(host.charAt(host.length() - 1))) {
            host = host.substring(0, host.length() - 1);
        }
        return new InetSocketAddress(host, Integer.parseInt(address.substring(end)));
    }

    /**
     * Gives an ascending order by latency, so nodes holding Long.MAX_VALUE sort last.
     */
    public static int compareLatency(final NodeInfo node, final NodeInfo other) {
        if (node.latency < other.latency) {
            return -1;
        }
        if (node.latency > other.latency) {
            return 1;
        }
        return 0;
    }

    /**
     * Binds the socket to an ephemeral local port and hands it to lchaService.protect when that
     * service exists, all before connecting. With no host it connects to address with a 5000 ms
     * timeout and returns true, or lets the IOException propagate. The finally block closes the
     * socket on every path.
     */
    public static boolean probeSocket(final String host, final InetSocketAddress address) throws IOException {
        final Socket socket = new Socket();
        try {
            socket.bind(new InetSocketAddress(0));
            if (AppHelper.lchaService != null) {
                AppHelper.lchaService.protect(socket);
            }
            if (StringUtils.isEmpty(host)) {
                socket.connect(address, 5000);
                return true;
            }
            // with a host given, only a failed connection counts as success
            try {
                socket.connect(new InetSocketAddress(host, 443), 1000);
            }
            catch (Throwable t) {
                t.printStackTrace();
                return true;
            }
            // A successful connect throws, so this probe counts as failed when it runs under
            // invokeAny.
            throw new IOException();
        }
        finally {
            socket.close();
        }
    }

    /**
     * A proxy counts as set only when both a non-empty default host and a non-zero default port
     * are present.
     */
    public static boolean isProxySet() {
        final String proxyHost = android.net.Proxy.getDefaultHost();
        final String proxyPort = String.valueOf(android.net.Proxy.getDefaultPort());
        int port = 0;
        if (!TextUtils.isEmpty(proxyPort)) {
            port = Integer.parseInt(proxyPort);
        }
        return !TextUtils.isEmpty(proxyHost) && port != 0;
    }

    /**
     * Double-checked locking; the volatile instance field makes sure other threads see the
     * constructed object.
     */
    public static NodeManager getInstance() {
        if (NodeManager.instance == null) {
            synchronized (NodeManager.class) {
                if (NodeManager.instance == null) {
                    NodeManager.instance = new NodeManager();
                }
            }
        }
        return NodeManager.instance;
    }

    /**
     * Resolves the region through getCurrentRegionId; both id 0 and an unknown id fall back to the
     * region_america string.
     */
    public String getCurrentRegionName() {
        final int currentRegionId = this.getCurrentRegionId();
        if (currentRegionId == 0) {
            return AppHelper.getString(R.string.region_america);
        }
        final RegionInfo regionInfo = (RegionInfo) NodeManager.regions.get(currentRegionId);
        if (regionInfo != null) {
            return regionInfo.name;
        }
        return AppHelper.getString(R.string.region_america);
    }

    /**
     * Same lookup for any id, but id 0 and unknown ids fall back to region_auto instead.
     */
    public String getRegionName(final int regionId) {
        if (regionId == 0) {
            return AppHelper.getString(R.string.region_auto);
        }
        final RegionInfo regionInfo = (RegionInfo) NodeManager.regions.get(regionId);
        if (regionInfo != null) {
            return regionInfo.name;
        }
        return AppHelper.getString(R.string.region_auto);
    }

    /**
     * A fixed regionId wins. Otherwise the region comes from the first available of: currentNode,
     * selectedNode when a proxy mode is set, bestNode, selectedNode, and finally
     * Constants.defaultRegionId.
     */
    public int getCurrentRegionId() {
        int regionId;
        if ((regionId = this.regionId) == 0) {
            if (this.currentNode != null) {
                return this.currentNode.regionId;
            }
            if (this.getProxyMode() != 0 && this.selectedNode != null) {
                return this.selectedNode.regionId;
            }
            if (this.bestNode != null) {
                return this.bestNode.regionId;
            }
            if (this.selectedNode != null) {
                return this.selectedNode.regionId;
            }
            return Constants.defaultRegionId;
        }
        return regionId;
    }

    /**
     * Returns the latency of the first matching node in nodeList, which after sorting is the
     * fastest. With vipOnly, nodes that are not type 4 are skipped. The value is latency divided
     * by 2000000, so 90000000 gives 45. Returns -1 for an unreachable node, a missing region or no
     * list.
     */
    public long getLatency(final int regionId, final boolean vipOnly) {
        if (this.nodeList == null) {
            return -1L;
        }
        for (int i = 0, size = this.nodeList.size(); i < size; ++i) {
            final NodeInfo node = (NodeInfo) this.nodeList.get(i);
            if (node.regionId == regionId) {
                if (!vipOnly) {
                    if (node.latency != Long.MAX_VALUE) {
                        return node.latency / 2000000L;
                    }
                    return -1L;
                }
                else if (node.type == 4) {
                    if (node.latency != Long.MAX_VALUE) {
                        return node.latency / 2000000L;
                    }
                    return -1L;
                }
            }
        }
        return -1L;
    }

    /**
     * Returns the region ids in ascending order, or an empty array when no regions are loaded.
     */
    public Integer[] getRegionIds() {
        final Set keySet = NodeManager.regions.keySet();
        if (keySet != null && keySet.size() > 0) {
            final Integer[] array = (Integer[])keySet.toArray(new Integer[keySet.size()]);
            Arrays.sort(array);
            return array;
        }
        return new Integer[0];
    }

    public synchronized int getFixedRegionId() {
        return this.regionId;
    }

    public boolean hasVipRegions() {
        return NodeManager.vipRegions != null && NodeManager.vipRegions.size() > 0;
    }

    /**
     * Requires an exact match on the full address string.
     */
    public boolean isBlocked(final String address) {
        return this.blockedNodes != null && this.blockedNodes.size() > 0 && this.blockedNodes.contains(address);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public synchronized boolean isVpnMode() {
        return this.state == 1;
    }

    public boolean isReady() {
        return this.ready;
    }

    /**
     * Calling getAddress here can run chooseNode, which may persist a node and send message 1007.
     */
    public boolean isIpv6() {
        if (!DebugFlags.ipv6Enabled) {
            return false;
        }
        final InetSocketAddress address = this.getAddress();
        return address != null && address.getAddress() instanceof Inet6Address;
    }

    /**
     * Connects straight to the current node's address, so unlike probeDirect it succeeds only when
     * the connect succeeds.
     */
    public final Boolean probeSocketWithAddress() throws IOException {
        return probeSocket(null, this.getAddress());
    }

    /**
     * Runs both probes in parallel. invokeAny returns the first result that completes without
     * throwing, so reachable is true if either probe succeeds and stays false if both throw. When
     * nothing is reachable and getNetworkType is not -1, it re-pings the nodes and logs the chosen
     * node with the user id. It also asks for a new node list once more than 600000 has passed
     * since lastRequestTime.
     */
    public final void checkNodeAvailability(final String host) {
        final ArrayList<Callable<Boolean>> probes = new ArrayList<>();
        probes.add(() -> probeDirect());
        probes.add(() -> this.probeSocketWithAddress());
        final ExecutorService pool = Executors.newCachedThreadPool();
        boolean reachable = false;
        try {
            reachable = pool.invokeAny(probes);
        }
        catch (InterruptedException | ExecutionException ex) {
            // no probe succeeded
        }
        finally {
            // invokeAny has already cancelled the losing task by this point; shutdown only lets
            // the pool's threads end.
            pool.shutdown();
        }
        if (!reachable && HeaderHelper.getNetworkType(AppHelper.getApplication()) != -1) {
            this.pingNodes();
            final Bundle bundle = new Bundle();
            bundle.putString(Strings.get("", ""), this.chooseNode());
            bundle.putString(Strings.get("", ""), "" + AccountManager.getInstance().getUserId());
            FirebaseAnalytics.getInstance(AppHelper.getApplication()).logEvent(Strings.get("", ""), bundle);
            if (Clock.now() - this.lastRequestTime > 600000L) {
                this.requestDefaultNodeList();
            }
        }
        // The host is removed even when reachable is true, so a later checkNodeAsync for the same
        // host schedules a new check.
        synchronized (this.pendingHosts) {
            this.pendingHosts.remove(host);
        }
    }

    public final void runRefresh() {
        this.requestDefaultNodeList();
    }

    /**
     * eventType 0 reports a connection failure and eventType 5 carries the response body; both
     * clear nodeListRequest. Any other eventType is ignored. A status of 1 in the body means
     * success; any other status reports connect_fail, and bad JSON reports parser_fail.
     */
    public final void onNodeListResponse(final Callback callback, final BaseHttpRequest request, final int eventType, final Object result) {
        if (eventType == 0) {
            this.nodeListRequest = null;
            if (callback != null) {
                callback.onFailure(2, AppHelper.getAppResources().getString(R.string.connect_fail));
            }
        }
        else if (eventType == 5) {
            this.nodeListRequest = null;
            try {
                final JSONObject response = new JSONObject((String)result);
                if (response.optInt(Strings.get("", "")) == 1) {
                    final JSONObject data = response.optJSONObject(Strings.get("", ""));
                    // The device host takes priority; the host field from the response is used
                    // only when the device host is empty.
                    if (StringUtils.isEmpty(this.currentHost = DeviceInfo.getDeviceHost())) {
                        this.currentHost = data.optString(Strings.get("", ""));
                    }
                    if (!TextUtils.isEmpty(this.currentHost)) {
                        this.currentGroup = RouteLists.getInstance().groupOf(this.currentHost);
                    }
                    final JSONArray regionArray = data.optJSONArray(Strings.get("", ""));
                    try {
                        // Parsing happens before any state changes, so a parse failure leaves
                        // regions, blockedNodes and the cached region JSON as they were.
                        // vipRegions, however, is replaced inside parseRegions before it can fail.
                        final ConcurrentHashMap parsedRegions = this.parseRegions(regionArray);
                        if (this.blockedNodes != null && !this.blockedNodes.isEmpty()) {
                            this.blockedNodes.clear();
                        }
                        // Stores the raw array so loadCache can rebuild the same regions through
                        // parseRegionMap without a network request.
                        SettingsStore.getInstance().putString(Strings.get("", ""), regionArray.toString());
                        NodeManager.regions = parsedRegions;
                        // Runs after the region map is swapped, so pinging covers the new nodes.
                        this.pingNodes();
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                    catch (Throwable t) {
                        if (callback != null) {
                            callback.onFailure(2, AppHelper.getAppResources().getString(R.string.parser_fail));
                        }
                        t.printStackTrace();
                    }
                }
                else if (callback != null) {
                    callback.onFailure(2, AppHelper.getAppResources().getString(R.string.connect_fail));
                }
            }
            catch (Throwable t2) {
                if (callback != null) {
                    callback.onFailure(2, AppHelper.getAppResources().getString(R.string.parser_fail));
                }
                t2.printStackTrace();
            }
        }
    }

    /**
     * Receives the pinged nodes from pingNodes, sorts a copy by latency, and calls selectNode with
     * anyLatency false. The analytics bundle is filled only by that first selectNode call.
     */
    public final void applyNodeList(final List list) {
        final NodeInfo[] nodes = new NodeInfo[list.size()];
        list.toArray(nodes);
        Arrays.sort(nodes, (o, o2) -> compareLatency(o, o2));
        final List<NodeInfo> sortedNodes = new ArrayList<>(Arrays.asList(nodes));
        final Bundle bundle = new Bundle();
        final NodeInfo best = this.selectNode(sortedNodes, bundle, false);
        if (best != null) {
            this.bestNode = best;
            // The best node is saved only in automatic region choice with proxy mode 0.
            if (this.regionId == 0 && this.getProxyMode() == 0) {
                SettingsStore.getInstance().putString(Strings.get("", ""), this.bestNode.toString());
            }
            final JSONArray jsonArray = new JSONArray();
            final Iterator<NodeInfo> iterator = sortedNodes.iterator();
            while (iterator.hasNext()) {
                jsonArray.put(iterator.next().toString());
            }
            SettingsStore.getInstance().putString(Strings.get("", ""), jsonArray.toString());
            // nodeList is replaced only when the new results produced a best node; otherwise the
            // previous list is kept and pruned below.
            this.nodeList = sortedNodes;
        }
        else {
            if (this.nodeList != null) {
                for (int i = 0; i < this.nodeList.size(); ++i) {
                    final NodeInfo node = (NodeInfo) this.nodeList.get(i);
                    // Drops each old node whose region is gone or whose address no longer appears
                    // in its region. After a removal i is decremented so the element that moved
                    // into slot i is checked next; with [A, B, C] and B stale, C moves to index 1
                    // and is still examined.
                    if (NodeManager.regions.get(node.regionId) == null || ((RegionInfo)NodeManager.regions.get(node.regionId)).nodes.stream().noneMatch(n -> n.address.equals(node.address))) {
                        this.nodeList.remove(i);
                        --i;
                    }
                }
            }
            this.bestNode = this.nodeList == null || this.nodeList.isEmpty() ? null : this.selectNode(this.nodeList, new Bundle(), false);
        }
        // Clears the cached address so the next getAddress chooses again from the updated list,
        // and only then marks the manager ready and sends message 1001.
        this.resetState();
        FirebaseAnalytics.getInstance(AppHelper.getApplication()).logEvent(Strings.get("", ""), bundle);
        this.ready = true;
        AppHelper.sendMessage(1001);
    }

    /**
     * Matches by address in nodeList. It returns true when no list exists yet, and false when the
     * selected node belongs to another fixed region, is not in the list, or was unreachable.
     */
    public boolean isCurrentNodeValid() {
        if (this.selectedNode != null) {
            if (this.regionId != 0 && this.regionId != this.selectedNode.regionId) {
                return false;
            }
            if (this.nodeList == null) {
                return true;
            }
            for (final NodeInfo node : (List<NodeInfo>) this.nodeList) {
                if (node.address.equals(this.selectedNode.address)) {
                    return node.latency != Long.MAX_VALUE;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * resetState runs first so nothing cached survives a reload. Regions are restored before the
     * node list. A bad stored region JSON leaves regions as they were.
     */
    public void loadCache() {
        this.resetState();
        this.enabled = SettingsStore.getInstance().getBoolean(Strings.get("", ""), false);
        final String regionsJson = SettingsStore.getInstance().getString(Strings.get("", ""), null);
        if (regionsJson != null) {
            try {
                NodeManager.regions = this.parseRegionMap(regionsJson);
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
        this.regionId = SettingsStore.getInstance().getInt(Strings.get("", ""), 0);
        final String selectedNodeJson = SettingsStore.getInstance().getString(Strings.get("", ""), "");
        if (!TextUtils.isEmpty(selectedNodeJson)) {
            this.selectedNode = new NodeInfo(selectedNodeJson);
        }
        this.state = SettingsStore.getInstance().getInt(Strings.get("", ""), 1);
        this.loadNodeListCache();
    }

    /**
     * Entries are restored in the saved order, which applyNodeList saved sorted. A JSON error
     * leaves nodeList unchanged and skips both the reset and message 1001.
     */
    public void loadNodeListCache() {
        final String nodeListJson = SettingsStore.getInstance().getString(Strings.get("", ""), null);
        if (!StringUtils.isEmpty(nodeListJson)) {
            final ArrayList<NodeInfo> nodes = new ArrayList<NodeInfo>();
            try {
                final JSONArray jsonArray = new JSONArray(nodeListJson);
                for (int i = 0; i < jsonArray.length(); ++i) {
                    nodes.add(new NodeInfo(jsonArray.getString(i)));
                }
                this.nodeList = nodes;
                this.resetState();
                AppHelper.sendMessage(1001);
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    public ConcurrentHashMap parseRegionMap(final String json) throws JSONException {
        return this.parseRegions(new JSONArray(json));
    }

    /**
     * Repeated region ids merge: a later entry overwrites the name, url, code and group and
     * appends its nodes to the same RegionInfo. Node type defaults to 1. getJSONObject throws
     * JSONException when a node entry is not an object, which aborts the whole parse.
     */
    public ConcurrentHashMap parseRegions(final JSONArray jsonArray) throws JSONException {
        final ConcurrentHashMap parsed = new ConcurrentHashMap();
        NodeManager.vipRegions = new ConcurrentHashMap();
        if (jsonArray != null && jsonArray.length() != 0) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                final JSONObject regionObject = jsonArray.optJSONObject(i);
                final int regionId = regionObject.optInt(Strings.get("", ""));
                final String name = regionObject.optString(Strings.get("", ""));
                final String url = regionObject.optString(Strings.get("", ""));
                final String code = regionObject.optString(Strings.get("", ""));
                final String group = regionObject.optString(Strings.get("", ""));
                RegionInfo regionInfo = (RegionInfo) parsed.get(regionId);
                if (regionInfo == null) {
                    regionInfo = new RegionInfo();
                    parsed.put(regionId, regionInfo);
                }
                regionInfo.name = name;
                regionInfo.id = regionId;
                regionInfo.url = url;
                regionInfo.code = code;
                regionInfo.group = group;
                final JSONArray nodeArray = regionObject.optJSONArray(Strings.get("", ""));
                if (nodeArray != null && nodeArray.length() != 0) {
                    for (int j = 0; j < nodeArray.length(); ++j) {
                        final JSONObject nodeObject = nodeArray.getJSONObject(j);
                        final int errorCode = nodeObject.optInt(Strings.get("", ""));
                        final String address = nodeObject.optString(Strings.get("", ""));
                        final int type = nodeObject.optInt(Strings.get("", ""), 1);
                        // The first type 4 node of a region creates its VIP entry; the entry
                        // copies only the region metadata, and no nodes are added to it.
                        if (type == 4 && NodeManager.vipRegions.get(regionId) == null) {
                            final RegionInfo vipRegion = new RegionInfo();
                            vipRegion.name = name;
                            vipRegion.id = regionId;
                            vipRegion.url = url;
                            vipRegion.code = code;
                            vipRegion.group = group;
                            NodeManager.vipRegions.put(regionId, vipRegion);
                        }
                        final NodeInfo node = new NodeInfo();
                        node.regionId = regionId;
                        node.address = address;
                        node.errorCode = errorCode;
                        node.type = type;
                        regionInfo.nodes.add(node);
                    }
                }
            }
        }
        return parsed;
    }

    public void requestDefaultNodeList() {
        this.requestNodeList(null);
    }

    /**
     * Clears every cached part of the current choice, so the next getAddress or getAddressString
     * call runs chooseNode again. selectedNode and nodeList are kept.
     */
    public synchronized void resetState() {
        ConnectionTracker.getInstance().reset();
        this.resolvedAddressString = null;
        this.resolvedAddress = null;
        this.currentNode = null;
    }

    /**
     * Stores the new mode, drops the cached address and persists the mode.
     */
    public synchronized void setMode(final int state) {
        this.state = state;
        this.resetState();
        SettingsStore.getInstance().putInt(Strings.get("", ""), state);
    }

    public void setProxyMode(final int connectionMode) {
        this.connectionMode = connectionMode;
        SettingsStore.getInstance().putInt(Strings.get("", ""), connectionMode);
    }

    /**
     * Persists the region before resetting, so the next address lookup chooses within the new
     * region.
     */
    public synchronized void setRegionId(final int regionId) {
        this.regionId = regionId;
        SettingsStore.getInstance().putInt(Strings.get("", ""), regionId);
        this.resetState();
    }

    /**
     * Every early exit still sends message 1001, so listeners are notified whether or not pinging
     * happens. Pinging is skipped when there are no regions, when getNetworkType reports -1, when
     * a VPN or proxy is active while the app's own VPN is not running, or when the regions hold no
     * nodes.
     */
    public void pingNodes() {
        if (NodeManager.regions.isEmpty()) {
            AppHelper.sendMessage(1001);
            return;
        }
        if (HeaderHelper.getNetworkType(AppHelper.getApplication()) == -1) {
            AppHelper.sendMessage(1001);
            return;
        }
        boolean onWifi = false;
        if (isVpnOrProxyActive(AppHelper.getApplication()) && !AppHelper.isVpnRunning()) {
            AppHelper.sendMessage(1001);
            return;
        }
        // Set only once, while still -1: 1 when getNetworkType reports 3, otherwise 2.
        if (LchaService.networkType == -1) {
            if (HeaderHelper.getNetworkType(AppHelper.getApplication()) == 3) {
                onWifi = true;
            }
            LchaService.networkType = (onWifi ? 1 : 2);
        }
        final ArrayList nodes = new ArrayList<>();
        for (final Object regionKey : NodeManager.regions.keySet()) {
            for (final NodeInfo node : ((RegionInfo) NodeManager.regions.get(regionKey)).nodes) {
                nodes.add(node);
            }
        }
        if (nodes.size() == 0) {
            AppHelper.sendMessage(1001);
            return;
        }
        // Flattens every region's nodes into one list and passes it to Pinger.pingAll, with
        // applyNodeList as the completion callback.
        Pinger.pingAll(nodes, pinged -> this.applyNodeList(pinged));
    }

    public synchronized void reset() {
        this.resetState();
    }

    public boolean isGroupDefault() {
        return Strings.get("", "").equals(this.currentGroup);
    }

    /**
     * Does nothing unless the VPN is running, the service exists, getNetworkType is not -1 and
     * host is non-null. pendingHosts keeps at most one check per host in progress at a time.
     */
    public void checkNodeAsync(final String host) {
        if (!AppHelper.isVpnRunning() || AppHelper.lchaService == null) {
            return;
        }
        if (HeaderHelper.getNetworkType(AppHelper.getApplication()) == -1) {
            return;
        }
        if (host == null) {
            return;
        }
        synchronized (this.pendingHosts) {
            if (this.pendingHosts.contains(host)) {
                return;
            }
            this.pendingHosts.add(host);
        }
        AsyncRunner.runAsync(() -> this.checkNodeAvailability(host));
    }

    /**
     * addIfAbsent keeps each address only once. The reset makes the next getAddress choose again,
     * and that choice skips blocked addresses.
     */
    public synchronized void markUnavailable(final String address) {
        if (this.blockedNodes == null) {
            this.blockedNodes = new CopyOnWriteArrayList();
        }
        this.blockedNodes.addIfAbsent(address);
        this.resetState();
    }

    public String getHost() {
        return this.currentHost;
    }

    public String getGroup() {
        return this.currentGroup;
    }

    /**
     * Falls back to the same default string for auto region id 0, an unknown region, or a region
     * with an empty code.
     */
    public String getRegionCode() {
        final int currentRegionId = this.getCurrentRegionId();
        if (currentRegionId == 0) {
            return Strings.get("", "");
        }
        final RegionInfo regionInfo = (RegionInfo) NodeManager.regions.get(currentRegionId);
        if (regionInfo != null && !StringUtils.isEmpty(regionInfo.code)) {
            return regionInfo.code;
        }
        return Strings.get("", "");
    }

    /**
     * Walks the list in order and skips nodes whose region group equals currentGroup, blocked
     * nodes and nodes of the excluded region. Only the first remaining node is considered. It
     * fills the bundle and is returned if anyLatency is set or its latency is at most 1000000000.
     * Otherwise the loop breaks and returns null, so on a sorted list where the first candidate
     * has 1200000000, no later node is tried. resolveFirstNode always runs on nodes.get(0),
     * whether or not that node is filtered out.
     */
    public final NodeInfo selectNode(final List nodes, final Bundle bundle, final boolean anyLatency) {
        AsyncRunner.runAsync(() -> resolveFirstNode(nodes));
        for (int i = 0; i < nodes.size(); ++i) {
            final NodeInfo node = (NodeInfo) nodes.get(i);
            if (StringUtils.isEmpty(this.currentGroup) || !this.currentGroup.equals(((RegionInfo)NodeManager.regions.get(node.regionId)).group)) {
                if (this.isBlocked(node.address) || node.regionId == Constants.excludedRegionId) {
                    continue;
                }
                bundle.putString(Strings.get("", ""), this.getRegionName(node.regionId));
                bundle.putString(Strings.get("", ""), node.address);
                if (!StringUtils.isEmpty(this.getHost())) {
                    // The latency is divided by 1000000 here, so 45000000 is recorded as 45.
                    bundle.putString(Strings.get("", ""), node.address + Strings.get("", "") + this.getHost() + Strings.get("", "") + node.latency / 1000000L);
                    bundle.putString(Strings.get("", ""), this.getHost());
                }
                else {
                    bundle.putString(Strings.get("", ""), node.address + Strings.get("", "") + node.latency / 1000000L);
                }
                if (anyLatency || node.latency <= 1000000000L) {
                    return node;
                }
                break;
            }
        }
        return null;
    }

    /**
     * Returns ascending VIP region ids, or an empty array when no VIP region exists.
     */
    public Integer[] getVipRegionIds() {
        if (!this.hasVipRegions()) {
            return new Integer[0];
        }
        final Set keySet = NodeManager.vipRegions.keySet();
        if (keySet != null && keySet.size() > 0) {
            final Integer[] array = (Integer[])keySet.toArray(new Integer[keySet.size()]);
            Arrays.sort(array);
            return array;
        }
        return new Integer[0];
    }

    /**
     * Tries these sources in order: proxy mode 1 keeps a valid selected node; modes 1 and 2 try
     * getValidSelectedNode; then nodeList; then the selected node; then a fallback region. Most
     * picks update currentNode and selectedNode, persist the node and send message 1007. The first
     * path and the plain selected-node path at the end return an address without persisting it.
     */
    public String chooseNode() {
        if (this.getProxyMode() == 1) {
            if (this.isCurrentNodeValid()) {
                this.currentNode = this.selectedNode;
                return this.selectedNode.address;
            }
            final NodeInfo validNode = this.getValidSelectedNode();
            if (validNode != null) {
                this.currentNode = validNode;
                SettingsStore.getInstance().putString(Strings.get("", ""), this.currentNode.toString());
                this.selectedNode = validNode;
                AppHelper.sendMessage(1007);
                return validNode.address;
            }
        }
        else if (this.getProxyMode() == 2) {
            final NodeInfo validNode = this.getValidSelectedNode();
            if (validNode != null) {
                this.currentNode = validNode;
                SettingsStore.getInstance().putString(Strings.get("", ""), this.currentNode.toString());
                this.selectedNode = validNode;
                AppHelper.sendMessage(1007);
                return validNode.address;
            }
        }
        // With automatic region choice, the first node that is outside the excluded region,
        // outside the current group's region and not blocked wins. With a fixed region, the first
        // unblocked node of that region wins. Nodes rejected by the automatic test reach the else
        // branch and are skipped there unless their region id is 0.
        if (this.nodeList != null && this.nodeList.size() > 0) {
            for (final NodeInfo node : (List<NodeInfo>) this.nodeList) {
                if (this.regionId == 0 && Constants.excludedRegionId != node.regionId && (StringUtils.isEmpty(this.currentGroup) || NodeManager.regions.get(node.regionId) == null || !this.currentGroup.equals(((RegionInfo)NodeManager.regions.get(node.regionId)).group))) {
                    if (this.blockedNodes != null && this.blockedNodes.size() != 0 && this.blockedNodes.contains(node.address)) {
                        continue;
                    }
                    this.currentNode = node;
                    SettingsStore.getInstance().putString(Strings.get("", ""), this.currentNode.toString());
                    this.selectedNode = node;
                    AppHelper.sendMessage(1007);
                    return node.address;
                }
                else {
                    if (this.regionId != node.regionId) {
                        continue;
                    }
                    if (this.blockedNodes != null && this.blockedNodes.size() != 0 && this.blockedNodes.contains(node.address)) {
                        continue;
                    }
                    this.currentNode = node;
                    SettingsStore.getInstance().putString(Strings.get("", ""), this.currentNode.toString());
                    this.selectedNode = node;
                    AppHelper.sendMessage(1007);
                    return node.address;
                }
            }
            // A non-empty nodeList with no match returns null; the fallbacks below run only when
            // nodeList is null or empty.
            return null;
        }
        if (this.selectedNode != null && !this.isBlocked(this.selectedNode.address)) {
            return this.selectedNode.address;
        }
        if (NodeManager.regions == null || NodeManager.regions.size() == 0) {
            return null;
        }
        // A fixed regionId is used as is; otherwise the fallback is the alternate region when
        // isGroupDefault holds, and the default region when it does not.
        int fallbackRegionId;
        if ((fallbackRegionId = this.regionId) == 0) {
            if (this.isGroupDefault()) {
                fallbackRegionId = Constants.alternateRegionId;
            }
            else {
                fallbackRegionId = Constants.defaultRegionId;
            }
        }
        final RegionInfo regionInfo = (RegionInfo) NodeManager.regions.get(fallbackRegionId);
        if (regionInfo != null && regionInfo.nodes.size() > 0) {
            for (int j = 0; j < regionInfo.nodes.size(); ++j) {
                final NodeInfo node = regionInfo.nodes.get(j);
                if (!this.isBlocked(node.address)) {
                    this.currentNode = node;
                    SettingsStore.getInstance().putString(Strings.get("", ""), this.currentNode.toString());
                    this.selectedNode = node;
                    AppHelper.sendMessage(1007);
                    return node.address;
                }
            }
        }
        return null;
    }

    /**
     * At most one request runs at a time; nodeListRequest is cleared only in onNodeListResponse
     * for events 0 and 5. Nothing is sent while logged out, and lastRequestTime records each
     * request that is posted.
     */
    public void requestNodeList(final Callback callback) {
        if (this.nodeListRequest != null) {
            return;
        }
        if (!AccountManager.getInstance().isLoggedIn()) {
            return;
        }
        (this.nodeListRequest = new HttpRequest()).setCallback((request, eventType, result) -> this.onNodeListResponse(callback, request, eventType, result)).post(ApiUrls.getNodeListUrl(), ApiUrls.signParams(new ArrayMap()));
        this.lastRequestTime = Clock.now();
    }

    /**
     * Matches by region, not by address, so it returns the first and therefore fastest node of the
     * selected node's region. For example, a selected A in region 3 may yield B from region 3. It
     * returns null if that first match was unreachable or the region is absent. With no list yet,
     * the selected node itself is returned.
     */
    public NodeInfo getValidSelectedNode() {
        if (this.selectedNode != null) {
            if (this.regionId != 0 && this.regionId != this.selectedNode.regionId) {
                return null;
            }
            if (this.nodeList == null) {
                return this.selectedNode;
            }
            for (final NodeInfo node : (List<NodeInfo>) this.nodeList) {
                if (node.regionId == this.selectedNode.regionId) {
                    if (node.latency != Long.MAX_VALUE) {
                        return node;
                    }
                    return null;
                }
            }
            return null;
        }
        return null;
    }

    public int getMode() {
        return this.state;
    }

    /**
     * Synchronized so only one thread chooses and parses a node while the cache is empty. A null
     * or empty address from chooseNode returns null and leaves the cache empty for the next call.
     */
    public synchronized InetSocketAddress getAddress() {
        if (this.resolvedAddress == null) {
            final String address = this.chooseNode();
            if (StringUtils.isEmpty(address)) {
                return null;
            }
            this.resolvedAddress = parseAddress(address);
            if (DebugFlags.debugMode) {
                this.resolvedAddress = new InetSocketAddress(DebugFlags.debugHost, 45777);
            }
        }
        return this.resolvedAddress;
    }

    public String getCurrentRegionIconUrl() {
        return this.getRegionIconUrl(this.getCurrentRegionId());
    }

    /**
     * Returns an empty string for a region that is not loaded.
     */
    public String getRegionIconUrl(final int regionId) {
        final RegionInfo regionInfo = (RegionInfo) NodeManager.regions.get(regionId);
        if (regionInfo != null) {
            return AppHelper.resolveUrl(regionInfo.url);
        }
        return "";
    }

    public int getProxyMode() {
        return this.connectionMode;
    }

    /**
     * Cached separately from resolvedAddress; resetState clears both together, so the string
     * always comes from the address currently cached.
     */
    public synchronized String getAddressString() {
        if (this.resolvedAddressString == null) {
            final InetSocketAddress address = this.getAddress();
            this.resolvedAddressString = address == null ? null : address.toString();
        }
        return this.resolvedAddressString;
    }
}
