package unnamed;

/** Region ids the app treats specially; the node list uses the same ids. */
public final class Constants {

    public static final int defaultRegionId = 1;

    public static final int alternateRegionId = 2;

    public static final int excludedRegionId = 3;

    public static final int HOST_REPLACE_REGION = 4;
}
