/*
 * Turns a flat list of badges into list rows and draws them. setAchievementList splits the badges
 * into owned and not owned, puts a title row before each group and follows it with content rows of
 * up to three badges, then replaces the whole row list and refreshes. A row's view type picks its
 * layout, so a recycled view only comes back to a row of the same kind. Icons load through one
 * shared image loader, and a tap on a badge goes to the listener set with setListener.
 */
package com.xiaomi.vip.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.protocol.Achievement;
import com.xiaomi.vip.protocol.AchievementList;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.ProtoUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Badge wall: a title row for the owned badges, then rows of badges, then the same for the badges
 * not owned yet (shown with a lock).
 */
public class AchievementsListAdapter extends BaseAdapter {
    /**
     * Only the very first title row uses this type, so it can have its own layout.
     */
    static final int TYPE_FIRST_TITLE = 0;
    static final int TYPE_TITLE = 1;
    static final int TYPE_CONTENT = 2;
    private static final int COLUMNS = 3;

    private final Context mContext;
    private final SimpleImageLoader mImageLoader = new SimpleImageLoader();
    /**
     * Replaced whole by setAchievementList and never changed in place.
     */
    private List<AchievementRow> mRows = new ArrayList<AchievementRow>();
    private OnAchievementItemClickListener mListener;

    public interface OnAchievementItemClickListener {
        void onClick(Achievement achievement);
    }

    /**
     * One list row: a title, which uses only type and owned, or up to COLUMNS badges with the
     * vertical padding set by arrangeElements.
     */
    static class AchievementRow {
        private final int mType;
        private final boolean mOwned;
        private final List<Achievement> mElements = new ArrayList<Achievement>();
        private int mTopMargin;
        private int mBottomMargin;

        AchievementRow(int type, boolean owned) {
            mType = type;
            mOwned = owned;
        }

        int getType() {
            return mType;
        }
    }

    public AchievementsListAdapter(Context context) {
        mContext = context;
    }

    public void setListener(OnAchievementItemClickListener listener) {
        mListener = listener;
    }

    public void setAchievementList(AchievementList achievementList) {
        List<AchievementRow> rows = new ArrayList<AchievementRow>();
        // A null list, or one without entries, leaves the adapter empty.
        if (achievementList != null && ContainerUtil.hasData(achievementList.getAll())) {
            Resources res = mContext.getResources();
            int margin = res.getDimensionPixelSize(R.dimen.grid_view_top_margin);
            // The last row of a group gets the top margin as its bottom padding. Other rows get
            // the middle margin less the top margin, so with the next row's top padding two rows
            // sit the middle margin apart, e.g. top 10 and middle 24 give 14 below plus 10 above,
            // which is 24.
            arrangeElements(rows, achievementList.getAll(), margin,
                    res.getDimensionPixelSize(R.dimen.grid_view_middle_margin) - margin);
        }
        mRows = rows;
        notifyDataSetChanged();
    }

    /**
     * Appends to rows a title row and rows of COLUMNS badges for the owned badges, then for the
     * others. Every badge row but the last of its group gets nonLastLineBottomPx below it.
     */
    static void arrangeElements(List<AchievementRow> rows, List<Achievement> achievements,
                                int topMarginPx, int nonLastLineBottomPx) {
        for (boolean owned : new boolean[]{true, false}) {
            List<Achievement> group = new ArrayList<Achievement>();
            for (Achievement a : achievements) {
                // Null entries are dropped; owned is compared as a boolean through
                // ProtoUtils.intAsBool, once for true and once for false.
                if (a != null && ProtoUtils.intAsBool(a.owned) == owned) {
                    group.add(a);
                }
            }
            // An empty group gets no title, so with no owned badges the title of the other group
            // becomes the first title.
            if (group.isEmpty()) {
                continue;
            }
            // The first row added to rows overall is the first title; rows is appended to, so a
            // non-empty list passed in makes every title plain.
            rows.add(new AchievementRow(rows.isEmpty() ? TYPE_FIRST_TITLE : TYPE_TITLE, owned));
            for (int i = 0; i < group.size(); i += COLUMNS) {
                AchievementRow row = new AchievementRow(TYPE_CONTENT, owned);
                // Chunks of COLUMNS: with 7 badges i is 0, 3 and 6, giving rows of 3, 3 and 1.
                row.mElements.addAll(group.subList(i, Math.min(group.size(), i + COLUMNS)));
                row.mTopMargin = topMarginPx;
                // For 7 badges the rows at 0 and 3 get nonLastLineBottomPx (3 < 7, 6 < 7) and the
                // row at 6 gets topMarginPx (9 >= 7).
                row.mBottomMargin = i + COLUMNS < group.size() ? nonLastLineBottomPx : topMarginPx;
                rows.add(row);
            }
        }
    }

