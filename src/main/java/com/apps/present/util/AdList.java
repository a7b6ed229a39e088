package com.apps.present.util;

import android.content.Context;

public class AdList {
	public AdItem ads[];
	public int size;
	public int totalCount;
	public AdList() {
		size = 0;
	}

	/**
	 * Returns exactly i slots. Ads shown fewer than four times are picked first. Topping up runs
	 * only when at least two slots remain. Slots left unfilled keep the blank items from initAds.
	 */
	public AdList selectAds(int i, Context context) {
		int k = 0;
		AdDatabase adDatabase = AdDatabase.create(context);
		AdList adList = new AdList();
		adList.initAds(i);
		// first take ads shown fewer than four times
		for (int j = 0; j < ads.length; j++) {
			if (ads[j] != null && ads[j].id != null) {
				if (k + 1 > i)
					break;
				int ai[] = adDatabase.getStats(ads[j].id);
				if (ai[0] < 4 && ads[j] != null) {
					adList.ads[k] = ads[j];
					k++;
				}
			}
		}
		
		// fill the remaining slots from the start of the list
		int l = i - k;
		if(l > 1){
			
			for(int j2 =0; j2<l && j2<ads.length; j2++){
				if(ads[j2] != null && ads[j2].id != null){
					adList.ads[k] = ads[j2];
					k++;
				}
			}
		}
		
		return adList;
	}

	public void shuffle() {
		// Swaps each position with a randomly chosen one, which may be the same position.
		for (int i = 0; i < ads.length; i++) {
			int rig = (int) (Math.random() * ads.length);
			AdItem ad = ads[i];
			ads[i] = ads[rig];
			ads[rig] = ad;
		}

	}

	public void initAds(int paramInt) {
		this.ads = new AdItem[paramInt];
		for (int i = paramInt - 1;; i--) {
			if (i < 0) {
				return;
			}
			
			this.ads[i] = new AdItem(this);
		}
	}

	/**
	 * n must not exceed ads.length.
	 */
	public void truncate(int n) {
		AdItem[] temp = new AdItem[n];
		System.arraycopy(ads, 0, temp, 0, n);
		ads = temp;
	}
}
