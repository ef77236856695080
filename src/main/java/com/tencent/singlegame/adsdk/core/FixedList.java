package com.tencent.singlegame.adsdk.core;

import java.util.LinkedList;

/**
 * A queue of at most capacity items: adding to a full list drops the oldest.
 */
public class FixedList<T> {
	private final int mCapacity;
	private final LinkedList<T> mList = new LinkedList<T>();

	public FixedList(int capacity) {
		mCapacity = capacity;
	}

	/**
	 * All methods share this object's lock.
	 */
	public synchronized void add(T item) {
		// With capacity 3, adding a, b, c and then d leaves b, c, d.
		if (mList.size() >= mCapacity) {
			mList.removeFirst();
		}
		mList.addLast(item);
	}

	/**
	 * Takes out the oldest item, or returns null when the list is empty.
	 */
	public synchronized T remove() {
		return mList.isEmpty() ? null : mList.removeFirst();
	}

	public synchronized void clear() {
		mList.clear();
	}
}
