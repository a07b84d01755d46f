/*
 * Reads weekly rank history from protocol objects: the current week, the earlier weeks, a display
 * string for the current rank, the rank change, and whether two banners match. The current week is
 * element 0 of weeklyScoreRanks, and only when includeCurWeek is set.
 */
package com.xiaomi.vip.utils;

import android.text.TextUtils;

import com.xiaomi.vip.model.SettingsModel;
import com.xiaomi.vip.protocol.RankInfoElement;
import com.xiaomi.vip.protocol.WeeklyRankHistory;
import com.xiaomi.vip.protocol.WeeklyScoreRank;
import com.xiaomi.vip.protocol.WeeklyScoreRankExt;

import java.util.ArrayList;
import java.util.List;

public class RankUtils {
	private static final String TAG = "RankUtils";

	public static final String DEFAULT_RANK_VALUE = "--";

	public static WeeklyScoreRank getCurrentWeekRank(WeeklyRankHistory history) {
		if (null == history
				|| ContainerUtil.isEmpty(history.weeklyScoreRanks)
				|| !history.includeCurWeek) {
			return null;
		}

		return history.weeklyScoreRanks[0];
	}

	/**
	 * Returns an empty list for null or empty history. When skipCurrent is requested and the
	 * history includes the current week, element 0 is left out.
	 */
	public static List<WeeklyScoreRank> getWeekRankHistory(WeeklyRankHistory history, boolean skipCurrent) {
		List<WeeklyScoreRank> ret = new ArrayList<WeeklyScoreRank>();
		if (null != history && ContainerUtil.hasData(history.weeklyScoreRanks)) {
			boolean skipCur = skipCurrent && history.includeCurWeek;
			int begin = skipCur ? 1 : 0;
			int end = ContainerUtil.getSize(history.weeklyScoreRanks);
			for (int i = begin; i < end; i++) {
				ret.add(history.weeklyScoreRanks[i]);
			}
		}

		return ret;
	}

	public static String getCurrentWeekRankRepresentation(WeeklyRankHistory history) {
		WeeklyScoreRank currentWeekData = RankUtils.getCurrentWeekRank(history);
		String rank = null;
		if (null == currentWeekData) {
			rank = DEFAULT_RANK_VALUE;
		} else {
			long currentRankValue = currentWeekData.getCurrentRank();
			// Shows "--" when there is no current-week entry, when the rank is 0 or negative, or
			// when settings forbid weekly rank.
			if (currentRankValue <= 0 || SettingsModel.isForbidWeeklyRank()) {
				rank = DEFAULT_RANK_VALUE;
			} else {
				rank = String.valueOf(currentRankValue);
			}
		}
		return rank;
	}

	public static int getRankTrend(RankInfoElement rankInfoElement) {
		long lastRank = rankInfoElement.getLastRank();
		long curRank = rankInfoElement.getCurrentRank();
		long rankTrendL = 0;
		// Positive means the rank improved: last 10 and current 3 give 7. A last rank of 0 or
		// below gives 0, whatever the current rank is.
		if (lastRank > 0) {
			rankTrendL = lastRank - curRank;
		}
		int rankTrend = 0;
		if (rankTrendL < Integer.MIN_VALUE || rankTrendL > Integer.MAX_VALUE) {
			MvLog.error(TAG, "Out of int range %s", rankTrendL);
		}
		rankTrend = (int) rankTrendL;
		return rankTrend;
	}

	public static boolean isSameBanner(WeeklyScoreRankExt l, WeeklyScoreRankExt r) {
		boolean same = false;
		if (null == l || null == r) {
			same = null == l && null == r;
		} else if (ContainerUtil.hasData(l.fullUrl)) {
			same = TextUtils.equals(l.fullUrl, r.fullUrl);
		} else {
			same = TextUtils.equals(l.iconUrl, r.iconUrl)
					&& TextUtils.equals(l.caption, r.caption)
					&& TextUtils.equals(l.bgColor, r.bgColor);
		}

		return same;
	}
}
