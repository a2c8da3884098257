/*
 * Shared value assigned to serialVersionUID in the interval and chart classes.
 */
package mktdata;

public class SerialVersion {
	public static long APPVERSION = 100;
}
