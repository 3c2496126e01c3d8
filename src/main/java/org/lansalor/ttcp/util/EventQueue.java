package org.lansalor.ttcp.util;

import java.util.LinkedList;
import java.util.Queue;

public class EventQueue<T> {
	private final Queue<T> queue = new LinkedList<T>();
	// Set when an event is posted, so a timed wait can tell a post from a timeout
	private boolean eventFlag = false;

	public void postEvent(T event) {
		synchronized (this) {
			queue.add(event);
			eventFlag = true;
			notify();
		}
	}

	/**
	 * Returns null on timeout or interrupt, with the interrupt status kept; a milliTime of 0 waits
	 * with no time limit.
	 */
	public T waitEvent(long milliTime) {
		synchronized (this) {
			if (!queue.isEmpty()) return (queue.poll());
			try {
				eventFlag = false;
				wait(milliTime);
				if (eventFlag == false) return (null);
				return (queue.poll());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return (null);
			}
		}
	}

	public T waitEvent() {
		synchronized (this) {
			if (!queue.isEmpty()) return (queue.poll());
			try {
				eventFlag = false;
				wait();
				// A wake-up without a post, such as a spurious one, returns null here.
				return (queue.poll());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return (null);
			}
		}
	}
}
