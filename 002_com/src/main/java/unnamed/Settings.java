package unnamed;

/** Tunnel settings read when the VPN interface is built. */
public final class Settings {

    public static int mtu = 1500;

    public static boolean forceProxyDns = false;
}
