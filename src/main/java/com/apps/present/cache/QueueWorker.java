/*
 * Runs tasks from a TaskQueue's deque on its own thread until running is cleared. orderMode 0
 * takes the most recently added task from the end; any other value takes the oldest from the
 * front.
 */
package com.apps.present.cache;

class QueueWorker implements Runnable {
	 /**
	  * volatile so that a false written by TaskQueue.stop on another thread is seen by the loop.
	  */
	 public volatile boolean running = false;
	    private KeyedTask current = null;

	    final TaskQueue queue;

	    QueueWorker(final TaskQueue queue) {
	        this.queue = queue;
	    }

	    /**
	     * Polls every 50 ms while empty. A task's runtime exception is printed and the next task
	     * runs; any other exception ends the thread.
	     */
	    public void run() {
	        try {
	            running = true;
	            while (running) {
	                // When stop sets the deque to null, this wait ends and the outer loop rechecks
	                // running.
	                while (queue.tasks != null && queue.tasks.isEmpty()) {
	                    try {
	                        Thread.sleep(50);
	                    } catch (InterruptedException e) {
	                        e.printStackTrace();
	                    }
	                }
	                if (queue.tasks != null) {
	                    if (queue.orderMode == 0) {
	                        // If the deque is emptied between the wait and this call, the
	                        // NoSuchElementException reaches the outer catch and the thread ends.
	                        current = queue.tasks.removeLast();
	                    } else {
	                        current = queue.tasks.removeFirst();
	                    }
	                    if (current != null) {
	                        try {
	                            current.execute();
	                        } catch (RuntimeException e) {
	                            e.printStackTrace();
	                        }
	                    }
	                }
	            }
	        } catch (Exception e) {
	        }
	    }
}
