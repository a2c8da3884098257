/*
 * Named registry of simple expiring caches. getIns returns the instance stored under a name,
 * creating and registering one on first request. Each value is stored with its creation second and
 * an optional lifetime in seconds, and get hides values whose lifetime has passed. Expired entries
 * are not removed from the map.
 */
package util.cache;

import java.util.HashMap;
import java.util.Map;

public class TimerCache {

   /**
    * Shared across all callers with no locking around the lookup-then-insert in getIns.
    */
   static Map<String, TimerCache> ins = new HashMap();

   Map<String, CacheObject> cache = new HashMap();

   public static TimerCache getIns(String name){
      TimerCache temp = ins.get(name);
         
      if(temp == null){
         temp = new TimerCache();
         ins.put(name, temp);
      }
         
      return temp;
   }
      
   public void put(String key, Object value){
      cache.put(key, new CacheObject(value));
   }
      
   public void put(String key, Object value, long expire){
      cache.put(key, new CacheObject(value, expire));
   }
      
   public Object get(String key){
      CacheObject co = cache.get(key);
         
      // Absent and expired keys both return null; an expired entry stays stored until the key is
      // overwritten.
      if(co == null || co.isExpired()){
         return null;
      }
      return co.value;
   }
      
   class CacheObject{
      Object value;
      long timestamp;//建立时间，单位秒
      long lifetime;//过期时间有多久，单位秒

      public CacheObject(Object value) {
         this.value = value;
         this.timestamp = System.currentTimeMillis() / 1000;
      }
        
      public CacheObject(Object value, long lifetime) {
         this.value = value;
         this.lifetime = lifetime;
         this.timestamp = System.currentTimeMillis() / 1000;
      }
        
        //判断是否过期
      boolean isExpired() {
         //不会过期，则直接返回
         if(lifetime == 0){
            return false;
         }else{
            // Compares whole seconds: created at second 100 with lifetime 5, the value is still
            // live at 105 and expired at 106.
            return (System.currentTimeMillis() / 1000 - timestamp) > lifetime;
         }
      }
   }
}
