package unnamed;

/** Debug switches: the server's debug flag, tunnel logging and the debug node. */
public final class DebugFlags {
    public static boolean enabled;
    public static boolean debugMode;
    public static String debugHost;
    public static boolean skipProbe;
    public static boolean ipv6Enabled;
    public static boolean logTcp;
    public static boolean logUdp;
}
