/*
 * List item for a traffic-pieces suite. It wraps the suite, its pieces info and a description
 * string in a TrafficPiecesInfoImp, which the view holder reads through
 * TrafficPiecesInfoInterface. getView obtains the row view through the adapter's createItemView
 * with the holder factory and layout, then binds the holder and keeps it in the holder field.
 */
package com.xiaomi.vip.ui.tasklist;

import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.protocol.TrafficPiecesElemInfo;
import com.xiaomi.vip.protocol.TrafficPiecesInfo;
import com.xiaomi.vip.protocol.TrafficPiecesSuite;
import com.xiaomi.vip.utils.ContainerUtil;

class TrafficPiecesItemInfo extends ItemInfo {
    final TrafficPiecesSuite trafficPiecesSuite;
    final TrafficPiecesInfoImp imp;

    TrafficPiecesViewHolder holder;

    public interface TrafficPiecesInfoInterface {
        String getTitle();
        String getDescription();
        int getCount();

        /**
         * page is a zero-based index that must stay below getCount.
         */
        TrafficPiecesElemInfo getTrafficPiscesElem(int page);
    }

    public static class TrafficPiecesInfoImp implements TrafficPiecesInfoInterface {
        final TrafficPiecesSuite trafficPiecesSuite;
        final TrafficPiecesInfo trafficPiecesInfo;
        final String desc;

        public TrafficPiecesInfoImp(TrafficPiecesSuite trafficPiecesSuite, TrafficPiecesInfo trafficPiecesInfo, String desc) {
            this.trafficPiecesSuite = trafficPiecesSuite;
            this.trafficPiecesInfo = trafficPiecesInfo;
            this.desc = desc;
        }

        @Override
        public String getTitle() {
            // Falls back to the exchange_traffic string when the suite's outerTitle has no data.
            return ContainerUtil.hasData(trafficPiecesSuite.outerTitle) ? trafficPiecesSuite.outerTitle :
                    MiVipAppDelegate.getApp().getString(R.string.exchange_traffic);
        }

        @Override
        public String getDescription() {
            return desc;
        }

        @Override
        public int getCount() {
            // Number of entries in the pisces array, as reported by ContainerUtil.getSize.
            return ContainerUtil.getSize(trafficPiecesInfo.pisces);
        }

        @Override
        public TrafficPiecesElemInfo getTrafficPiscesElem(int page) {
            // Indexes the array directly, so a page outside 0 to getCount()-1 throws.
            return trafficPiecesInfo.pisces[page];
        }
    }

    TrafficPiecesItemInfo(TrafficPiecesSuite trafficPiecesSuite, TrafficPiecesInfo trafficPiecesInfo, String desc) {
        this.imp = new TrafficPiecesInfoImp(trafficPiecesSuite, trafficPiecesInfo, desc);
        this.trafficPiecesSuite = trafficPiecesSuite;
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public View getView(TaskListAdapter adapter, View view, ViewGroup parent) {
        view = adapter.createItemView(view, TrafficPiecesViewHolder.FACTORY, R.layout.task_list_traffic_pieces_item, parent);
        // Assumes the view's tag holds a TrafficPiecesViewHolder; otherwise the cast fails.
        holder = (TrafficPiecesViewHolder) view.getTag();
        holder.updateUI(trafficPiecesSuite, imp);
        return view;
    }

}