    /**
     * Static, so it works from its arguments alone. A given convertView matches the row's type
     * because getItemViewType reports that type.
     */
    static View getView(View convertView, ViewGroup parent, AchievementRow row, Context ctx,
                        SimpleImageLoader loader, final OnAchievementItemClickListener listener) {
        LayoutInflater inflater = LayoutInflater.from(ctx);
        if (row.getType() != TYPE_CONTENT) {
            if (convertView == null) {
                // Title rows only inflate a layout here; the text is set on every call, since a
                // recycled title row may have belonged to the other group.
                convertView = inflater.inflate(row.getType() == TYPE_FIRST_TITLE
                        ? R.layout.achievement_list_first_title_item : R.layout.achievement_list_title_item,
                        parent, false);
            }
            TextView title = (TextView) convertView.findViewById(R.id.achievement_list_title);
            title.setText(row.mOwned ? R.string.achieved : R.string.unachieved);
            return convertView;
        }
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.achievement_list_content_item, parent, false);
            LinearLayout line = (LinearLayout) convertView;
            // A content row always holds COLUMNS element views, made once when it is inflated and
            // reused after that.
            for (int i = 0; i < COLUMNS; i++) {
                line.addView(inflater.inflate(R.layout.achievement_content_item_element, line, false));
            }
        }
        convertView.setPadding(0, row.mTopMargin, 0, row.mBottomMargin);
        LinearLayout line = (LinearLayout) convertView;
        for (int i = 0; i < COLUMNS; i++) {
            View element = line.getChildAt(i);
            // Empty slots in a short last row are INVISIBLE rather than GONE, so the filled slots
            // keep their columns. The click listener is cleared so a recycled slot does not act
            // for an old badge.
            if (i >= row.mElements.size()) {
                element.setVisibility(View.INVISIBLE);
                element.setOnClickListener(null);
                continue;
            }
            final Achievement achievement = row.mElements.get(i);
            element.setVisibility(View.VISIBLE);
            ImageView icon = (ImageView) element.findViewById(R.id.icon);
            // The default image goes in first, so a recycled view never shows the previous badge's
            // icon while the new one loads or when there is no URL.
            icon.setImageResource(R.drawable.achievement_default);
            if (ContainerUtil.hasData(achievement.getIconUrl())) {
                loader.load(achievement.getIconUrl(), R.drawable.achievement_default, icon);
            }
            ImageView lock = (ImageView) element.findViewById(R.id.lock);
            lock.setImageResource(R.drawable.achievement_lock);
            // The lock shows only on badges not owned.
            lock.setVisibility(row.mOwned ? View.GONE : View.VISIBLE);
            ((TextView) element.findViewById(R.id.name)).setText(achievement.badgeName);
            // With no listener set, the badges take no clicks.
            element.setOnClickListener(listener == null ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(achievement);
                }
            });
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public Object getItem(int position) {
        return mRows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so they change whenever setAchievementList replaces the rows.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 6;
    }

    @Override
    public int getItemViewType(int position) {
        return mRows.get(position).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(convertView, parent, mRows.get(position), mContext, mImageLoader, mListener);
    }
}
