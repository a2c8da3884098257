/*
 * Time source in milliseconds, which lets TransientCache read time from a shared clock.
 */
package util.cache;

public interface Clock {

   public long currentTimeMillis();

}
