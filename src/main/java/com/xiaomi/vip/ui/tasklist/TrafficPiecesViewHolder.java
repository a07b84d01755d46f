/*
 * Binds up to three traffic-piece cells, a title and a tagged-text description for one list row.
 * Each of the first getCount() cells is shown, drawn with COLORS[i] and given a click listener.
 * That listener either shows a disabled-exchange toast or runs an exchange through a
 * TrafficToExperienceExchanger. Cells beyond the count are hidden. Tapping the header or the row
 * starts TrafficMallActivity.
 */
package com.xiaomi.vip.ui.tasklist;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.protocol.TrafficPiecesElemInfo;
import com.xiaomi.vip.protocol.TrafficPiecesSuite;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.ui.textutils.TaggedTextParser;
import com.xiaomi.vip.ui.trafficmall.TrafficMallActivity;
import com.xiaomi.vip.ui.trafficmall.TrafficMallViewAdapter;
import com.xiaomi.vip.ui.trafficmall.TrafficToExperienceExchanger;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.TrafficPiecesUtils;
import com.xiaomi.vip.utils.ViewHolderCreator;
import com.xiaomi.vip.utils.VipUtils;

class TrafficPiecesViewHolder {
    /**
     * First color row of the mall adapter, indexed by cell position in updateUI.
     */
    private static final int[] COLORS = TrafficMallViewAdapter.ContentViewHolder.COLORS[0];
    private static final int[] IDS = {R.id.fraction_1, R.id.fraction_2, R.id.fraction_3};

    public static final int MAX_PISCES = 3;
    /**
     * Sized by MAX_PISCES and filled by the constructor for each entry of IDS; both are three.
     */
    TrafficMallViewAdapter.ContentViewInnerHolder[] holders = new TrafficMallViewAdapter.ContentViewInnerHolder[MAX_PISCES];

    public static final BaseListAdapter.IHolderFactory FACTORY = new ViewHolderCreator(TrafficPiecesViewHolder.class);

    TextView title;
    TextView spannable;

    public TrafficPiecesViewHolder(View view) {
        for (int i = 0; i < IDS.length; i++) {
            holders[i] = new TrafficMallViewAdapter.ContentViewInnerHolder(view.findViewById(IDS[i]));
        }
        title = (TextView)view.findViewById(R.id.title);
        spannable = (TextView)view.findViewById(R.id.spannable);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                VipUtils.startActivity(context, new Intent(context, TrafficMallActivity.class), true, 3);
            }
        };
        view.findViewById(R.id.header).setOnClickListener(listener);
        view.setOnClickListener(listener);
    }

    public void updateUI(final TrafficPiecesSuite trafficPiecesSuite, TrafficPiecesItemInfo.TrafficPiecesInfoInterface trafficMallInfo) {
        // For example, a count of 2 shows and binds cells 0 and 1 and hides cell 2. Any pieces
        // past the third are never shown.
        for (int i = 0; i < MAX_PISCES; ++i) {
            final boolean show = i < trafficMallInfo.getCount();
            TrafficMallViewAdapter.ContentViewInnerHolder holder = holders[i];
            holder.show(show);
            if (!show) continue;
            holder.updateUI(MiVipAppDelegate.getApp(), trafficPiecesSuite, trafficMallInfo.getTrafficPiscesElem(i), COLORS[i]);
            // A new listener is set on every bind, so a recycled row acts on the current suite
            // rather than an earlier one.
            holder.setOnTrafficMallItemClickListener(new TrafficMallViewAdapter.OnTrafficMallItemClickListener() {
                @Override
                public void onClick(View view, TrafficPiecesSuite trafficPiecesSuite, TrafficPiecesElemInfo trafficPiecesElemInfo) {
                    // Pieces that are insufficient or locked only produce a toast, and no exchange
                    // starts.
                    if (TrafficPiecesUtils.isNotEnoughPiscesForExchange(trafficPiecesElemInfo) || TrafficPiecesUtils.isLocked(trafficPiecesElemInfo)) {
                        TrafficPiecesUtils.showDisabledExchangeToast(view.getContext(), trafficPiecesSuite, trafficPiecesElemInfo);
                        return;
                    }
                    Context context = view.getContext();

                    // The exchange needs a BaseActivity context. A null element also falls to the
                    // else branch, where only the context is logged.
                    if (context instanceof BaseActivity && trafficPiecesElemInfo != null) {
                        TrafficToExperienceExchanger exchanger = new TrafficToExperienceExchanger();
                        exchanger.setTrafficPisces(trafficPiecesSuite);
                        exchanger.exchange((BaseActivity)context, trafficPiecesElemInfo);
                    } else {
                        MvLog.error(this, "context %s is not of BaseActivity", context);
                        return;
                    }
                }

                @Override
                public void onHelp() {
                }
            });
        }

        title.setText(trafficMallInfo.getTitle());
        Spannable desc = getSpannable(trafficMallInfo);
        // A null description clears the text, so a reused row does not keep an earlier
        // description.
        if (desc != null) {
            spannable.setText(desc);
        } else {
            spannable.setText("");
        }
    }

    /**
     * Returns null when the description is empty or when parsing throws. Any exception from the
     * parser is caught and logged rather than passed on.
     */
    Spannable getSpannable(TrafficPiecesItemInfo.TrafficPiecesInfoInterface infoInterface) {
        Spannable spannable = null;
        String desc = infoInterface.getDescription();
        if (!ContainerUtil.isEmpty(desc)) {
            try {
                MvLog.debug(this, "parse tagged text %s", desc);
                spannable = TaggedTextParser.parseTaggedText(MiVipAppDelegate.getApp(), desc);
            } catch (Exception ignored) {
                MvLog.error(this, "failed to parse %s in %s", desc, infoInterface.getDescription());
            }
        }
        return spannable;
    }
}
