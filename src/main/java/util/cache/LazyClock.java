/*
 * Gives a low-cost clock that serves time from a cached seconds value rather than calling the
 * system for each read. The single instance is made when the class loads, and it starts a daemon
 * thread that refreshes the value every 500 ms until interrupted. Readers get whole seconds
 * converted to milliseconds.
 */
package util.cache;

public class LazyClock implements Clock {

   /**
    * volatile so readers on other threads see the refresh thread's latest write.
    */
   private static volatile int seconds;
   private static LazyClock clock = new LazyClock();

   private LazyClock() {
      update();

      Thread thread = new Thread("LazyClock") {
         public void run() {
            while (!Thread.interrupted()) {
               try {
                  Thread.sleep(500);
                  update();
               } catch (InterruptedException e) {
                  break;
               }
            }
         }
      };
      thread.setDaemon(true);
      thread.start();
   }

   private synchronized void update() {
      seconds = (int)(System.currentTimeMillis() / 1000L);
   }

   public long currentTimeMillis() {
      // Sub-second precision is lost: a stored value of 1000 seconds reads as 1000000 ms, up to
      // about a second behind real time.
      return ((long)seconds) * 1000L;
   }

   public static LazyClock getInstance() {
      return clock;
   }
}
