/*
 * Adapts a user's weekly rank history into list rows showing the week, the rank text and a suffix,
 * with the rank text coloured by the user's level. setRankList converts a WeeklyRankHistory into
 * the list of WeeklyScoreRank entries that getCount and getView read, and setUserLevel supplies
 * the level used for the colour.
 */
package com.xiaomi.vip.ui.rank;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.protocol.WeeklyRankHistory;
import com.xiaomi.vip.protocol.WeeklyScoreRank;
import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.RankUtils;
import com.xiaomi.vip.utils.ViewHolderCreator;
import com.xiaomi.vip.utils.VipUtils;

import java.util.List;

public class RankHistoryListAdapter extends BaseListAdapter {
    /**
     * One factory shared by all instances, building a RankHistoryViewHolder for each newly
     * inflated row.
     */
    private static final IHolderFactory HOLDER_FACTORY = ViewHolderCreator.createForStaticClass(RankHistoryViewHolder.class);

    private List<WeeklyScoreRank> mRankList;
    /**
     * Stays 0 until setUserLevel is called.
     */
    private int mLevel;

    public RankHistoryListAdapter(Context context) {
        super(context);
    }

    /**
     * Replaces the list without sending a change notification, so refreshing the list view is up
     * to the caller.
     */
    public void setRankList(WeeklyRankHistory weeklyRankHistory) {
        mRankList = RankUtils.getWeekRankHistory(weeklyRankHistory, true);
    }

    public void setUserLevel(int level) {
        mLevel = level;
    }

    @Override
    public int getCount() {
        return ContainerUtil.getSize(mRankList);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // createItemView reuses convertView or inflates a new row with a holder from the factory;
        // the holder is then read back from the view's tag.
        convertView = createItemView(convertView, HOLDER_FACTORY, R.layout.weekly_rank_history_list_item, viewGroup);
        RankHistoryViewHolder viewHolder = (RankHistoryViewHolder) convertView.getTag();
        viewHolder.updateUI(mRankList.get(i), mLevel);
        return convertView;
    }

    public int getLevel() {
        return mLevel;
    }

    static class RankHistoryViewHolder {
        TextView timeView;
        TextView rankNoView;
        TextView rankNoSuffixView;

        RankHistoryViewHolder(View root) {
            timeView = (TextView) root.findViewById(R.id.time);
            rankNoView = (TextView) root.findViewById(R.id.rank_no);
            rankNoSuffixView= (TextView) root.findViewById(R.id.rank_no_suffix);
        }

        void updateUI(WeeklyScoreRank weeklyScoreRank, int level) {
            timeView.setText(weeklyScoreRank.weekNumDesc);
            rankNoView.setText(weeklyScoreRank.rankDesc);
            // The rank number and its suffix both take the colour for the level, looked up through
            // the application context.
            int color = VipUtils.getTabColorValue(MiVipAppDelegate.getApp(), level);
            rankNoView.setTextColor(color);
            rankNoSuffixView.setTextColor(color);
            // A detail text from the entry replaces the default suffix string when present.
            if (ContainerUtil.hasData(weeklyScoreRank.detailDesc)) {
                rankNoSuffixView.setText(weeklyScoreRank.detailDesc);
            } else {
                rankNoSuffixView.setText(R.string.rank_suffix);
            }
        }
    }
}
