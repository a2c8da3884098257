/*
 * Keeps key/value pairs in a private HashMap and guards every public access with the instance
 * lock. The static factory picks between an empty cache and one seeded from a caller's map,
 * copying entries through the private putAll helper. Callers get a read-only view of the map, not
 * the map itself. The class is Serializable, and readObject restores the map through default
 * serialization.
 */
package util.cache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BasicCache 
   implements Cache, Serializable {

   private Map cache;

   public BasicCache() {
      cache = new HashMap();
   }

   /**
    * Copies the given map's entries one by one through put, so a null or empty map leaves the
    * cache empty.
    */
   public BasicCache(Map map) {
      cache = new HashMap();
      putAll(map);
   }

   /**
    * A null map gives an empty cache; otherwise the cache starts with a copy of the map's entries.
    */
   public static Cache getInstance(Map p) {
      Cache cache = null;

      if (p != null) {
         cache = new BasicCache(p);
      }
     else {
         cache = new BasicCache();
      }            

      return cache;

   }

   public synchronized Object get(Object key) {
      return cache.get(key);
   }

   public synchronized Map getMap() {
      return Collections.unmodifiableMap(cache);
   }

   public synchronized Object put(Object key, Object value) {
      return cache.put(key, value);
   }

   public synchronized Object remove(Object key) {
      return cache.remove(key);
   }

   public synchronized void clear() {
      cache.clear();
   }

   /**
    * Walks exactly size() entries so the separator can be left off after the last one. Keys or
    * values that are this object print as "(this Map)" rather than calling back into this method.
    */
   public synchronized String toString() {
      int max = cache.size() - 1;
      StringBuffer buf = new StringBuffer();
      Iterator iterator = cache.entrySet().iterator();
      Map.Entry e;
      Object key;
      Object val;
      buf.append("{");
      for (int i = 0; i <= max; i++) {
         e = (Map.Entry)iterator.next();
         key = e.getKey();
         val = e.getValue();
         buf.append((key   == this ? "(this Map)" : key) + "=" +
                    (val == this ? "(this Map)" : val));
         if (i < max)
            buf.append(", ");
      }
      return buf.append("}").toString(); 
   }

   private void putAll(Map map) {
      if (map != null && map.size() > 0) {
         for (Object key : map.keySet()) {
            put(key, map.get(key));
         }
      }
   }

   /**
    * defaultReadObject restores the map field. The follow-up putAll runs over a read-only view of
    * that same map, and any UnsupportedOperationException it raises is ignored.
    */
   private void readObject(java.io.ObjectInputStream s) 
      throws IOException, ClassNotFoundException {

      s.defaultReadObject();

      try {
         putAll(getMap());
      } catch(UnsupportedOperationException e) {

      }
     
   }

}
