/*
 * Time-limited cache built on Hashtable that stores each value wrapped in an Entry stamped with
 * the shared LazyClock time. get, put and remove treat an entry as gone once its age reaches the
 * timeout. A FIFO queue of keys records put order, and a daemon reaper thread calls purge every
 * purge interval to drop stale keys from the front. Released entries go to a pool that createEntry
 * reuses, and an optional listener hears about each value that purge drops.
 */
package util.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

public class TransientCache extends Hashtable implements Cache, Map {

   /**
    * 2 × 60 × 1000 ms, which is two minutes.
    */
   public static final long DEFAULT_TIMEOUT = 2 * 60 * 1000;
   /**
    * Floor for the reaper's sleep, in milliseconds.
    */
   public static final long MIN_PURGE_INTERVAL = 10000;
   /**
    * Shared by all instances; ages are measured in this clock's whole-second resolution.
    */
   private static Clock clock = LazyClock.getInstance();

   /**
    * When true, each successful get restamps the entry, so the timeout measures idle time rather
    * than age since put.
    */
   private boolean useIdleTimeout = true;

   private long purgeInterval;
   private long timeout;
   /**
    * Keys in the order of their latest put; purge scans it from the front.
    */
   private LinkedList queue = new LinkedList();
   /**
    * Pool of released Entry objects that createEntry reuses.
    */
   private ArrayList entries = new ArrayList();
  private CacheListener listener;




   public interface CacheListener {

     public void onPurge(Object value);

   }

  public interface Releasable {
      /**
       * Release this instance to be reused.
       */
      public void release();
   }

  /**
   * Wraps a cached value with the time it was stamped and the cache whose pool it returns to on
   * release.
   */
  public static class Entry implements Releasable {

      private TransientCache cache;
      private long time;
      private Object value;
   
      private Entry(Object value) {
         setValue(value);
      }

      private Entry(Object value, TransientCache cache) {
         this(value);
         setCache(cache);
      }

     /**
      * Also releases a Releasable value, then clears the value and time before handing the entry
      * back to its cache's pool.
      */
     public void release() {

         Object value = this.value;

         if (value != null && value instanceof Releasable) {
           ((Releasable)value).release();
         }
         setValue(null);

         TransientCache cache = this.cache;

         if (cache != null) {
           cache.releaseEntry(this);
         }
      }

      public long getTime() {
         return time;
      }

      public Object getValue() {
         return value;
      }

      /**
       * A non-null value stamps the current time; null resets the time to 0.
       */
      private Entry setValue(Object value) {

         this.value = value;

         if (value != null) {
           setTime();
         } else {
           time = 0;
         }
         return this;
      }

      private Entry setTime() {
         time = clock.currentTimeMillis();
         return this;
      }

      private void setCache(TransientCache cache) {
         this.cache = cache;
      }
   }

   /**
    * The no-argument constructor uses the idle timeout; the other constructors that take no flag
    * turn it off.
    */
   public TransientCache() {
      init(DEFAULT_TIMEOUT, true);
   }

   public TransientCache(long timeout) {
      init(timeout, false);
   }

   public TransientCache(long timeout, int initialCapacity) {
      super(initialCapacity);
      init(timeout, false);
   }

   public TransientCache(long timeout, int initialCapacity, 
                         float loadFactor) {
      super(initialCapacity, loadFactor);
      init(timeout, false);
   }

   public TransientCache(long timeout, int initialCapacity, 
                         float loadFactor, boolean useIdleTimeout) {
      super(initialCapacity, loadFactor);
      init(timeout, useIdleTimeout);
   }

   public TransientCache(long timeout, boolean useIdleTimeout) {
      init(timeout, useIdleTimeout);
   }

   private void init(long timeout, boolean useIdleTimeout) {
      this.useIdleTimeout = useIdleTimeout;
      setTimeout(timeout);
      startReaper();
   }

   /**
    * Parses String settings from the map, defaulting to a timeout of DEFAULT_TIMEOUT, capacity 11,
    * load factor 0.75 and no idle timeout.
    */
   public static Cache getInstance(Map p) {

      long timeout = (p.get("timeout") != null) ?
           Long.parseLong((String)p.get("timeout")) : DEFAULT_TIMEOUT;

      int initialCapacity = (p.get("initialCapacity") != null) ?
           Integer.parseInt((String)p.get("initialCapacity")) : 11;

      float loadFactor = (p.get("loadFactor") != null) ?
           Float.parseFloat((String)p.get("loadFactor")) : 0.75f;

      boolean useIdleTimeout = (p.get("useIdleTimeout") != null) ?
           Boolean.valueOf((String)p.get("useIdleTimeout")).booleanValue() : false;

      return new TransientCache(timeout, initialCapacity, loadFactor, useIdleTimeout);

   }

