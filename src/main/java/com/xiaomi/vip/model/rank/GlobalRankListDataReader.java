/*
 * Decodes global rank responses of type RANK: list entries come from userScoreRankInfoList, the
 * current user from currentUserScoreRankInfo, and there is no extension data, so nothing is saved
 * or loaded.
 */
package com.xiaomi.vip.model.rank;

import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.data.VipDataStore;
import com.xiaomi.vip.protocol.RankInfo;
import com.xiaomi.vip.protocol.RankInfoElement;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.utils.ContainerUtil;

import java.util.Arrays;
import java.util.List;

public class GlobalRankListDataReader extends AbsRankDataReader<RankInfoElement> {

    @Override
    protected RequestType getRequestType() {
        return RequestType.RANK;
    }

    @Override
    protected List<RankInfoElement> getRangeData(RankInfo rankInfo) {
        // An empty array yields null rather than an empty list; mergeDataAndNotify then keeps the
        // current list.
        return ContainerUtil.hasData(rankInfo.userScoreRankInfoList) ? Arrays.asList(rankInfo.userScoreRankInfoList) : null;
    }

    @Override
    RankInfoElement getCurrentUserRankInfo(RankInfo rankInfo) {
        return rankInfo.currentUserScoreRankInfo;
    }

    @Override
    Object getExtensionData(VipResponse res) {
        return null;
    }

    @Override
    void saveExtension(VipDataStore pref, Object extension) {
        return;
    }

    @Override
    Object loadExtension(VipDataStore pref) {
        return null;
    }
}
