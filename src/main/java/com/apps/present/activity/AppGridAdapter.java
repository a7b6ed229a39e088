/*
 * Supplies one grid cell per entry of the given ad list. Each cell is a vertical stack: a square
 * icon sized from the screen, and below it a single-line grey title. getView builds a new cell on
 * every call, fills in the ad's name and icon, and attaches an ItemClickListener for that
 * position. The display is fetched when the adapter is constructed, so AppConfig.context must
 * already be set.
 */
package com.apps.present.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apps.present.AppConfig;
import com.apps.present.util.AdList;
import com.apps.present.util.Util;

@SuppressWarnings("deprecation")
public class AppGridAdapter extends BaseAdapter {

	AdList appList;
	/**
	 * Fixed ids let getView find the icon and title in a freshly built cell; lookups are per cell,
	 * so sharing the ids across cells does not clash.
	 */
	int imageViewId = 4097;
	int titleViewId = 4098;

	public AppGridAdapter(AdList appList) {
		this.appList = appList;
	}

	public static int itemSize = 40;
	WindowManager wm = (WindowManager) AppConfig.context
			.getSystemService(Context.WINDOW_SERVICE);
	Display display = wm.getDefaultDisplay();

	private View createItemView(String title, String desc, String url) {

		int itemWidth;

		int orientation = AppConfig.context.getResources().getConfiguration().orientation;
		// itemWidth matches the dialog width from showDialog, and the icon side is 20% of it: a
		// portrait width of 1080 gives itemWidth 864 and an icon of 172 px (172.8 truncated).
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			itemWidth = (int) (display.getHeight() * 0.8);
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			itemWidth = (int) (display.getWidth() * 0.8);
		} else {
			itemWidth = (int) (display.getWidth() * 0.8);
		}
		LinearLayout outer = new LinearLayout(AppConfig.context);
		outer.setOrientation(LinearLayout.VERTICAL);
		outer.setGravity(Gravity.CENTER_HORIZONTAL);
		AbsListView.LayoutParams olp = new AbsListView.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		outer.setLayoutParams(olp);
		// Zero alpha leaves the cell background transparent, so the grid's white shows through.
		outer.setBackgroundColor(0x00FFFFFF);

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				(int) (itemWidth * 0.2), (int) (itemWidth * 0.2));
		llp.setMargins(5, 5, 5, 5);

		ImageView icon = new ImageView(AppConfig.context);
		icon.setId(imageViewId);
		icon.setScaleType(ScaleType.FIT_XY);
		icon.setLayoutParams(llp);
		outer.addView(icon);

		LinearLayout.LayoutParams tep = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tep.setMargins(4, 4, 4, 8);
		RelativeLayout textLayout = new RelativeLayout(AppConfig.context);
		textLayout.setLayoutParams(tep);
		outer.addView(textLayout);

		TextView textView = new TextView(AppConfig.context);
		textView.setId(titleViewId);
		textView.setTextColor(Color.GRAY);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		textView.setTextSize(13);
		textView.setSingleLine();
		textView.setText(title);
		RelativeLayout.LayoutParams rlLp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textView.setLayoutParams(rlLp);
		textLayout.addView(textView);



		return outer;
	}

	@Override
	public int getCount() {
		// The cell count follows the ads array of the list passed in, which is shownList.
		return this.appList.ads.length;
	}

	@Override
	public Object getItem(int position) {
		return this.appList.ads[position];
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so a new cell is built for each call, and the placeholder
		// strings are overwritten just below.
		ItemViewHolder holder = new ItemViewHolder(this);

		View itemView = createItemView("title", "msg", "url");
		holder.icon = itemView.findViewById(imageViewId);
		holder.title = itemView.findViewById(titleViewId);
		itemView.setTag(holder);
		// The listener captures the position and later indexes the same ads array.
		itemView.setOnClickListener(new ItemClickListener(this, position));

		holder.title.setText(this.appList.ads[position].name);
		// Loads the ad's icon into the cell's image view through Util.fillImage.
		new Util().fillImage(this.appList.ads[position].icon, holder.icon);

		return itemView;
	}
}
