/*
 * Downloads an icon and a whole image together through MultipleImagesLoader and passes both
 * bitmaps to one callback. Results are looked up by URL in the loader's result map, so a null or
 * empty URL, or one with no entry, comes back as a null bitmap. The timeout flag applies only to
 * the whole image; the icon is always requested with false.
 */
package com.xiaomi.vip.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.xiaomi.vip.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PromptImagesLoader {

	public interface OnImageLoaded {
		void onLoadFinished(Bitmap iconImage, Bitmap wholeImages);
	}


	public void loadBoth(Context activity, final String iconUrl, final String wholeImageUrl, final OnImageLoaded hook) {
		loadBoth(activity, iconUrl, wholeImageUrl, true, hook);
	}

	public void loadBoth(Context activity, final String iconUrl, final String wholeImageUrl,
			boolean setWholeImageDownloadTimeout, final OnImageLoaded hook) {

		final MultipleImagesLoader.LoadUnitInfo loadUnitInfoForIcon = new MultipleImagesLoader.LoadUnitInfo(iconUrl, false);
		final MultipleImagesLoader.LoadUnitInfo loadUnitInfoForWholeImage = new MultipleImagesLoader.LoadUnitInfo(wholeImageUrl, setWholeImageDownloadTimeout);

		List<MultipleImagesLoader.LoadUnitInfo> allRequests = new ArrayList<MultipleImagesLoader.LoadUnitInfo>() {
			{
				add(loadUnitInfoForIcon);
				add(loadUnitInfoForWholeImage);
			}
		};
		MultipleImagesLoader imp = new MultipleImagesLoader();
		long performanceId = MvLog.beginTiming();
		// Timing starts before the batch and ends when the listener fires, so the log covers both
		// downloads.
		imp.loadAll(activity, allRequests, new MultipleImagesLoader.OnImagesLoadedListener() {

			@Override
			public void onLoadFinished(Map<String, MultipleImagesLoader.LoadUnitInfo> loadUnitInfoMap) {
				MvLog.endTiming(performanceId, "load both url %s %s", iconUrl, wholeImageUrl);
				if (hook != null) {
					// When iconUrl equals wholeImageUrl, both lookups go to the same map key.
					hook.onLoadFinished(
							findResultOf(loadUnitInfoMap, iconUrl), findResultOf(loadUnitInfoMap, wholeImageUrl));
				}
			}
		});
	}

	public void loadWholeImage(final BaseActivity activity, final String wholeImageUrl) {
		// A null icon URL makes findResultOf return null for the icon.
		loadBoth(activity, null, wholeImageUrl, null);
	}

	private static Bitmap findResultOf(final Map<String, MultipleImagesLoader.LoadUnitInfo> loadUnitInfoSet,
			String url) {
		if (ContainerUtil.isEmpty(url)) {
			return null;
		}
		MultipleImagesLoader.LoadUnitInfo loadUnitInfo = loadUnitInfoSet.get(url);
		return loadUnitInfo == null ? null : loadUnitInfo.outResult;
	}
}
