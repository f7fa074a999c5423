/*
 * VpnService that establishes a tun interface and runs a pipeline of worker tasks on a six-thread
 * pool to move packets between that interface and the network. startVpn builds the interface
 * through configureVpnBuilder, opens two selectors, creates several queues and wires them into
 * UdpReplyTask, SocketTask, SelectorLoop, RequestDispatcher and PacketReader. PacketReader
 * classifies each outgoing packet, and its PacketWriter drains outboundQueue back into the
 * interface. stopVpn removes the foreground notification, shuts the pool down, flags every task to
 * stop, closes shared resources and unregisters the network listeners. Static fields shared with
 * the rest of the app hold the per-network DNS servers, the traffic counters shown in a
 * once-a-second notification refresh, and the current network type.
 */
package com.drarobex.main;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.abilvcha.main.R;
import com.drarobex.main.activity.MainActivity;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.Selector;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.AccountManager;
import unnamed.AppHelper;
import unnamed.AppUtils;
import unnamed.AsyncRunner;
import unnamed.BufferPool;
import unnamed.ChannelBuilder;
import unnamed.ChannelHelper;
import unnamed.RouteLists;
import unnamed.UdpReplyTask;
import unnamed.VpnLog;
import unnamed.FlowTable;
import unnamed.NodeManager;
import unnamed.PrefsManager;
import unnamed.QueueEntry;
import unnamed.RandomBytesSource;
import unnamed.Request;
import unnamed.RequestDispatcher;
import unnamed.SelectorLoop;
import unnamed.Session;
import unnamed.Settings;
import unnamed.SocketTask;
import unnamed.StringCipher;

public class LchaService extends VpnService {

    /**
     * Opens MainActivity; used as the VPN configure intent and as the notification's content
     * intent.
     */
    public PendingIntent configureIntent;

    /**
     * Non-null only while an established tun interface is held. configureVpnBuilder builds a new
     * one only when this is null, and releaseResources closes and clears it.
     */
    public ParcelFileDescriptor vpnInterface = null;

    /**
     * Addresses produced by StringCipher at class load and used by configureVpnBuilder when
     * setting addresses and DNS servers.
     */
    public static final String vpnAddress = StringCipher.decipher("", "");
    public static final String primaryDns = StringCipher.decipher("", "");
    public static final String ipv6Dns = StringCipher.decipher("", "");
    public static final String fallbackDns = StringCipher.decipher("", "");
    public static final String proxyDns = StringCipher.decipher("", "");
    public static final String ipv6ProxyDns = StringCipher.decipher("", "");
    public static final String ipv6Address = StringCipher.decipher("", "");

    /**
     * onStartCommand matches stopAction, restartAction and reloadAction; stateChangedAction is
     * broadcast locally whenever the VPN starts or stops.
     */
    public static final String connectedAction = StringCipher.decipher("", "");
    public static final String stateChangedAction = StringCipher.decipher("", "");
    public static final String reconnectAction = StringCipher.decipher("", "");
    public static final String stopAction = StringCipher.decipher("", "");
    public static final String reloadAction = StringCipher.decipher("", "");
    public static final String restartAction = StringCipher.decipher("", "");
    public static final String notificationChannelId = StringCipher.decipher("", "");

    /**
     * Resolved once at class load and left null when resolution throws UnknownHostException. It is
     * the fallback whenever a network reports no DNS servers.
     */
    public static InetAddress defaultDns;

    static {
        try {
            defaultDns = InetAddress.getByName(StringCipher.decipher("", ""));
        } catch (UnknownHostException ignored) {
        }
    }

    public ConnectivityManager.NetworkCallback wifiCallback;

    public ConnectivityManager.NetworkCallback cellularCallback;

    public PacketReader tunnelReader;

    public static NotificationManager notificationManager;

    public static NotificationCompat.Builder notificationBuilder;

    /**
     * A single id for startForeground and for every traffic refresh, so each update replaces the
     * ongoing notification instead of adding a new one.
     */
    private final static int NOTIFICATION_STATE_ID = 89234;

