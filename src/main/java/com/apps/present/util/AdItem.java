/*
 * Holds one ad's text fields as plain public strings, plus a final back-reference to the AdList
 * that created it.
 */
package com.apps.present.util;

/**
 * One ad as AdDatabase.loadAds reads it from the ads table. An item made by AdList.initAds keeps
 * every field null until it is filled.
 */
public class AdItem {
	public String id;
	public String name;
	public String icon;
	public String intro;
	public String packageName;
	public String appUrl;
	public String bigPic;
	public String isLock;
	final AdList list;

	public AdItem(AdList list) {
		this.list = list;
	}
}
