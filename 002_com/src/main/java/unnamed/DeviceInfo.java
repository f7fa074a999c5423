package unnamed;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/** What the device knows of itself. */
public final class DeviceInfo {

    // The device's own public address, when one of its interfaces has one (else null).
    public static String getDeviceHost() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback() || nif.isVirtual()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()
                            && !address.isSiteLocalAddress() && !address.isAnyLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
