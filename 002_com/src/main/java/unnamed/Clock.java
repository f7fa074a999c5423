package unnamed;

/** The app's clock: wall time for the app, a monotonic clock for subclasses. */
public class Clock {

    public static long now() {
        return currentTimeMillis();
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public long nanoTime() {
        return System.nanoTime();
    }
}
