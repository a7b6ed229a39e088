/*
 * Static helpers for an ad module: they load bitmaps from a URL or from classpath assets scaled to
 * screen density, list installed and home-screen packages, hash strings with MD5, and check
 * network, keyguard and preference flags. getDeviceId builds a stable device identifier, and saves
 * a generated one in shared preferences when the system gives none. The one instance method
 * family, fillImage, shows a cached bitmap from AppConfig.imageLoader when it has one and
 * otherwise queues an AsyncBitmapLoader on AppConfig.taskQueue. Several helpers read settings
 * through AppConfig.getPreferences, so AppConfig has to be set up before they are called.
 */
package com.apps.present.util;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.apps.present.AppConfig;
import com.apps.present.cache.CacheEntry;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class Util {

	public static String bgImageName = "bg.png";

	/**
	 * Blocks the calling thread on the network. Any exception, including an undecodable stream,
	 * gives null, and no timeout is set on the connection.
	 */
	public static Bitmap downloadBitmap(String imageUrl) {
		Bitmap bitmap = null;
		try {
			URL url = new URL(imageUrl);
			InputStream in = new BufferedInputStream(url.openConnection().getInputStream());
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public static BitmapDrawable getBitmapDrawable(Context context, String name) {
		return new BitmapDrawable(loadScaledAsset(context, name));
	}

	/**
	 * With flag true, every installed package name is returned. saveAds calls this with false to
	 * build the list of installed packages it skips.
	 */
	public static ArrayList getInstalledPackages(Context context, boolean flag) {
		List packageinfos = context.getPackageManager().getInstalledPackages(0);
		ArrayList packages = new ArrayList();
		Iterator iterator = packageinfos.iterator();
		do {
			if (!iterator.hasNext())
				break;
			PackageInfo info = (PackageInfo) iterator.next();
			// without flag, system apps are left out of the list
			if (!flag && ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1 || (info.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 1))
				continue;
			packages.add(info.applicationInfo.packageName);
		} while (true);

		return packages;

	}

	public static void setBackgroundImage(Context context, View view, String bgName) {
		view.setBackgroundDrawable(getBitmapDrawable(context, bgName));

	}

	/**
	 * Filled by the first isLauncherForeground call and reused after that, from whichever context
	 * made that first call.
	 */
	private static ActivityManager activityManager;

	/**
	 * True when the package of the top running task's activity belongs to any app that handles the
	 * HOME intent.
	 */
	public static boolean isLauncherForeground(Context context) {
		if (activityManager == null)
			activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List pkgs = getHomePackages(context);
		if (pkgs.contains(((ActivityManager.RunningTaskInfo) activityManager.getRunningTasks(1).get(0)).topActivity
				.getPackageName()))
			return true;
		else
			return false;
	}

	/**
	 * Linear scan with exact, case-sensitive equality; a null s never matches, so it gives false.
	 */
	public static boolean containsString(Context context, String s, List packages) {
		boolean flag = false;
		Iterator iterator = packages.iterator();
		do {
			if (!iterator.hasNext())
				break;
			String entry = (String) iterator.next();
			if (entry.equals(s)) {
				flag = true;
				break;
			}
		} while (true);

		return flag;

	}

	/**
	 * Densities up to 1.5 are scaled by 0.7 times the density and higher ones by the density
	 * itself. At density 1.0 a 100px asset becomes 70px, at 1.5 it becomes 105px and at 2.0 it
	 * becomes 200px. A missing asset or any other failure returns null.
	 */
	public static Bitmap loadScaledAsset(Context context, String s) {
		Bitmap bitmap = null;
		try {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
			InputStream inputstream = openAssetStream(context, s);
			Bitmap bitmap1 = BitmapFactory.decodeStream(inputstream);
			Matrix matrix = new Matrix();
			if (displaymetrics.density <= 1.5F)
				matrix.postScale(0.7F * displaymetrics.density, 0.7F * displaymetrics.density);
			else
				matrix.postScale(displaymetrics.density, displaymetrics.density);
			bitmap = Bitmap.createBitmap(bitmap1, 0, 0, bitmap1.getWidth(), bitmap1.getHeight(), matrix, false);
			if (inputstream != null)
				inputstream.close();
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Returns the digest of the UTF-8 bytes as 32 lowercase hex characters.
	 */
	public static String md5(String s) {
		byte bytebuffer[];
		try {
			MessageDigest messagedigest = MessageDigest.getInstance("MD5");
			bytebuffer = messagedigest.digest(s.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException nosuchalgorithmexception) {
			throw new RuntimeException("Huh, MD5 should be supported?", nosuchalgorithmexception);
		} catch (UnsupportedEncodingException unsupportedencodingexception) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", unsupportedencodingexception);
		}
		StringBuilder stringbuilder = new StringBuilder(2 * bytebuffer.length);
		int i = bytebuffer.length;
		int j = 0;
		do {
			if (j >= i)
				break;
			// The char cast sign-extends negative bytes, and masking with 255 brings back the
			// unsigned value. A byte below 16, such as 0x0a, gets a leading zero so it prints as
			// "0a".
			char c = (char) bytebuffer[j];
			if ((c & 255) < 16)
				stringbuilder.append("0");
			stringbuilder.append(Integer.toHexString(c & 255));
			j++;
		} while (true);
		return stringbuilder.toString();
	}

	public static final boolean isKeyguardLocked(Context context) {
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return keyguardManager.inKeyguardRestrictedInputMode();
	}

	/**
	 * Without the network-state permission the state can't be read, so the method returns true.
	 * With the permission it reports true only for a connected Wi-Fi or mobile network.
	 */
	public static boolean isNetworkAvailable(Context context) {
		if (context == null)
			return false;
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
			return true;
		NetworkInfo networkinfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (networkinfo == null)
			return false;
		int type = networkinfo.getType();
		// Any other active type counts as unavailable.
		if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_MOBILE) {
			return networkinfo.isConnected();
		} else {
			return false;
		}
	}

	/**
	 * Matches by substring: with stored types "1,3", s = "3" gives true, and s = "1" also matches
	 * "12". It returns false whenever the feature flag is off or s is null or empty.
	 */
	public static boolean isInWhiteList(Context context, String s) {
		String adTypes = AppConfig.getPreferences().getString(AppConfig.appAdTypeKey, "0");
		boolean flag = false;
		if (!isFeatureEnabled(context) || adTypes == null || adTypes.equals("")) {
			return false;
		} else {
			if (s != null && !s.equals("")) {
				if(adTypes.indexOf(s)>-1){
					flag = true;
				}
			}
			return flag;
		}
	}

	/**
	 * Tries the telephony device id first, then ANDROID_ID unless it is null or one of the two
	 * listed values. After that it tries a previously stored "device_id", and finally generates
	 * and stores a new value. Once stored, the same value comes back on every later call that
	 * reaches the preference step.
	 */
	public static String getDeviceId(Context context) {
		String s = "";
		TelephonyManager telephonymanager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		s = telephonymanager.getDeviceId();
		if (s == null || s.length() <= 0) {
			s = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (s == null || s.equals("9774d56d682e549c") || s.equals("0000000000000000")) {
				SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
				s = sharedpreferences.getString("device_id", null);
				if (s == null) {
					s = "9774d56d682e549c";
					try {
						String s1 = UUID.randomUUID().toString();
						MessageDigest messagedigest = MessageDigest.getInstance("MD5");
						messagedigest.update(s1.getBytes(), 0, s1.length());
						// %032X pads the digest to 32 uppercase hex characters, so taking the
						// first 16 is always in range. If hashing fails, the preset constant is
						// what gets stored.
						s = String.format("%032X", new Object[] { new BigInteger(1, messagedigest.digest()) });
						s = s.substring(0, 16);
					} catch (Exception exception) {
					}
					sharedpreferences.edit().putString("device_id", s).commit();
				}
			}
		}
		return s;
	}

	public static void launchPackage(Context context, String packageName) {
		PackageManager packagemanager = context.getPackageManager();
		Intent intent = packagemanager.getLaunchIntentForPackage(packageName);
		// A package with no launcher activity has no launch intent, and nothing is started.
		if (intent != null)
			context.startActivity(intent);
	}

	/**
	 * Reads from the classpath under /assets/ rather than through the AssetManager; a missing
	 * resource gives null, which loadScaledAsset turns into a null bitmap.
	 */
	private static InputStream openAssetStream(Context context, String name) {
		return Util.class.getResourceAsStream("/assets/" + name);
	}
	
	/**
	 * Off by default; isInWhiteList always returns false while this flag is off.
	 */
	public static boolean isFeatureEnabled(Context context) {
		return AppConfig.getPreferences().getBoolean(AppConfig.appIsOpenKey, false);
	}

	/**
	 * Collects the package name of every activity that resolves the HOME intent. A package with
	 * several such activities appears more than once, which contains() tolerates.
	 */
	private static List getHomePackages(Context context) {
		ArrayList list = new ArrayList();
		PackageManager packagemanager = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo resolveinfo;
		for (Iterator iterator = packagemanager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).iterator(); iterator.hasNext(); list
				.add(resolveinfo.activityInfo.packageName))
			resolveinfo = (ResolveInfo) iterator.next();

		return list;
	}

	/**
	 * Uses no callback, isPic true and priority 0.
	 */
	public void fillImage(String imgUrl, View view) {
		this.fillImage(imgUrl, view, null, true, 0);
	}

	/**
	 * The view must be an ImageView; any other view throws ClassCastException, which the catch
	 * prints. On a cache hit with a live bitmap, the image is set at once and the background is
	 * cleared. The callback then gets only the bounds decoded from the stored "<name>_img" file,
	 * and only when both sides are non-zero. A miss clears the image before queuing. A recycled
	 * hit goes to the queue without clearing the view.
	 */
	public void fillImage(String imgUrl, View view, fillImageCallBack callBack, boolean isPic, int priority) {
		if (imgUrl == null || imgUrl.equals(""))
			return;
		try {
			view.setTag(imgUrl);
			CacheEntry ce = new CacheEntry(imgUrl, System.currentTimeMillis());
			Bitmap icon = AppConfig.imageLoader.get(ce);
			if (icon != null) {
				if (!icon.isRecycled()) {
					((ImageView) view).setImageBitmap(icon);
					((ImageView) view).setBackgroundDrawable(null);
					if (AppConfig.imageLoader != null) {
						if (callBack != null) {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;

							String imgName = imgUrl.substring(
									imgUrl.lastIndexOf("/") + 1);
							BitmapFactory.decodeFile(
									AppConfig.imageLoader.getImageDir()
											+ imgName + "_img",
									options);
							if (options.outHeight != 0
									&& options.outWidth != 0) {
								callBack.callBack(options);
							}
						}
					}
					return;
				}

			} else {
				((ImageView) view).setImageBitmap(null);
			}

			AppConfig.taskQueue.enqueue(new AsyncBitmapLoader(this, imgUrl, ce, view, imgUrl, isPic, callBack), priority);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives options filled only with outWidth and outHeight, because fillImage decodes with
	 * inJustDecodeBounds set.
	 */
	public interface fillImageCallBack {
		public void callBack(BitmapFactory.Options options);
	}
}