  /**
   * Each instance starts its own daemon thread. It rereads the purge interval before each sleep,
   * so later changes take effect after the current sleep.
   */
  private void startReaper() {
      Thread thread = new Thread("TransientCache") {
         public void run() {
            while (!Thread.interrupted()) {
               try {
                  Thread.sleep(getPurgeInterval());
                  purge();
               } catch (InterruptedException e) {
                  break;
               }
            }
         }
      };
      thread.setDaemon(true);
      thread.start();
   }

   /**
    * Pops keys from the front while they are stale. The first fresh key is pushed back, and the
    * loop ends there even if later keys are stale. An empty queue ends the scan through the
    * NoSuchElementException catch.
    */
   public synchronized void purge() {
      try {
         long now = clock.currentTimeMillis();
         Object key = queue.removeFirst();
         while (isStale(key, now)) {
            key = queue.removeFirst();
         }
         queue.addFirst(key);
      } catch (NoSuchElementException e) {

      }
   }

   // keys no longer present in the table count as stale
   private synchronized boolean isStale(Object key, long now) {

      // A stale entry is reported to the listener, whose exceptions are ignored, then removed from
      // the table and released to the pool.
      boolean found = true;

      Entry entry = (Entry)super.get(key);

      if (entry != null) {

         if ((now - entry.getTime()) < this.timeout) {
           found = false;
         }
        else {

           if (listener != null) {
             try {
               listener.onPurge(entry.value);
             } catch(Exception e) {
             }
           }

            super.remove(key);
            entry.release();
            found = true;
         }
      }
      return found;
   }

   /**
    * The purge interval becomes twice the timeout, floored by MIN_PURGE_INTERVAL: a 2000 ms
    * timeout gives 4000, raised to 10000.
    */
   public synchronized void setTimeout(long timeout) {
      this.timeout = timeout;
      setPurgeInterval(timeout * 2);
   }

   public synchronized long getTimeout() {
      return this.timeout;
   }

   public synchronized void setIdleTimeout(boolean useIdleTimeout) {
      this.useIdleTimeout = useIdleTimeout;
   }

   public synchronized boolean getIdleTimeout() {
         return this.useIdleTimeout;
   }

   public synchronized void setPurgeInterval(long purgeInterval) {
      this.purgeInterval = Math.max(purgeInterval, MIN_PURGE_INTERVAL);
   }

   public synchronized long getPurgeInterval() {
      return this.purgeInterval;
   }

   /**
    * Takes the last pooled entry if there is one, restamping it and reattaching it to this cache;
    * otherwise it allocates a new Entry.
    */
   private synchronized Entry createEntry(Object value) {

      Entry entry = null;
      int size;

      if (this.entries != null) {
         if ((size = this.entries.size()) > 0) {
            entry = (Entry)this.entries.get(--size);
            this.entries.remove(size);
            entry.setValue(value);
            entry.setCache(this);
         }
      }
      return (entry == null) ? new Entry(value, this) : entry;
   }

   private synchronized void releaseEntry(Entry entry) {
      this.entries.add(entry);
   }

   /**
    * An expired entry is removed from the table and the queue and released, and null is returned
    * as for a missing key.
    */
   public synchronized Object get(Object key) {
      Entry entry = (Entry)super.get(key);
      if (entry != null) {
         if ((clock.currentTimeMillis() - entry.getTime()) < this.timeout) {
            if (useIdleTimeout) {
               entry.setTime();
            }
            return entry.getValue();
         } else {
            super.remove(key);
            queue.remove(key);
            entry.release();
         }
      }
      return null;
   }

   /**
    * The key is moved to the queue's end so purge sees it in order of its latest put.
    */
   public synchronized Object put(Object key, Object value) {

      Entry val = createEntry(value);
      Entry oldValue = (Entry)super.put(key, val);

      queue.remove(key);
      queue.add(key);

      Object ret = null;
      if (oldValue != null) {
         // The replaced value is returned only if it had not yet expired when measured against the
         // new entry's time; either way the old entry is released.
         if ((val.getTime() - oldValue.getTime()) < this.timeout) {
            ret = oldValue.getValue();
         }
         oldValue.release();
      }
      return ret;
   }

   /**
    * An expired entry is still removed and released, but null is returned instead of its value.
    */
   public synchronized Object remove(Object key) {

      Entry currValue = (Entry)super.remove(key);
      Object ret = null;
      if (currValue != null) {
         queue.remove(key);
         if ((clock.currentTimeMillis() - currValue.getTime()) < this.timeout) {
            ret = currValue.getValue();
         }
         currValue.release();
      }
      return ret;
   }

   /**
    * Not synchronized. Only one listener is kept, and a later call replaces it.
    */
   public void setListener(CacheListener l) {
      this.listener = l;
   }

   public synchronized Map getMap() {
      return Collections.unmodifiableMap(this);
   }

}
