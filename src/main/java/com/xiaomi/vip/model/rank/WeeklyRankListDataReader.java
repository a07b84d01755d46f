/*
 * Adapts the generic rank reader to the weekly score ranking. It names the request type and
 * unpacks a WeeklyScoreRankResult into the ranked list and the current user's own entry. It also
 * keeps the response's client extension in a field, which is filled from each response or from
 * saveExtension. The extension is stored as JSON under the "Extension" key, so loadExtension can
 * fall back to the stored copy when the field is empty.
 */
package com.xiaomi.vip.model.rank;

import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.data.VipDataStore;
import com.xiaomi.vip.protocol.JsonParser;
import com.xiaomi.vip.protocol.RankInfo;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.WeeklyScoreRank;
import com.xiaomi.vip.protocol.WeeklyScoreRankExt;
import com.xiaomi.vip.protocol.WeeklyScoreRankResult;
import com.xiaomi.vip.utils.ContainerUtil;

import java.util.Arrays;
import java.util.List;

public class WeeklyRankListDataReader extends AbsRankDataReader<WeeklyScoreRank> {

    protected static final String EXTENSION = "Extension";
    private WeeklyScoreRankExt mExtCache;

    @Override
    protected RequestType getRequestType() {
        return RequestType.WEEKLY_RANK_LIST;
    }

    @Override
    protected List<WeeklyScoreRank> getRangeData(RankInfo r) {
        WeeklyScoreRankResult WeeklyScoreRankInfo = (WeeklyScoreRankResult) r;
        // An empty or missing array yields null rather than an empty list; Arrays.asList wraps the
        // existing array as a fixed-size view.
        return ContainerUtil.hasData(WeeklyScoreRankInfo.weeklyScoreRanks) ? Arrays.asList(WeeklyScoreRankInfo.weeklyScoreRanks) : null;
    }

    @Override
    WeeklyScoreRank getCurrentUserRankInfo(RankInfo r) {
        WeeklyScoreRankResult WeeklyScoreRankInfo = (WeeklyScoreRankResult) r;
        return WeeklyScoreRankInfo.weeklyScoreRank;
    }

    @Override
    Object getExtensionData(VipResponse res) {
        WeeklyScoreRankExt ext = res.isSuccess() && res.value instanceof WeeklyScoreRankResult
                ? ((WeeklyScoreRankResult) res.value).clientExtension : null;
        // A failed response, or one carrying another result type, sets the field to null, so the
        // next loadExtension reads from the store instead.
        return mExtCache = ext;
    }

    @Override
    public Object loadExtension(VipDataStore pref) {
        return mExtCache != null ? mExtCache :
                JsonParser.parseJsonObject(pref.getString(EXTENSION), WeeklyScoreRankExt.class);
    }

    @Override
    public void saveExtension(VipDataStore pref, Object obj) {
        mExtCache = obj instanceof WeeklyScoreRankExt ? (WeeklyScoreRankExt) obj : null;
        // A null obj is stored as an empty string and clears the field; any other obj is written
        // as JSON.
        pref.setString(EXTENSION, null == obj ? "" : JsonParser.toJson(obj));
    }
}
