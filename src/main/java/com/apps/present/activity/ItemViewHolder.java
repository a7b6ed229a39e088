/*
 * Holds the icon and title views of one grid cell; AppGridAdapter.getView stores it as the cell's
 * tag.
 */
package com.apps.present.activity;

import android.widget.ImageView;
import android.widget.TextView;

public class ItemViewHolder {
	public ImageView icon;
	public TextView title;
	final AppGridAdapter adapter;

	public ItemViewHolder(AppGridAdapter adapter) {
		this.adapter = adapter;
	}
}
