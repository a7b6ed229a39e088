/*
 * When the close icon is tapped, hides the owner's dialog; hide() keeps the dialog object rather
 * than dismissing it.
 */
package com.apps.present.activity;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
	final AppGridActivity owner;
	CloseClickListener(AppGridActivity owner) {
		this.owner = owner;
	}
	@Override
	public void onClick(View v) {
		this.owner.dialog.hide();
	}
}
