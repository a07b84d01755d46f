/*
 * Binds one Buff to a row: its name, a description that is hidden when empty, and a button whose
 * look and clickability depend on whether the buff is enabled. initialize must run before updateUI
 * because it looks up the views and stores the listener. A click on a buff that is not enabled
 * hands that buff to the listener.
 */
package com.xiaomi.vip.ui.buff;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.protocol.Buff;
import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.ui.widget.ClickButton;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.ViewHolderCreator;

public class BuffViewHolder {
    /**
     * Public so that UpgradeBoostAdapter can pass it to createItemView.
     */
    public static final BaseListAdapter.IHolderFactory FACTORY = ViewHolderCreator.createForStaticClass(BuffViewHolder.class);
    private TextView mBuffName;
    private TextView mBuffDesc;
    private ClickButton mActiveButton;
    private BuffActiveListener mListener;

    public void initialize(View root, BuffActiveListener listener) {
        mBuffName = (TextView) root.findViewById(R.id.buff_name);
        mBuffDesc = (TextView) root.findViewById(R.id.desc);
        mActiveButton = (ClickButton) root.findViewById(R.id.btn);
        mListener = listener;
    }

    public void updateUI(final Buff buff) {
        // A null buff leaves the row showing whatever it was last bound to.
        if (buff == null) {
            return;
        }
        mBuffName.setText(buff.buffName);
        mBuffDesc.setText(buff.buffDescription);
        mBuffDesc.setVisibility(ContainerUtil.isEmpty(buff.buffDescription) ? View.GONE : View.VISIBLE);
        Resources res = MiVipAppDelegate.getApp().getResources();
        // An enabled buff gets a disabled button, and its listener is cleared so a recycled row
        // does not keep the previous buff's click handler.
        if (buff.enabled) {
            mActiveButton.setText(res.getString(R.string.boost_received));
            mActiveButton.setTextColor(res.getColor(R.color.gray_button));
            mActiveButton.setEnabled(false);
            mActiveButton.setOnClickListener(null);
        } else {
            mActiveButton.setText(res.getString(R.string.boost_receive));
            mActiveButton.setTextColor(res.getColor(R.color.text_begin_task));
            mActiveButton.setEnabled(true);
            // The buff is captured as final. mListener is read at click time, so with no listener
            // a click does nothing.
            mActiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onBuffActive(buff);
                    }
                }
            });
        }
    }

    public interface BuffActiveListener {
        void onBuffActive(Buff buff);
    }
}
