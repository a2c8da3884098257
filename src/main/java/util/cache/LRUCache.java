/*
 * Bounded cache that evicts the least recently used entry. A HashMap finds each key's Entry node,
 * and the nodes also sit in a circular doubly linked list around a sentinel head. head.next is the
 * oldest entry and head.previous the newest. get and put move the touched node to the tail, and a
 * put that adds a new key past the limit evicts head.next. Every public method holds the instance
 * lock, which also guards the list.
 */
package util.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LRUCache implements Cache {

   /**
    * Used by getInstance when the settings map has no "maxEntries" value.
    */
   private static final int DEFAULT_MAX_ENTRIES = 128;

   private Map cache;
   /**
    * Sentinel node with null key and value. It never holds data, and an empty list points back to
    * itself.
    */
   private Entry head;
   private int maxEntries;

   public LRUCache(int maxEntries) {
      cache = new HashMap();
      this.maxEntries = maxEntries;
      head = new Entry(null, null);
      initLinkedList();
   }

   /**
    * Reads "maxEntries" as a String and parses it as an int; other properties are ignored.
    */
   public static Cache getInstance(Map p) {
      int maxEntries = (p.get("maxEntries") != null) ?
           Integer.parseInt((String)p.get("maxEntries")) :
           DEFAULT_MAX_ENTRIES;
      return new LRUCache(maxEntries);
   }

   private void initLinkedList() {
      head.previous = head;
      head.next = head;
   }

   public synchronized Object get(Object key) {
      Entry entry = (Entry)cache.get(key);
      if (entry != null) {
         entry.accessed();
         return entry.getValue();
      }
      return null;
   }

   /**
    * Replacing a key unlinks the old node and never evicts. A new key that takes the size past
    * maxEntries evicts head.next before the new node is linked, so the newcomer is safe. With
    * maxEntries 2 and keys a, b present, put(c) removes a, leaving b, c. The old value is returned
    * only on replacement.
    */
   public synchronized Object put(Object key, Object value) {
      Entry entry = new Entry(key, value);
      Entry oldEntry = (Entry)cache.put(key, entry);

      if (oldEntry != null) {
         oldEntry.remove();
      } else if (cache.size() > this.maxEntries) {
         remove(head.next.getKey());
      }
      entry.insertBefore(head);
      return (oldEntry != null) ? oldEntry.getValue() : null;
   }

   public synchronized Object remove(Object key) {
      Entry entry = (Entry)cache.remove(key);
      if (entry != null) {
         entry.remove();
         return entry.getValue();
      }
      return null;
   }

   public synchronized Map getMap() {
      return Collections.unmodifiableMap(cache);
   }

   public synchronized void clear() {
      cache.clear();
      initLinkedList();
   }

   private class Entry {

      private Entry next;
      private Entry previous;
      private Object key;
      private Object value;

      public Entry(Object key, Object value) {
         this.key = key;
         this.value = value;
      }

      public Object getKey() {
         return key;
      }

      public Object getValue() {
         return value;
      }

      /**
       * Moves this node to the tail so it becomes the most recently used.
       */
      public void accessed() {
         remove();
         insertBefore(head);
      }

      /**
       * Links this node just before nextEntry; inserting before head places it at the tail of the
       * list.
       */
      public void insertBefore(Entry nextEntry) {
         previous = nextEntry.previous;
         next = nextEntry;
         nextEntry.previous = this;
         previous.next = this;
      }

      public void remove() {
         Entry prev = previous;
         prev.next = next;
         next.previous = prev;
      }
   }

}
