/*
 * Doubly linked list node holding a BitmapBuffer and an order value.
 */
package jp.co.cymevan.library;

public final class CacheNode {
	BitmapBuffer sprite;
	CacheNode prev;
	CacheNode next;
	public int order;
}
