/*
 * Cancel listener for the ad dialog: it takes no action when the dialog is cancelled, for example
 * by the back key.
 */
package com.apps.present.activity;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {
	final AppGridActivity owner;
	CancelListener(AppGridActivity owner) {
		this.owner = owner;
	}
	@Override
	public void onCancel(DialogInterface dialog) {
	}
}