    /**
     * Bytes written back to the tun interface. updateTrafficNotification subtracts the amount it
     * has shown, so the value works as a counter for the current interval.
     */
    public static AtomicLong downloadBytes = new AtomicLong(0);

    /**
     * Last values shown in the notification, used to skip a refresh when nothing has changed. They
     * are reset to zero whenever the foreground notification starts.
     */
    public static long lastDownloadBytes = 0;

    public static long lastUploadBytes = 0;

    /**
     * Bytes read from the tun interface, counted by PacketReader and drained by each notification
     * refresh in the same way as downloadBytes.
     */
    public static AtomicLong uploadBytes = new AtomicLong(0);

    /**
     * wifiDns and cellularDns are filled by the network callbacks; activeDns is seeded in
     * registerNetworkCallbacks and switched by networkStateReceiver.
     */
    public static volatile InetAddress activeDns, wifiDns, cellularDns;

    public static AtomicLong trafficTotal = new AtomicLong(0L);

    /**
     * -1 until the first network callback, then 1 for Wi-Fi and 2 for cellular. applyNetworkDns
     * uses a change of this value to trigger a node ping.
     */
    public static volatile int networkType = -1;

    /**
     * Passed to both UdpReplyTask and SocketTask, and closed in releaseResources.
     */
    public Selector readSelector;

    /**
     * Reached from other threads through the synchronized getter and setter below.
     */
    public Selector writeSelector;

    public SocketTask socketTask;

    public UdpReplyTask udpReplyTask;

    public RequestDispatcher dispatcher;

    public SelectorLoop selectorLoop;

    /**
     * Shared by UdpReplyTask, SelectorLoop, RequestDispatcher and the PacketWriter that drains it
     * into the tun interface.
     */
    public BlockingQueue outboundQueue;

    public ExecutorService executorService;

    public static ConnectivityManager connectivityManager;

    /**
     * Posted in startVpn with a delay equal to the remaining token time so the VPN stops itself,
     * and removed again by stopVpn.
     */
    public final Runnable stopRunnable = LchaService.this::stopAfterDelay;

    /**
     * Stores the first DNS server of the given network in wifiDns or cellularDns, falling back to
     * defaultDns when link properties or servers are missing. It then updates networkType. For
     * example, moving from cellular (2) to Wi-Fi sets 1 and schedules pingNodes on AsyncRunner.
     * For the first network seen (type -1), the ping is scheduled only when NodeManager is not yet
     * ready.
     */
    public final void applyNetworkDns(boolean wifi, Network network) {
        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);

        if (linkProperties != null) {
            List<InetAddress> addresses = linkProperties.getDnsServers();

            if (addresses != null && !addresses.isEmpty()) {
                if (wifi) {
                    wifiDns = addresses.get(0);
                } else {
                    cellularDns = addresses.get(0);
                }
            } else {
                if (wifi) {
                    wifiDns = defaultDns;
                } else {
                    cellularDns = defaultDns;
                }
            }
        } else {
            if (wifi) {
                wifiDns = defaultDns;
            } else {
                cellularDns = defaultDns;
            }
        }

