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

public class NodeManager {
    public static volatile NodeManager instance;
    public static ConcurrentHashMap regions;
    public static ConcurrentHashMap type4Regions;
    public HttpRequest nodeListRequest;
    public volatile NodeInfo currentNode;
    public NodeInfo selectedNode;
    public volatile InetSocketAddress resolvedAddress;
    public volatile String resolvedAddressString;
    public volatile NodeInfo bestNode;
    public CopyOnWriteArrayList blockedNodes;
    public int connectionMode;
    public String currentHost;
    public String currentGroup;
    public Runnable refreshTask;
    public boolean enabled;
    public int regionId;
    public int state;
    public volatile List nodeList;
    public boolean ready;
    public ArrayList pendingHosts;
    public long lastRequestTime;

    static {
        NodeManager.regions = new ConcurrentHashMap();
        NodeManager.type4Regions = new ConcurrentHashMap();
    }

    public NodeManager() {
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
        this.connectionMode = SettingsStore.getInstance().getInt(Strings.get("", ""), 0);
    }

    public static boolean isNetworkAvailable(final Context context) {
        if (isDebugOverride()) {
            return true;
        }
        final ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(17);
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= 23) {
            final NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (networkCapabilities == null || !networkCapabilities.hasTransport(4) || !networkCapabilities.hasCapability(12)) {
                return false;
            }
        }
        else {
            return false;
        }
        return true;
    }

    public static Boolean probeDirect() throws IOException {
        return probeSocket(Strings.get("", ""), null);
    }

    public static void resolveFirstNode(final List list) {
        final NodeInfo resultInfo = (NodeInfo) list.get(0);
        InetSocketAddress resolvedAddress = parseAddress(resultInfo.address);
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

    public static int compareLatency(final NodeInfo resultInfo, final NodeInfo resultInfo2) {
        if (resultInfo.latency < resultInfo2.latency) {
            return -1;
        }
        if (resultInfo.latency > resultInfo2.latency) {
            return 1;
        }
        return 0;
    }

    public static boolean probeSocket(final String s, final InetSocketAddress inetSocketAddress) throws IOException {
        final Socket socket = new Socket();
        try {
            socket.bind(new InetSocketAddress(0));
            if (AppHelper.lchaService != null) {
                AppHelper.lchaService.protect(socket);
            }
            if (StringUtils.isEmpty(s)) {
                socket.connect(inetSocketAddress, 5000);
                return true;
            }
            // with a host given, only a failed connection counts as success
            try {
                socket.connect(new InetSocketAddress(s, 443), 1000);
            }
            catch (Throwable t) {
                t.printStackTrace();
                return true;
            }
            throw new IOException();
        }
        finally {
            socket.close();
        }
    }

    public static boolean isDebugOverride() {
        final String property = android.net.Proxy.getDefaultHost();
        final String property2 = String.valueOf(android.net.Proxy.getDefaultPort());
        int n = 0;
        if (!TextUtils.isEmpty(property2)) {
            n = Integer.parseInt(property2);
        }
        return !TextUtils.isEmpty(property) && n != 0;
    }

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

    public String getCurrentRegionName() {
        final int currentRegionId = this.getCurrentRegionId();
        if (currentRegionId == 0) {
            return AppHelper.getString2(R.string.region_america);
        }
        final RegionInfo regionInfo = (RegionInfo) NodeManager.regions.get(currentRegionId);
        if (regionInfo != null) {
            return regionInfo.name;
        }
        return AppHelper.getString2(R.string.region_america);
    }

    public String getRegionName(final int n) {
        if (n == 0) {
            return AppHelper.getString2(R.string.region_auto);
        }
        final RegionInfo regionInfo = (RegionInfo) NodeManager.regions.get(n);
        if (regionInfo != null) {
            return regionInfo.name;
        }
        return AppHelper.getString2(R.string.region_auto);
    }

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

    public long getLatency(final int n, final boolean b) {
        if (this.nodeList == null) {
            return -1L;
        }
        for (int i = 0, size = this.nodeList.size(); i < size; ++i) {
            final NodeInfo resultInfo = (NodeInfo) this.nodeList.get(i);
            if (resultInfo.regionId == n) {
                if (!b) {
                    if (resultInfo.latency != Long.MAX_VALUE) {
                        return resultInfo.latency / 2000000L;
                    }
                    return -1L;
                }
                else if (resultInfo.type == 4) {
                    if (resultInfo.latency != Long.MAX_VALUE) {
                        return resultInfo.latency / 2000000L;
                    }
                    return -1L;
                }
            }
        }
        return -1L;
    }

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
        return NodeManager.type4Regions != null && NodeManager.type4Regions.size() > 0;
    }

    public boolean isBlocked(final String s) {
        return this.blockedNodes != null && this.blockedNodes.size() > 0 && this.blockedNodes.contains(s);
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

    public boolean isIpv6() {
        if (!DebugFlags.ipv6Enabled) {
            return false;
        }
        final InetSocketAddress address = this.getAddress();
        return address != null && address.getAddress() instanceof Inet6Address;
    }

    public final Boolean probeSocketWithAddress() throws IOException {
        return probeSocket(null, this.getAddress());
    }

    public final void checkNodeAvailability(final String s) {
        final ArrayList<Callable<Boolean>> collection = new ArrayList<>();
        collection.add(() -> probeDirect());
        collection.add(() -> this.probeSocketWithAddress());
        final ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
        boolean b = false;
        try {
            b = cachedThreadPool.invokeAny(collection);
        }
        catch (InterruptedException | ExecutionException ex) {
            // no probe succeeded
        }
        finally {
            cachedThreadPool.shutdown();
        }
        if (!b && HeaderHelper.getNetworkType(AppHelper.getApplication()) != -1) {
            this.pingNodes();
            final Bundle bundle = new Bundle();
            bundle.putString(Strings.get("", ""), this.chooseNode());
            bundle.putString(Strings.get("", ""), "" + AccountManager.getInstance().getPoints());
            FirebaseAnalytics.getInstance(AppHelper.getApplication()).logEvent(Strings.get("", ""), bundle);
            if (Clock.now() - this.lastRequestTime > 600000L) {
                this.requestDefaultNodeList();
            }
        }
        synchronized (this.pendingHosts) {
            this.pendingHosts.remove(s);
        }
    }

    public final void runRefresh() {
        this.requestDefaultNodeList();
    }

    public final void onNodeListResponse(final Callback callback, final BaseHttpRequest baseHttpRequest, final int n, final Object o) {
        if (n == 0) {
            this.nodeListRequest = null;
            if (callback != null) {
                callback.onFailure(2, AppHelper.getAppResources().getString(R.string.connect_fail));
            }
        }
        else if (n == 5) {
            this.nodeListRequest = null;
            try {
                final JSONObject jsonObject = new JSONObject((String)o);
                if (jsonObject.optInt(Strings.get("", "")) == 1) {
                    final JSONObject optJSONObject = jsonObject.optJSONObject(Strings.get("", ""));
                    if (StringUtils.isEmpty(this.currentHost = DeviceInfo.getDeviceHost())) {
                        this.currentHost = optJSONObject.optString(Strings.get("", ""));
                    }
                    if (!TextUtils.isEmpty((CharSequence)this.currentHost)) {
                        this.currentGroup = RouteLists.getInstance().groupOf(this.currentHost);
                    }
                    final JSONArray optJSONArray = optJSONObject.optJSONArray(Strings.get("", ""));
                    try {
                        final ConcurrentHashMap parseRegions = this.parseRegions(optJSONArray);
                        if (this.blockedNodes != null && !this.blockedNodes.isEmpty()) {
                            this.blockedNodes.clear();
                        }
                        SettingsStore.getInstance().putString(Strings.get("", ""), optJSONArray.toString());
                        NodeManager.regions = parseRegions;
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

    public final void applyNodeList(final List list) {
        final NodeInfo[] resultInfo = new NodeInfo[list.size()];
        list.toArray(resultInfo);
        Arrays.sort(resultInfo, (o, o2) -> compareLatency(o, o2));
        final List<NodeInfo> list2 = new ArrayList<>(Arrays.asList(resultInfo));
        final Bundle bundle = new Bundle();
        final NodeInfo selectNode = this.selectNode(list2, bundle, false);
        if (selectNode != null) {
            this.bestNode = selectNode;
            if (this.regionId == 0 && this.getProxyMode() == 0) {
                SettingsStore.getInstance().putString(Strings.get("", ""), this.bestNode.toString());
            }
            final JSONArray jsonArray = new JSONArray();
            final Iterator<NodeInfo> iterator = list2.iterator();
            while (iterator.hasNext()) {
                jsonArray.put((Object)iterator.next().toString());
            }
            SettingsStore.getInstance().putString(Strings.get("", ""), jsonArray.toString());
            this.nodeList = list2;
        }
        else {
            if (this.nodeList != null) {
                for (int i = 0; i < this.nodeList.size(); ++i) {
                    final NodeInfo resultInfo2 = (NodeInfo) this.nodeList.get(i);
                    if (NodeManager.regions.get(resultInfo2.regionId) == null || ((RegionInfo)NodeManager.regions.get(resultInfo2.regionId)).nodes.stream().noneMatch(n -> n.address.equals(resultInfo2.address))) {
                        this.nodeList.remove(i);
                        --i;
                    }
                }
            }
            this.bestNode = this.nodeList == null || this.nodeList.isEmpty() ? null : this.selectNode(this.nodeList, new Bundle(), false);
        }
        this.resetState();
        FirebaseAnalytics.getInstance(AppHelper.getApplication()).logEvent(Strings.get("", ""), bundle);
        this.ready = true;
        AppHelper.sendMessage(1001);
    }

    public boolean isCurrentNodeValid() {
        if (this.selectedNode != null) {
            if (this.regionId != 0 && this.regionId != this.selectedNode.regionId) {
                return false;
            }
            if (this.nodeList == null) {
                return true;
            }
            for (final NodeInfo resultInfo : (List<NodeInfo>) this.nodeList) {
                if (resultInfo.address.equals(this.selectedNode.address)) {
                    return resultInfo.latency != Long.MAX_VALUE;
                }
            }
            return false;
        }
        return false;
    }

    public void loadCache() {
        this.resetState();
        this.enabled = SettingsStore.getInstance().getBoolean(Strings.get("", ""), false);
        final String string = SettingsStore.getInstance().getString(Strings.get("", ""), null);
        if (string != null) {
            try {
                NodeManager.regions = this.parseRegionMap(string);
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
        this.regionId = SettingsStore.getInstance().getInt(Strings.get("", ""), 0);
        final String string2 = SettingsStore.getInstance().getString(Strings.get("", ""), "");
        if (!TextUtils.isEmpty((CharSequence)string2)) {
            this.selectedNode = new NodeInfo(string2);
        }
        this.state = SettingsStore.getInstance().getInt(Strings.get("", ""), 1);
        this.loadNodeListCache();
    }

    public void loadNodeListCache() {
        final String string = SettingsStore.getInstance().getString(Strings.get("", ""), null);
        if (!StringUtils.isEmpty(string)) {
            final ArrayList<NodeInfo> list = new ArrayList<NodeInfo>();
            try {
                final JSONArray jsonArray = new JSONArray(string);
                for (int i = 0; i < jsonArray.length(); ++i) {
                    list.add(new NodeInfo(jsonArray.getString(i)));
                }
                this.nodeList = list;
                this.resetState();
                AppHelper.sendMessage(1001);
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    public ConcurrentHashMap parseRegionMap(final String s) throws JSONException {
        return this.parseRegions(new JSONArray(s));
    }

    public ConcurrentHashMap parseRegions(final JSONArray jsonArray) throws JSONException {
        final ConcurrentHashMap concurrentHashMap = new ConcurrentHashMap();
        NodeManager.type4Regions = new ConcurrentHashMap();
        if (jsonArray != null && jsonArray.length() != 0) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                final JSONObject optJSONObject = jsonArray.optJSONObject(i);
                final int optInt = optJSONObject.optInt(Strings.get("", ""));
                final String optString = optJSONObject.optString(Strings.get("", ""));
                final String optString2 = optJSONObject.optString(Strings.get("", ""));
                final String optString3 = optJSONObject.optString(Strings.get("", ""));
                final String optString4 = optJSONObject.optString(Strings.get("", ""));
                RegionInfo regionInfo = (RegionInfo) concurrentHashMap.get(optInt);
                if (regionInfo == null) {
                    regionInfo = new RegionInfo();
                    concurrentHashMap.put(optInt, regionInfo);
                }
                regionInfo.name = optString;
                regionInfo.id = optInt;
                regionInfo.url = optString2;
                regionInfo.code = optString3;
                regionInfo.group = optString4;
                final JSONArray optJSONArray = optJSONObject.optJSONArray(Strings.get("", ""));
                if (optJSONArray != null && optJSONArray.length() != 0) {
                    for (int j = 0; j < optJSONArray.length(); ++j) {
                        final JSONObject jsonObject = optJSONArray.getJSONObject(j);
                        final int optInt2 = jsonObject.optInt(Strings.get("", ""));
                        final String optString5 = jsonObject.optString(Strings.get("", ""));
                        final int optInt3 = jsonObject.optInt(Strings.get("", ""), 1);
                        if (optInt3 == 4 && NodeManager.type4Regions.get(optInt) == null) {
                            final RegionInfo regionInfo2 = new RegionInfo();
                            regionInfo2.name = optString;
                            regionInfo2.id = optInt;
                            regionInfo2.url = optString2;
                            regionInfo2.code = optString3;
                            regionInfo2.group = optString4;
                            NodeManager.type4Regions.put(optInt, regionInfo2);
                        }
                        final NodeInfo resultInfo = new NodeInfo();
                        resultInfo.regionId = optInt;
                        resultInfo.address = optString5;
                        resultInfo.errorCode = optInt2;
                        resultInfo.type = optInt3;
                        regionInfo.nodes.add(resultInfo);
                    }
                }
            }
        }
        return concurrentHashMap;
    }

    public void requestDefaultNodeList() {
        this.requestNodeList(null);
    }

    public synchronized void resetState() {
        ConnectionTracker.getInstance().reset();
        this.resolvedAddressString = null;
        this.resolvedAddress = null;
        this.currentNode = null;
    }

    public synchronized void setMode(final int state) {
        this.state = state;
        this.resetState();
        SettingsStore.getInstance().putInt(Strings.get("", ""), state);
    }

    public void setProxyMode(final int connectionMode) {
        this.connectionMode = connectionMode;
        SettingsStore.getInstance().putInt(Strings.get("", ""), connectionMode);
    }

    public synchronized void setRegionId(final int regionId) {
        this.regionId = regionId;
        SettingsStore.getInstance().putInt(Strings.get("", ""), regionId);
        this.resetState();
    }

    public void pingNodes() {
        if (NodeManager.regions.isEmpty()) {
            AppHelper.sendMessage(1001);
            return;
        }
        if (HeaderHelper.getNetworkType(AppHelper.getApplication()) == -1) {
            AppHelper.sendMessage(1001);
            return;
        }
        boolean b = false;
        if (isNetworkAvailable(AppHelper.getApplication()) && !AppHelper.isStopped()) {
            AppHelper.sendMessage(1001);
            return;
        }
        if (LchaService.networkType == -1) {
            if (HeaderHelper.getNetworkType(AppHelper.getApplication()) == 3) {
                b = true;
            }
            LchaService.networkType = (b ? 1 : 2);
        }
        final ArrayList list = new ArrayList<>();
        for (final Object next : NodeManager.regions.keySet()) {
            for (final NodeInfo resultInfo : (CopyOnWriteArrayList<NodeInfo>) ((RegionInfo) NodeManager.regions.get(next)).nodes) {
                list.add(resultInfo);
            }
        }
        if (list.size() == 0) {
            AppHelper.sendMessage(1001);
            return;
        }
        Pinger.pingAll(list, list2 -> this.applyNodeList(list2));
    }

    public synchronized void reset() {
        this.resetState();
    }

    public boolean isGroupDefault() {
        return Strings.get("", "").equals(this.currentGroup);
    }

    public void checkNodeAsync(final String s) {
        if (!AppHelper.isStopped() || AppHelper.lchaService == null) {
            return;
        }
        if (HeaderHelper.getNetworkType(AppHelper.getApplication()) == -1) {
            return;
        }
        if (s == null) {
            return;
        }
        synchronized (this.pendingHosts) {
            if (this.pendingHosts.contains(s)) {
                return;
            }
            this.pendingHosts.add(s);
        }
        AsyncRunner.runAsync(() -> this.checkNodeAvailability(s));
    }

    public synchronized void markUnavailable(final String node) {
        if (this.blockedNodes == null) {
            this.blockedNodes = new CopyOnWriteArrayList();
        }
        this.blockedNodes.addIfAbsent(node);
        this.resetState();
    }

    public String getHost() {
        return this.currentHost;
    }

    public String getGroup() {
        return this.currentGroup;
    }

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

    public final NodeInfo selectNode(final List list, final Bundle bundle, final boolean b) {
        AsyncRunner.runAsync(() -> resolveFirstNode(list));
        for (int i = 0; i < list.size(); ++i) {
            final NodeInfo resultInfo = (NodeInfo) list.get(i);
            if (StringUtils.isEmpty(this.currentGroup) || !this.currentGroup.equals(((RegionInfo)NodeManager.regions.get(resultInfo.regionId)).group)) {
                if (this.isBlocked(resultInfo.address) || resultInfo.regionId == Constants.excludedRegionId) {
                    continue;
                }
                bundle.putString(Strings.get("", ""), this.getRegionName(resultInfo.regionId));
                bundle.putString(Strings.get("", ""), resultInfo.address);
                if (!StringUtils.isEmpty(this.getHost())) {
                    bundle.putString(Strings.get("", ""), resultInfo.address + Strings.get("", "") + this.getHost() + Strings.get("", "") + resultInfo.latency / 1000000L);
                    bundle.putString(Strings.get("", ""), this.getHost());
                }
                else {
                    bundle.putString(Strings.get("", ""), resultInfo.address + Strings.get("", "") + resultInfo.latency / 1000000L);
                }
                if (b || resultInfo.latency <= 1000000000L) {
                    return resultInfo;
                }
                break;
            }
        }
        return null;
    }

    public Integer[] getVipRegionIds() {
        if (!this.hasVipRegions()) {
            return new Integer[0];
        }
        final Set keySet = NodeManager.type4Regions.keySet();
        if (keySet != null && keySet.size() > 0) {
            final Integer[] array = (Integer[])keySet.toArray(new Integer[keySet.size()]);
            Arrays.sort(array);
            return array;
        }
        return new Integer[0];
    }

    public String chooseNode() {
        if (this.getProxyMode() == 1) {
            if (this.isCurrentNodeValid()) {
                this.currentNode = this.selectedNode;
                return this.selectedNode.address;
            }
            final NodeInfo validSelectedNode = this.getValidSelectedNode();
            if (validSelectedNode != null) {
                this.currentNode = validSelectedNode;
                SettingsStore.getInstance().putString(Strings.get("", ""), this.currentNode.toString());
                this.selectedNode = validSelectedNode;
                AppHelper.sendMessage(1007);
                return validSelectedNode.address;
            }
        }
        else if (this.getProxyMode() == 2) {
            final NodeInfo validSelectedNode2 = this.getValidSelectedNode();
            if (validSelectedNode2 != null) {
                this.currentNode = validSelectedNode2;
                SettingsStore.getInstance().putString(Strings.get("", ""), this.currentNode.toString());
                this.selectedNode = validSelectedNode2;
                AppHelper.sendMessage(1007);
                return validSelectedNode2.address;
            }
        }
        if (this.nodeList != null && this.nodeList.size() > 0) {
            for (final NodeInfo resultInfo : (List<NodeInfo>) this.nodeList) {
                if (this.regionId == 0 && Constants.excludedRegionId != resultInfo.regionId && (StringUtils.isEmpty(this.currentGroup) || NodeManager.regions.get(resultInfo.regionId) == null || !this.currentGroup.equals(((RegionInfo)NodeManager.regions.get(resultInfo.regionId)).group))) {
                    if (this.blockedNodes != null && this.blockedNodes.size() != 0 && this.blockedNodes.contains(resultInfo.address)) {
                        continue;
                    }
                    this.currentNode = resultInfo;
                    SettingsStore.getInstance().putString(Strings.get("", ""), this.currentNode.toString());
                    this.selectedNode = resultInfo;
                    AppHelper.sendMessage(1007);
                    return resultInfo.address;
                }
                else {
                    if (this.regionId != resultInfo.regionId) {
                        continue;
                    }
                    if (this.blockedNodes != null && this.blockedNodes.size() != 0 && this.blockedNodes.contains(resultInfo.address)) {
                        continue;
                    }
                    this.currentNode = resultInfo;
                    SettingsStore.getInstance().putString(Strings.get("", ""), this.currentNode.toString());
                    this.selectedNode = resultInfo;
                    AppHelper.sendMessage(1007);
                    return resultInfo.address;
                }
            }
            return null;
        }
        if (this.selectedNode != null && !this.isBlocked(this.selectedNode.address)) {
            return this.selectedNode.address;
        }
        if (NodeManager.regions == null || NodeManager.regions.size() == 0) {
            return null;
        }
        int i;
        if ((i = this.regionId) == 0) {
            if (this.isGroupDefault()) {
                i = Constants.alternateRegionId;
            }
            else {
                i = Constants.defaultRegionId;
            }
        }
        final RegionInfo regionInfo = (RegionInfo) NodeManager.regions.get(i);
        if (regionInfo != null && regionInfo.nodes.size() > 0) {
            for (int j = 0; j < regionInfo.nodes.size(); ++j) {
                final NodeInfo resultInfo2 = (NodeInfo) regionInfo.nodes.get(j);
                if (!this.isBlocked(resultInfo2.address)) {
                    this.currentNode = resultInfo2;
                    SettingsStore.getInstance().putString(Strings.get("", ""), this.currentNode.toString());
                    this.selectedNode = resultInfo2;
                    AppHelper.sendMessage(1007);
                    return resultInfo2.address;
                }
            }
        }
        return null;
    }

    public void requestNodeList(final Callback callback) {
        if (this.nodeListRequest != null) {
            return;
        }
        if (!AccountManager.getInstance().isLoggedIn()) {
            return;
        }
        (this.nodeListRequest = new HttpRequest()).setCallback((baseHttpRequest, n, value) -> this.onNodeListResponse(callback, baseHttpRequest, n, value)).post(ApiUrls.getShareUrl(), ApiUrls.signParams(new ArrayMap()));
        this.lastRequestTime = Clock.now();
    }

    public NodeInfo getValidSelectedNode() {
        if (this.selectedNode != null) {
            if (this.regionId != 0 && this.regionId != this.selectedNode.regionId) {
                return null;
            }
            if (this.nodeList == null) {
                return this.selectedNode;
            }
            for (final NodeInfo resultInfo : (List<NodeInfo>) this.nodeList) {
                if (resultInfo.regionId == this.selectedNode.regionId) {
                    if (resultInfo.latency != Long.MAX_VALUE) {
                        return resultInfo;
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

    public synchronized InetSocketAddress getAddress() {
        if (this.resolvedAddress == null) {
            final String chooseNode = this.chooseNode();
            if (StringUtils.isEmpty(chooseNode)) {
                return null;
            }
            this.resolvedAddress = parseAddress(chooseNode);
            if (DebugFlags.debugMode) {
                this.resolvedAddress = new InetSocketAddress(DebugFlags.debugHost, 45777);
            }
        }
        return this.resolvedAddress;
    }

    public String getCurrentRegionLabel() {
        return this.getRegionLabelById(this.getCurrentRegionId());
    }

    public String getRegionLabelById(final int n) {
        final RegionInfo regionInfo = (RegionInfo) NodeManager.regions.get(n);
        if (regionInfo != null) {
            return AppHelper.resolveUrl(regionInfo.url);
        }
        return "";
    }

    public int getProxyMode() {
        return this.connectionMode;
    }

    public synchronized String getAddressString() {
        if (this.resolvedAddressString == null) {
            final InetSocketAddress address = this.getAddress();
            this.resolvedAddressString = address == null ? null : address.toString();
        }
        return this.resolvedAddressString;
    }
}
