/*
 * Holds one mutable int that code sharing the box can read and write.
 */
package jp.ralrerel.zescapeky;

final class IntBox {
    int value;

}