        if (networkType != (wifi ? 1 : 2)) {
            if (networkType == -1) {
                if (NodeManager.getInstance().isReady()) {
                    networkType = wifi ? 1 : 2;
                } else {
                    networkType = wifi ? 1 : 2;

                    AsyncRunner.execute(LchaService::pingNodes);
                }
            } else {
                networkType = wifi ? 1 : 2;

                AsyncRunner.execute(LchaService::pingNodes);
            }
        }
    }

    /**
     * Finds a network whose type matches the active network and returns that network's first DNS
     * server. Returns null when there is no ConnectivityManager, no active network or no listed
     * server.
     */
    public static InetAddress findSystemDns() {
        ConnectivityManager cm = AppHelper.getApplication().getSystemService(ConnectivityManager.class);

        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork != null) {
                for (Network network : cm.getAllNetworks()) {
                    NetworkInfo networkInfo = cm.getNetworkInfo(network);

                    if (networkInfo != null && networkInfo.getType() == activeNetwork.getType()) {
                        LinkProperties linkProperties = cm.getLinkProperties(network);

                        if (linkProperties != null) {
                            List<InetAddress> dns = linkProperties.getDnsServers();
                            if (dns != null && dns.size() > 0) {
                                return dns.get(0);
                            }
                        }

                    }
                }
            }
        }

        return null;
    }

    public static InetAddress getDefaultDns() {
        return findSystemDns();
    }

    /**
     * Static bridge the network callbacks use to reach applyNetworkDns on this instance.
     */
    public static void notifyNetworkDns(LchaService service, boolean wifi, Network network) {
        service.applyNetworkDns(wifi, network);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later;
        // FLAG_UPDATE_CURRENT reuses a matching intent instead of creating another.
        configureIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopVpn();

        // Once this is cleared, PacketReader's error path no longer calls stopVpn on this
        // instance.
        AppHelper.lchaService = null;

        VpnLog.info(StringCipher.decipher("", ""));
    }

    @Override
    public void onRevoke() {
        // The system calls this when the VPN permission is revoked or another VPN takes over, so
        // the pipeline is torn down here.
        super.onRevoke();

        stopVpn();
    }

    /**
     * Chooses by action. Stop tears down and returns START_NOT_STICKY so the system does not
     * recreate the service. Restart stops and starts again. Reload stops and resets NodeManager
     * without restarting. Any other action, or the null intent of a sticky restart, starts the
     * VPN.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && stopAction.equals(intent.getAction())) {
            stopVpn();

            return START_NOT_STICKY;
        }

        if (intent != null && restartAction.equals(intent.getAction())) {
            stopVpn();

            startVpn();

            return START_STICKY;
        }

        if (intent != null && reloadAction.equals(intent.getAction())) {
            stopVpn();

            NodeManager.getInstance().reset();

            return START_NOT_STICKY;
        }

        startVpn();

        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Switches activeDns on connectivity broadcasts. On a disconnect it uses cellularDns, and on a
     * Wi-Fi connect it uses wifiDns, first filling either one from the system when it is null.
     */
    public BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(StringCipher.decipher("", ""))) {
                NetworkInfo info = intent.getParcelableExtra(StringCipher.decipher("", ""));

                if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                    if (cellularDns == null) {
                        cellularDns = getDefaultDns();
                    }

                    activeDns = cellularDns;
                } else if (info.getState().equals(NetworkInfo.State.CONNECTED)
                        && info.getType() == ConnectivityManager.TYPE_WIFI) {
                    if (wifiDns == null) {
                        wifiDns = getDefaultDns();
                    }

                    activeDns = wifiDns;
                }
                // Reached when the lookups above returned null, or when a non-Wi-Fi connect left
                // activeDns unset; a fixed address is then resolved.
                if (activeDns == null) {
                    try {
                        activeDns = InetAddress.getByName(StringCipher.decipher("", ""));
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    };

    /**
     * Registration errors are caught and printed, so a failure leaves the receiver unregistered
     * without stopping startup.
     */
    public void registerNetworkReceiver(BroadcastReceiver receiver) {
        try {
            IntentFilter filter = new IntentFilter();

            filter.addAction(StringCipher.decipher("", ""));

            registerReceiver(receiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Seeds activeDns from the active network on API 23 and later, using defaultDns otherwise or
     * when no server is listed. It then registers Wi-Fi and cellular callbacks, whose onAvailable
     * feeds applyNetworkDns, and finally the broadcast receiver. The callback objects are created
     * once and reused on later starts.
     */
    public void registerNetworkCallbacks() {
        if (connectivityManager == null) {
            connectivityManager = getSystemService(ConnectivityManager.class);
        }

        LinkProperties linkProperties = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            linkProperties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
        }

        if (linkProperties != null) {
            List<InetAddress> addresses = linkProperties.getDnsServers();

            if (addresses != null && !addresses.isEmpty()) {
                activeDns = addresses.get(0);
            } else {
                activeDns = defaultDns;
            }
        } else {
            activeDns = defaultDns;
        }

        NetworkRequest wifiRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();

        if (wifiCallback == null) {
            wifiCallback = new ConnectivityManager.NetworkCallback() {

                @Override
                public void onAvailable(Network network) {
                    notifyNetworkDns(LchaService.this, true, network);
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                }
            };
        }

        connectivityManager.registerNetworkCallback(wifiRequest, wifiCallback);

        NetworkRequest cellularRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();

        if (cellularCallback == null) {
            cellularCallback = new ConnectivityManager.NetworkCallback() {

                @Override
                public void onAvailable(Network network) {
                    notifyNetworkDns(LchaService.this, false, network);
                }

            };
        }

        connectivityManager.registerNetworkCallback(cellularRequest, cellularCallback);

        registerNetworkReceiver(networkStateReceiver);
    }

    /**
     * Refreshes the notification text when either counter differs from the values last shown, then
     * subtracts the shown amounts from the counters. It reposts itself after one second through
     * scheduleTrafficTick while notificationBuilder is non-null, so stopVpn ends the loop by
     * nulling the builder.
     */
    public void updateTrafficNotification() {
        try {
            if (notificationBuilder != null) {
                long dl = downloadBytes.get(), ul = uploadBytes.get();

                if (lastDownloadBytes != dl || lastUploadBytes != ul) {
                    lastDownloadBytes = dl;
                    lastUploadBytes = ul;

                    notificationBuilder.setContentText(String.format(AppHelper.getApplication().getString(R.string.app_notify_content), formatBytes(dl), formatBytes(ul)));

                    notificationManager.notify(NOTIFICATION_STATE_ID, notificationBuilder.build());

                    // Subtracting instead of setting zero keeps bytes counted concurrently. For
                    // example, if dl was 5000 and 300 more bytes arrived before this line, 300
                    // remain for the next tick.
                    downloadBytes.addAndGet(-dl);

                    uploadBytes.addAndGet(-ul);
                }

                AppHelper.getHandler().postDelayed(this::scheduleTrafficTick, 1000);
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Picks one of three formats by size. For example, 2,097,152 bytes exceeds 1,048,576 and is
     * passed as 2.0 to the first format. Exactly 1024 bytes falls through to the plain count,
     * because both comparisons are strict.
     */
    public static String formatBytes(long bytes) {
        if (bytes > 1024 * 1024) {
            return String.format(StringCipher.decipher("", ""), bytes / 1048576.0);
        } else if (bytes > 1024) {
            return String.format(StringCipher.decipher("", ""), bytes / 1024.0);
        } else {
            return String.format(StringCipher.decipher("", ""), bytes);
        }
    }

    /**
     * Skips null entries and swallows IOException, so every later closeable is still closed.
     */
    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Tells each worker to stop by clearing its running flag, resets shared static state, and
     * closes the selectors and tun descriptor. The fields are then nulled so that
     * configureVpnBuilder builds a fresh interface on the next start. The flags only end loops
     * cooperatively; stopVpn also calls shutdownNow, which interrupts pool threads.
     */
    public final void releaseResources() {
        if (socketTask != null) {
            socketTask.running = false;
        }

        if (udpReplyTask != null) {
            udpReplyTask.running = false;
        }

        if (dispatcher != null) {
            dispatcher.running = false;
        }

        if (selectorLoop != null) {
            selectorLoop.running = false;
        }

        // The writer is created only once PacketReader.run has started on a pool thread, hence the
        // nested null check.
        if (tunnelReader != null) {
            if (tunnelReader.writer != null) {
                tunnelReader.writer.running = false;
            }
        }

        Session.closeAll();

        NodeManager.getInstance().resetState();

        BufferPool.reset();

        FlowTable.clear();

        RandomBytesSource.shutdown();

        QueueEntry.OpEntry.cancel();

        closeQuietly(readSelector, writeSelector, vpnInterface);

        vpnInterface = null;

        readSelector = null;

        writeSelector = null;
    }

    /**
     * Registers the network listeners first, then, when no interface is held, builds one. The
     * build adds a /32 IPv4 address, an optional /126 IPv6 address and route, the configured MTU,
     * routes from the bypass_private_ip_address resource, DNS servers chosen by mode, and a
     * per-app allow list in mode 3. Any exception is caught and shown as a toast on the UI thread,
     * leaving vpnInterface null for startVpn to see.
     */
    public final void configureVpnBuilder() {
        registerNetworkCallbacks();

        if (vpnInterface == null) {
            VpnService.Builder builder = new VpnService.Builder();

            try {
            builder.addAddress(vpnAddress, 32);

            if (NodeManager.getInstance().isIpv6()) {
                builder.addAddress(ipv6Address, 126);

                builder.addRoute(StringCipher.decipher("", ""), 3);
            }

            builder.setMtu(Settings.mtu);

            for (String bypassAddressItem : getResources().getStringArray(R.array.bypass_private_ip_address)) {
                // Each resource entry is split into an address and a prefix length. An entry
                // without a second part throws, and the catch below aborts the whole build.
                String[] routeParts = bypassAddressItem.split(StringCipher.decipher("", ""));

                builder.addRoute(routeParts[0], Integer.valueOf(routeParts[1]));
            }

            // Forced proxy DNS takes priority. Otherwise an enabled node gets the proxy DNS
            // servers, and in any other case the value from getRegionCode is added, plus ipv6Dns
            // when IPv6 is on.
            if (Settings.forceProxyDns) {
                builder.addDnsServer(primaryDns);
            } else if (NodeManager.getInstance().isEnabled()) {
                builder.addDnsServer(proxyDns);

                if (NodeManager.getInstance().isIpv6()) {
                    builder.addDnsServer(ipv6ProxyDns);
                }
            } else {
                builder.addDnsServer(NodeManager.getInstance().getRegionCode());

                if (NodeManager.getInstance().isIpv6()) {
                    builder.addDnsServer(ipv6Dns);
                }
            }

                // Mode 3 limits the tunnel to the saved packages plus this app.
                // addAllowedApplication throws for a package that is not installed, which aborts
                // the build through the catch.
                if (NodeManager.getInstance().getMode() == 3) {
                    String allowedApps = PrefsManager.getInstance().getString(StringCipher.decipher("", ""), "");

                    if (!AppUtils.isEmptyString(allowedApps)) {
                        for (String packageName : allowedApps.split(StringCipher.decipher("", ""))) {
                            builder.addAllowedApplication(packageName);
                        }
                    }

                    builder.addAllowedApplication(getPackageName());
                }

                // Makes reads on the tun descriptor wait for data instead of returning
                // immediately.
                builder.setBlocking(true);

                // establish returns null when the app has not been prepared as the VPN, and
                // startVpn treats that the same as a failed build.
                vpnInterface = builder.setSession(getString(R.string.app_name)).setConfigureIntent(configureIntent).establish();
            } catch (Throwable ignored) {
                AppHelper.runOnUiThread(LchaService.this::showStartFailure);
            }
        }
    }

    /**
     * Handler target used by updateTrafficNotification to schedule its next one-second run.
     */
    public final void scheduleTrafficTick() {
        updateTrafficNotification();
    }

    /**
     * First tick of the traffic refresh, posted one second after the foreground notification
     * starts.
     */
    public final void startTrafficNotify() {
        updateTrafficNotification();
    }

    /**
     * Returns at once if already running, and calls stopVpn when NodeManager has no address. The
     * running flag is set before building so PacketReader's loop condition already holds when it
     * is submitted. The flag is cleared again when no interface could be established.
     */
    public void startVpn() {
        if (AppHelper.isVpnRunning()) {
            return;
        }

        if (NodeManager.getInstance().getAddress() == null) {
            stopVpn();

            return;
        }

        AppHelper.setVpnRunning(true);

        configureVpnBuilder();

        if (vpnInterface != null) {
            AppHelper.lchaService = this;

            try {
                readSelector = Selector.open();
                writeSelector = Selector.open();

                // directUdpQueue feeds SocketTask and dispatchQueue feeds RequestDispatcher, both
                // filled by PacketReader. flowRegistrations links UdpReplyTask and SocketTask, and
                // channelEvents links RequestDispatcher and SelectorLoop.
                BlockingQueue directUdpQueue = new LinkedBlockingQueue();
                BlockingQueue dispatchQueue = new LinkedBlockingQueue();

                outboundQueue = new LinkedBlockingQueue();

                BlockingQueue flowRegistrations = new LinkedBlockingQueue();
                BlockingQueue channelEvents = new LinkedBlockingQueue();

                // Five tasks are submitted here and PacketReader submits PacketWriter as a sixth,
                // so each long-running loop gets its own thread.
                executorService = Executors.newFixedThreadPool(6);

                udpReplyTask = new UdpReplyTask(outboundQueue, flowRegistrations, readSelector);

                socketTask = new SocketTask(directUdpQueue, flowRegistrations, readSelector, LchaService.this);

                selectorLoop = new SelectorLoop(outboundQueue, channelEvents, LchaService.this);

                dispatcher = new RequestDispatcher(dispatchQueue, channelEvents, outboundQueue, LchaService.this);

                tunnelReader = new PacketReader(executorService, vpnInterface.getFileDescriptor(), directUdpQueue, dispatchQueue, outboundQueue);

                executorService.submit(udpReplyTask);

                executorService.submit(socketTask);

                executorService.submit(selectorLoop);

                executorService.submit(dispatcher);

                executorService.submit(tunnelReader);

                VpnLog.info(StringCipher.decipher("", ""));

                startForegroundNotification();

                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(stateChangedAction));

                // The remaining token time is passed to postDelayed, so it is read as
                // milliseconds.
                if (AccountManager.getInstance().getTokenRemaining() > 0) {
                    AppHelper.getHandler().postDelayed(stopRunnable, AccountManager.getInstance().getTokenRemaining());
                }
            } catch (IOException e) {
                // releaseResources clears the flags and closes whatever was created before the
                // failure.
                VpnLog.error(StringCipher.decipher("", ""), e);

                releaseResources();
            }
        } else {
            AppHelper.setVpnRunning(false);
        }
    }

    /**
     * Runs when the token time runs out: stops the VPN and asks NodeManager for the default node
     * list.
     */
    public final void stopAfterDelay() {
        stopVpn();

        NodeManager.getInstance().requestDefaultNodeList();
    }

    /**
     * Creates the notification channel on Android O and later and builds the notification once,
     * reusing it until stopVpn nulls it. It then starts foreground, passing the system-exempted
     * service type on API 33 and later. The per-second traffic refresh starts only on API 24 and
     * later, and only when notifications are enabled.
     */
    public void startForegroundNotification() {
        if (notificationManager == null) {
            notificationManager = this.getSystemService(NotificationManager.class);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelHelper.init();

            NotificationChannel channel = ChannelBuilder.create(notificationChannelId, AppHelper.getApplication().getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);

            notificationManager.createNotificationChannel(channel);
        }

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(AppHelper.getApplication(), notificationChannelId);

            notificationBuilder.setContentTitle(AppHelper.getApplication().getString(R.string.app_name))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(configureIntent)
                    .setContentTitle(AppHelper.getApplication().getString(R.string.app_notify_title))
                    .setContentText(String.format(AppHelper.getApplication().getString(R.string.app_notify_content), StringCipher.decipher("", ""), StringCipher.decipher("", "")))
                    .setAutoCancel(false)
                    .setSilent(true)
                    .setShowWhen(false)
                    .setOngoing(true);
        }

        // Zeroing the last-shown values makes the first refresh update the text whenever either
        // counter is nonzero.
        LchaService.lastDownloadBytes = 0;

        LchaService.lastUploadBytes = 0;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            startForeground(NOTIFICATION_STATE_ID, notificationBuilder.build());
        } else {
            startForeground(NOTIFICATION_STATE_ID, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (notificationManager.areNotificationsEnabled()) {
                AppHelper.getHandler().postDelayed(this::startTrafficNotify, 1000);
            }
        }
    }

    public final void showStartFailure() {
        try {
            Toast.makeText(this, getString(R.string.vpn_start_fail), Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Acts only while the running flag is set, so repeated calls such as onRevoke followed by
     * onDestroy do nothing. Nulling notificationBuilder ends the refresh loop. shutdownNow
     * interrupts the pool threads before releaseResources closes the selectors and descriptor.
     * Exceptions from unregistering the listeners are caught and printed.
     */
    public void stopVpn() {
        if (AppHelper.isVpnRunning()) {
            AppHelper.setVpnRunning(false);

            notificationBuilder = null;

            stopForeground(true);

            if (executorService != null) {
                executorService.shutdownNow();
            }

            releaseResources();

            AppHelper.getHandler().removeCallbacks(stopRunnable);

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(stateChangedAction));

            try {
                connectivityManager.unregisterNetworkCallback(wifiCallback);
                connectivityManager.unregisterNetworkCallback(cellularCallback);

                unregisterReceiver(networkStateReceiver);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Synchronized so other threads reading the write selector see assignments made through the
     * setter.
     */
    public synchronized Selector getWriteSelector() {
        return writeSelector;
    }

    public synchronized void setWriteSelector(Selector writeSelector) {
        this.writeSelector = writeSelector;
    }

    /**
     * Static target for AsyncRunner, scheduled when the network type changes.
     */
    public static void pingNodes() {
        NodeManager.getInstance().pingNodes();
    }

    /**
     * Runs on a pool thread, reading packets from the tun descriptor and counting them as upload
     * before routing each one. Non-direct UDP and TCP go to dispatchQueue, direct UDP to
     * directUdpQueue, direct TCP to dispatchQueue, and any other protocol is dropped back to the
     * pool. It also starts the PacketWriter that returns outboundQueue buffers to the descriptor.
     */
    public static class PacketReader implements Runnable {

        public final ExecutorService executor;

        public final FileDescriptor tunnelFd;

        public final BlockingQueue directUdpQueue;

        public final BlockingQueue dispatchQueue;

        public final BlockingQueue outboundQueue;

        public PacketWriter writer;

        public PacketReader(ExecutorService executor, FileDescriptor tunnelFd, BlockingQueue directUdpQueue, BlockingQueue dispatchQueue, BlockingQueue outboundQueue) {
            this.executor = executor;

            this.tunnelFd = tunnelFd;

            this.directUdpQueue = directUdpQueue;

            this.dispatchQueue = dispatchQueue;

            this.outboundQueue = outboundQueue;
        }

        @Override
        public void run() {
            VpnLog.info(StringCipher.decipher("", ""));

            // Separate input and output channels over the same descriptor let reading and writing
            // run on different threads.
            FileChannel in = new FileInputStream(tunnelFd).getChannel();
            FileChannel out = new FileOutputStream(tunnelFd).getChannel();

            executor.submit(writer = new PacketWriter(out, outboundQueue));

            // Exits once stopVpn clears the running flag; a read failure calls stopVpn, which ends
            // the loop the same way.
            while (AppHelper.isVpnRunning()) {
                try {
                    // Each packet takes a pooled buffer. Ownership passes to whichever queue
                    // receives the request, so the buffer is released here only on an empty read
                    // or an unsupported protocol.
                    ByteBuffer buffer = BufferPool.acquire();

                    int length = in.read(buffer);

                    // A result of 0 or -1 means nothing was read. The buffer goes back to the pool
                    // and the thread sleeps 10 ms instead of spinning.
                    if (length > 0) {
                        LchaService.uploadBytes.addAndGet(length);

                        ((Buffer) buffer).flip();

                        // The buffer was flipped first so Request parses from position 0 up to the
                        // bytes just read.
                        Request request = new Request(buffer);

                        try {
                            if (request.isUdp() || request.isTcp()) {
                                // Outside VPN mode, direct stays false. With a node enabled, port
                                // 53 is direct unless already dnsHandled, and other traffic is
                                // direct unless its address is blocked. With no node enabled, port
                                // 53 is direct only when dnsHandled, and other traffic when its
                                // looked-up group equals the node's group. For example, with a
                                // node enabled, UDP to port 443 at an unblocked address goes to
                                // directUdpQueue.
                                boolean direct = false;

                                try {
                                    if (NodeManager.getInstance().isEnabled()) {
                                        if (NodeManager.getInstance().isVpnMode()) {
                                            if ((request.isUdp() && request.udpHeader.destinationPort == 53) || (request.isTcp() && request.tcpHeader.destinationPort == 53)) {
                                                direct = !request.dnsHandled;
                                            } else {
                                                direct = !RouteLists.getInstance().isBlockedAddress(request.destinationAddress);
                                            }
                                        }
                                    } else {
                                        if (NodeManager.getInstance().isVpnMode()) {
                                            if ((request.isUdp() && request.udpHeader.destinationPort == 53) || (request.isTcp() && request.tcpHeader.destinationPort == 53)) {
                                                direct = request.dnsHandled;
                                            } else {
                                                String hostAddress = request.destinationAddress.getHostAddress();

                                                String group = RouteLists.getInstance().lookupGroup(hostAddress);

                                                if (!AppUtils.isEmptyString(group)) {
                                                    direct = group.equals(NodeManager.getInstance().getGroup());
                                                }
                                            }
                                        }
                                    }

                                    request.setDirect(direct);
                                } catch (Throwable ignored) {
                                    ignored.printStackTrace();
                                }

                                // Unmarked UDP and TCP packets both go to the dispatcher queue
                                if (!direct) {
                                    dispatchQueue.offer(request);

                                    continue;
                                }
                            }

                            // Only direct UDP or TCP packets, or packets of other protocols, reach
                            // this point.
                            if (request.isUdp()) {
                                directUdpQueue.offer(request);

                                continue;
                            } else if (request.isTcp()) {
                                dispatchQueue.offer(request);
                            } else {
                                // Packets that are neither UDP nor TCP are logged and their buffer
                                // returned to the pool.
                                VpnLog.warn(StringCipher.decipher("", ""));

                                BufferPool.release(buffer);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        BufferPool.release(buffer);

                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ignored) {
                        }
                    }
                } catch (Throwable e) {
                    try {
                        // Any failure in the loop closes the input channel and stops the whole VPN
                        // through the service reference.
                        in.close();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }

                    VpnLog.error(e.toString(), e);

                    if (AppHelper.lchaService != null) {
                        AppHelper.lchaService.stopVpn();
                    }
                }
            }

            closeQuietly(in);
        }

        /**
         * Drains outboundQueue into the tun descriptor and counts every written byte as download.
         * It keeps going while running is set or the queue still holds buffers. take() blocks, so
         * with an empty queue it waits until a buffer arrives or shutdownNow interrupts the
         * thread.
         */
        public static class PacketWriter implements Runnable {

            public volatile boolean running = true;

            public FileChannel channel;

            public final BlockingQueue queue;

            public PacketWriter(FileChannel channel, BlockingQueue queue) {
                this.channel = channel;
                this.queue = queue;
            }

            @Override
            public void run() {
                while (running || !queue.isEmpty()) {
                    ByteBuffer buffer = null;

                    try {
                        buffer = (ByteBuffer) queue.take();

                        ((Buffer) buffer).flip();

                        // Buffers arrive in write mode and are flipped just before. A write may be
                        // partial, so this loops until nothing remains. For example, a 1500-byte
                        // buffer written as 1000 and then 500 bytes adds 1500 to downloadBytes in
                        // total.
                        while (buffer.hasRemaining()) {
                            int length = channel.write(buffer);

                            downloadBytes.addAndGet(length);
                        }

                        BufferPool.release(buffer);
                    } catch (Exception exception) {
                        exception.printStackTrace();

                        // Logs how many bytes were still unwritten, or 0 when take() itself
                        // failed.
                        VpnLog.debug(StringCipher.decipher("", "") + (buffer == null ? 0 : buffer.remaining()));
                    }
                }

                try {
                    // Closes the output channel once the loop ends.
                    channel.close();
                } catch (IOException ignored) {
                }
            }

        }

    }

}
