/*
 * Generic get/put/remove/clear contract with a map view, implemented by the basic, LRU and
 * transient caches.
 */
package util.cache;

import java.util.Map;

public interface Cache<K,V> {

   public V get(K key);

   public Map<K,V> getMap();

   public V put(K key, V value);

   public V remove(K key);

   public void clear();
}
