package com.apps.present.cache;

import java.util.LinkedList;

/**
 * Single worker thread running KeyedTasks, started by the first enqueue.
 */
public class TaskQueue {
	private QueueWorker worker;
	LinkedList tasks;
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
					worker = new QueueWorker(this);
					tasks = new LinkedList();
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
