/*
 * Shows a pop-up grid of ads from the local ad database in a system-alert dialog. tryShow checks
 * the network and posts message 1 to handler. DialogHandler then calls loadData, and on success
 * calls showDialog, which builds a title bar with a close icon, a four-column grid backed by
 * AppGridAdapter over shownList, and a footer. State is shared through static AppConfig fields:
 * the constructor sets AppConfig.context, which every method here and the adapter read, so it must
 * run first. The lifecycle overrides create the shared image loader and task queue, and stop the
 * queue.
 */
package com.apps.present.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apps.present.AppConfig;
import com.apps.present.cache.ImageLoader;
import com.apps.present.cache.TaskQueue;
import com.apps.present.util.AdDatabase;
import com.apps.present.util.AdList;
import com.apps.present.util.Util;

import java.util.Calendar;

@SuppressWarnings("deprecation")
public class AppGridActivity extends Activity {
	/**
	 * Ads handed to the grid adapter; set by loadData and read by showDialog.
	 */
	protected AdList shownList;
	/**
	 * Full list loaded from the database; ShowListener records a stat for its first entry.
	 */
	protected AdList appList;
	/**
	 * Set by showDialog and hidden by CloseClickListener.
	 */
	protected Dialog dialog;
	LinearLayout rootLayout;
	/**
	 * tryShow posts message 1 here; DialogHandler then runs loadData and showDialog on this
	 * handler's looper, not inside tryShow's try block.
	 */
	public Handler handler = new DialogHandler(this);
	DialogInterface.OnCancelListener cancelListener = new CancelListener(this);
	@SuppressLint("NewApi")
	DialogInterface.OnShowListener showListener = new ShowListener(this);

	View.OnClickListener clickListener = new EmptyClickListener(this);

	/**
	 * Stores the context statically because every builder below reads AppConfig.context instead of
	 * using this activity.
	 */
	public AppGridActivity(Context context) {
		AppConfig.context = context;
	}

	@SuppressLint("NewApi")
	final void showDialog() {
		// The time of this show is committed synchronously, in epoch milliseconds, before any view
		// is built.
		SharedPreferences prefs = AppConfig.getPreferences();

		Calendar calendar = Calendar.getInstance();
		prefs.edit().putLong("PRESENT_SHOW_TIME",
				calendar.getTimeInMillis()).commit();

		WindowManager wm = (WindowManager) AppConfig.context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int dialogHeight, dialogWidth;
		int orientation = AppConfig.context.getResources().getConfiguration().orientation;
		// Landscape takes 80% of the display height for both sides, giving a square; a 1920x1080
		// landscape display gives 864 x 864. Portrait and any other orientation use 80% of the
		// width and 80% of the height.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			dialogHeight = (int) (display.getHeight() * 0.8);
			dialogWidth = (int) (display.getHeight() * 0.8);
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			dialogHeight = (int) (display.getHeight() * 0.8);
			dialogWidth = (int) (display.getWidth() * 0.8);
		} else {
			dialogHeight = (int) (display.getHeight() * 0.8);
			dialogWidth = (int) (display.getWidth() * 0.8);
		}

		rootLayout = new LinearLayout(AppConfig.context);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		// In portrait that is 864 x 1536.
		LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(dialogWidth, dialogHeight);
		rootLayout.setLayoutParams(llParam);

