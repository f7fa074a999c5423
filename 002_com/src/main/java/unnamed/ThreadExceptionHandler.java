/*
 * Forwards each uncaught throwable to the owner's logger, tagged with the thread name checked and
 * stored at construction. Because the method is synchronized, concurrent failures are logged one
 * at a time.
 */
package unnamed;

public final class ThreadExceptionHandler implements Thread.UncaughtExceptionHandler {
   public final CrashContext owner;
   public final String threadName;

   public ThreadExceptionHandler(CrashContext owner, String threadName) {
      this.owner = owner;
      ArgumentChecks.checkString(threadName);
      this.threadName = threadName;
   }

   @Override
   public final synchronized void uncaughtException(Thread thread, Throwable e) {
      this.owner.getComponents().getLogger().log(this.threadName, e);
   }
}
