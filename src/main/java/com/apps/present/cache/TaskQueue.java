package com.apps.present.cache;

import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Single worker thread running KeyedTasks, started by the first enqueue.
 */
public class TaskQueue {
	private volatile QueueWorker worker;
	volatile ConcurrentLinkedDeque<KeyedTask> tasks;
	int orderMode;

	public void stop() {
		if (worker != null) {
			worker.running = false;
		}
		if (tasks != null) {
			tasks.clear();
		}
		// Clearing the worker lets the next enqueue start a fresh thread.
		worker = null;
		tasks = null;
	}

	public boolean enqueue(final KeyedTask keyedTask, final int orderMode) {
		if (worker == null) {
			synchronized (this) {
				if (worker == null) {
					// The list is set first, so a caller that sees the worker also sees the list.
					tasks = new ConcurrentLinkedDeque<KeyedTask>();
					worker = new QueueWorker(this);
					Thread thread = new Thread(worker);
					thread.start();
				}
			}
		}
		// The order applies to the whole queue and the last call wins: 0 takes the newest first,
		// anything else the oldest.
		this.orderMode = orderMode;
		return tasks.offer(keyedTask);
	}
}