		RelativeLayout title = new RelativeLayout(AppConfig.context);
		// Bar height is 12% of dialogHeight, or 184 px for dialogHeight 1536.
		Util.setBackgroundImage(AppConfig.context, title, "sub_blue.png");
		title.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, (int) (dialogHeight * 0.12)));

		TextView titleText = new TextView(AppConfig.context);
		titleText.setId(1020);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The title is pinned to the left with a 15 px margin, and CENTER_IN_PARENT centres it
		// vertically in the bar.
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		titleParams.leftMargin = 15;
		titleText.setLayoutParams(titleParams);
		titleText.setText("猜你喜欢的应用");
		titleText.setTextSize(18);
		titleText.setTextColor(Color.WHITE);
		title.addView(titleText);

		ImageView close = new ImageView(AppConfig.context);
		Util.setBackgroundImage(AppConfig.context, close, "close.png");

		// The close icon is a square 9% of dialogHeight on each side, so it fits inside the 12%
		// title bar; it is right-aligned with a 5 px margin.
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
				(int) (dialogHeight * 0.09), (int) (dialogHeight * 0.09));
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		closeParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		closeParams.rightMargin = 5;
		close.setLayoutParams(closeParams);
		close.setOnClickListener(new CloseClickListener(this));
		title.addView(close);

		rootLayout.addView(title);

		RelativeLayout gridLayout = new RelativeLayout(AppConfig.context);
		GridView gridView = new GridView(AppConfig.context);
		gridView.setId(1000);
		gridView.setCacheColorHint(Color.TRANSPARENT);
		// The selector colour has zero alpha, so touched cells show no highlight.
		gridView.setSelector(new ColorDrawable(0x0000FF00));
		gridView.setGravity(Gravity.CENTER_HORIZONTAL);
		// The adapter reads shownList here, so loadData must have succeeded before showDialog
		// runs.
		gridView.setAdapter(new AppGridAdapter(this.shownList));
		gridView.setBackgroundColor(Color.WHITE);
		// The grid is 38% of dialogHeight tall, or 583 px for 1536. Rows beyond that scroll.
		gridView.setNumColumns(4);
		gridView.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, (int) (dialogHeight * 0.38)));
		gridLayout.addView(gridView);

		rootLayout.addView(gridLayout);

		RelativeLayout footer = new RelativeLayout(AppConfig.context);
		Util.setBackgroundImage(AppConfig.context, footer, "footer.png");
		// The footer is 6% of dialogHeight, so title, grid and footer together take 56% of
		// dialogHeight.
		footer.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, (int) (dialogHeight * 0.06)));
		rootLayout.addView(footer);


		dialog = new Dialog(AppConfig.context,
				android.R.style.Theme_Dialog);

		// The system-alert window type lets the dialog appear from a plain Context rather than an
		// activity window.
		dialog.getWindow().setType( WindowManager.LayoutParams.TYPE_SYSTEM_ALERT );
		// Window features must be requested before setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(rootLayout);
		dialog.setOnShowListener(showListener);
		dialog.setOnCancelListener(cancelListener);
		// Touches outside do not cancel the dialog; the back key still cancels it and reaches
		// cancelListener.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		// Window attributes are applied after show(): transparent background, no dimming, centred,
		// dialogWidth wide and height wrapping the content.
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setBackgroundDrawable(new ColorDrawable(0x00FF0000));
		lp.gravity = Gravity.CENTER;
		lp.alpha = 1.0f;
		lp.dimAmount = 0.0f;     // 去背景遮盖
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.width = dialogWidth;
		dialog.getWindow().setAttributes(lp);
	}

	private void sendShowMessage() {
		Message msg = handler.obtainMessage();
		// 1 is the only code DialogHandler acts on.
		msg.what = 1;
		handler.sendMessage(msg);
	}

	/**
	 * Returns false when there are no ads or when any step throws. On success, shownList holds the
	 * list that was shuffled and then truncated to 16.
	 */
	protected boolean loadData() {
		boolean ret = true;
		try {
			AdDatabase db = AdDatabase.create(AppConfig.context);
			this.appList = db.loadAds();

			// A missing or empty ads array returns false before selectAds, so the dialog is never
			// built.
			if (this.appList.ads == null || this.appList.ads.length < 1) {
				return false;
			}

			this.shownList = this.appList.selectAds(24, AppConfig.context);

			this.shownList.shuffle();
			// Sixteen cells fill four rows of the four-column grid.
			this.shownList.truncate(16);
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}

		return ret;
	}

	/**
	 * 尝试展示需要给用户展示的内容
	 */
	public void tryShow() {
		// With no network it returns silently and posts nothing.
		if (!Util.isNetworkAvailable(AppConfig.context))
			// 网络未打开返回
			return;

		try {
			sendShowMessage();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Each onCreate replaces the static image loader.
		AppConfig.imageLoader = new ImageLoader(AppConfig.context);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		// Each onStart creates a new queue; onStop stops whichever queue is current.
		AppConfig.taskQueue = new TaskQueue();
	}

	@Override
	public void onStop() {
		if (AppConfig.taskQueue != null) {
			AppConfig.taskQueue.stop();
		}
	}


}
