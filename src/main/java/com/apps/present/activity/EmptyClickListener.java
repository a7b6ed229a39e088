/*
 * Click listener that takes no action on any click.
 */
package com.apps.present.activity;

import android.view.View;

class EmptyClickListener implements View.OnClickListener {
	final AppGridActivity owner;
	EmptyClickListener(AppGridActivity owner){
		this.owner = owner;
	}
	@Override
	public void onClick(View view) {

	}
}
