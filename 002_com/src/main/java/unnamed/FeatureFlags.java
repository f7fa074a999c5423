package unnamed;

/** Build switches: this is the release build, so the dev and test hosts (and their suffixes) are unused. */
public final class FeatureFlags {
    public static final boolean isDevBuild = false;
    public static final boolean isTestBuild = false;
    public static final String devHostSuffix = "";
    public static final String testHostSuffix = "";
}
