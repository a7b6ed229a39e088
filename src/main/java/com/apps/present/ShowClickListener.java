/*
 * On click, posts a DelayedShowTask to a Handler on the current thread's looper, showing the
 * activity's present one second later.
 */
package com.apps.present;

import android.os.Handler;
import android.view.View;

class ShowClickListener implements View.OnClickListener {

    final ShowActivity activity;

    ShowClickListener(final ShowActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        Handler handler = new Handler();
        handler.postDelayed(new DelayedShowTask(this), 1000);
    }

}
