package com.apps.present;

/**
 * Posted by ShowClickListener one second after a click; keeps the listener and its activity
 * reachable.
 */
class DelayedShowTask implements Runnable {

    final ShowClickListener listener;

    DelayedShowTask(final ShowClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
    }
}
