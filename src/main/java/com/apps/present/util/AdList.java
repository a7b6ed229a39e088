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
	 * Returns exactly count slots. Ads shown fewer than four times are picked first. Topping up runs
	 * only when at least two slots remain. Slots left unfilled keep the blank items from initAds.
	 */
	public AdList selectAds(int count, Context context) {
		int k = 0;
		AdDatabase adDatabase = AdDatabase.create(context);
		AdList adList = new AdList();
		adList.initAds(count);
		// first take ads shown fewer than four times
		for (int j = 0; j < ads.length; j++) {
			if (ads[j] != null && ads[j].id != null) {
				if (k + 1 > count)
					break;
				int stats[] = adDatabase.getStats(ads[j].id);
				if (stats[0] < 4 && ads[j] != null) {
					adList.ads[k] = ads[j];
					k++;
				}
			}
		}
		
		// fill the remaining slots from the start of the list
		int remaining = count - k;
		if(remaining > 1){
			
			for(int j2 =0; j2<remaining && j2<ads.length; j2++){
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
			int other = (int) (Math.random() * ads.length);
			AdItem ad = ads[i];
			ads[i] = ads[other];
			ads[other] = ad;
		}

	}

	public void initAds(int count) {
		this.ads = new AdItem[count];
		for (int i = count - 1;; i--) {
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
