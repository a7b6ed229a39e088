package com.apps.present;

/**
 * Posted by ShowClickListener one second after a click; shows the present for the listener's
 * activity.
 */
class DelayedShowTask implements Runnable {

    final ShowClickListener listener;

    DelayedShowTask(final ShowClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        new LibraryProvider().showPresent(listener.activity);
    }
}
