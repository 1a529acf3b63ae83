/*
 * Holds one shared static object for use as a synchronization monitor.
 */
package jp.ralrerel.zescapeky;

final class LockHolder {
	static Object lock = new Object();
}
