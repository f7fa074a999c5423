/*
 * Singleton Clock that reads System.nanoTime, which measures monotonic elapsed time rather than
 * wall-clock time.
 */
package unnamed;

public final class NanoClock extends Clock {
   public static final NanoClock INSTANCE = new NanoClock();

   @Override
   public long nanoTime() {
      return System.nanoTime();
   }
}
