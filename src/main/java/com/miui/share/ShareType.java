/*
 * Packs a share target into one int flag made of three 8-bit fields, and offers getters that mask
 * and shift each field back out. Each named flag combines a type (none, MILIAO, WECHAT, WEIBO or
 * customization) with a subtype and a channel (ACTION_SEND, SDK, SERVER or SDK_SERVER).
 * buildCustomizedShareFlag makes flags whose type byte is 0xFF.
 */
package com.miui.share;

public class ShareType {
    public final static int SHARE_SHIFT_TYPE        = 0;
    public final static int SHARE_SHIFT_SUBTYPE     = 8;
    public final static int SHARE_SHIFT_CHANNEL     = 16;
    /**
     * Each mask selects one byte in place. For example, SHARE_MASK_CHANNEL is 0xFF << 16 =
     * 0xFF0000.
     */
    public final static int SHARE_MASK_TYPE         = 0xFF << SHARE_SHIFT_TYPE;
    public final static int SHARE_MASK_SUBTYPE      = 0xFF << SHARE_SHIFT_SUBTYPE;
    public final static int SHARE_MASK_CHANNEL      = 0xFF << SHARE_SHIFT_CHANNEL;

    public final static int SHARE_TYPE_NONE         = 0x00;
    public final static int SHARE_TYPE_MILIAO       = 0x01;
    public final static int SHARE_TYPE_WECHAT       = 0x02;
    public final static int SHARE_TYPE_WEIBO        = 0x03;
    public final static int SHARE_TYPE_CUSTOMIZATION = 0xFF;

    public final static int SHARE_SUBTYPE_DEFAULT   = 0x00;
    public final static int SHARE_SUBTYPE_WECHAT_DEFAULT = 0x00;
    public final static int SHARE_SUBTYPE_WECHAT_TIMELINE = 0x01;

    public final static int SHARE_CHANNEL_ACTION_SEND = 0x00;
    public final static int SHARE_CHANNEL_SDK       = 0x01;
    public final static int SHARE_CHANNEL_SERVER    = 0x02;
    public final static int SHARE_CHANNEL_SDK_SERVER = 0x03;

    // Flag layout: type in bits 0-7, subtype in bits 8-15, channel in bits 16-23
    public final static int SHARE_FLAG_DEFAULT      = (SHARE_TYPE_NONE << SHARE_SHIFT_TYPE) | (SHARE_SUBTYPE_DEFAULT << SHARE_SHIFT_SUBTYPE) | (SHARE_CHANNEL_ACTION_SEND << SHARE_SHIFT_CHANNEL);
    /**
     * Both SHARE_FLAG_MORE and SHARE_FLAG_DEFAULT work out to 0, so the flag value alone cannot
     * tell them apart.
     */
    public final static int SHARE_FLAG_MORE         = (SHARE_TYPE_NONE << SHARE_SHIFT_TYPE) | (SHARE_SUBTYPE_DEFAULT << SHARE_SHIFT_SUBTYPE) | (SHARE_CHANNEL_ACTION_SEND << SHARE_SHIFT_CHANNEL);
    @Deprecated
    public final static int SHARE_FLAG_MILIAO_ACTION_SEND = (SHARE_TYPE_MILIAO << SHARE_SHIFT_TYPE) | (SHARE_SUBTYPE_DEFAULT << SHARE_SHIFT_SUBTYPE) | (SHARE_CHANNEL_ACTION_SEND << SHARE_SHIFT_CHANNEL);
    public final static int SHARE_FLAG_WECHAT_ACTION_SEND = (SHARE_TYPE_WECHAT << SHARE_SHIFT_TYPE) | (SHARE_SUBTYPE_DEFAULT << SHARE_SHIFT_SUBTYPE) | (SHARE_CHANNEL_ACTION_SEND << SHARE_SHIFT_CHANNEL);
    public final static int SHARE_FLAG_WEIBO_ACTION_SEND  = (SHARE_TYPE_WEIBO << SHARE_SHIFT_TYPE) | (SHARE_SUBTYPE_DEFAULT << SHARE_SHIFT_SUBTYPE) | (SHARE_CHANNEL_ACTION_SEND << SHARE_SHIFT_CHANNEL);
    @Deprecated
    public final static int SHARE_FLAG_MILIAO_SDK = (SHARE_TYPE_MILIAO << SHARE_SHIFT_TYPE) | (SHARE_SUBTYPE_DEFAULT << SHARE_SHIFT_SUBTYPE) | (SHARE_CHANNEL_SDK << SHARE_SHIFT_CHANNEL);
    public final static int SHARE_FLAG_WECHAT_SDK = (SHARE_TYPE_WECHAT << SHARE_SHIFT_TYPE) | (SHARE_SUBTYPE_WECHAT_DEFAULT << SHARE_SHIFT_SUBTYPE) | (SHARE_CHANNEL_SDK << SHARE_SHIFT_CHANNEL);
    /**
     * Worked value: 0x02 | (0x01 << 8) | (0x01 << 16) = 0x010102.
     */
    public final static int SHARE_FLAG_WECHAT_SDK_TIMELINE = (SHARE_TYPE_WECHAT << SHARE_SHIFT_TYPE) | (SHARE_SUBTYPE_WECHAT_TIMELINE << SHARE_SHIFT_SUBTYPE) | (SHARE_CHANNEL_SDK << SHARE_SHIFT_CHANNEL);
    public final static int SHARE_FLAG_WEIBO_SDK  = (SHARE_TYPE_WEIBO << SHARE_SHIFT_TYPE) | (SHARE_SUBTYPE_DEFAULT << SHARE_SHIFT_SUBTYPE) | (SHARE_CHANNEL_SDK << SHARE_SHIFT_CHANNEL);
    @Deprecated
    public final static int SHARE_FLAG_WEIBO_SHARE_SERVER  = (SHARE_TYPE_WEIBO << SHARE_SHIFT_TYPE) | (SHARE_SUBTYPE_DEFAULT << SHARE_SHIFT_SUBTYPE) | (SHARE_CHANNEL_SERVER << SHARE_SHIFT_CHANNEL);
    /**
     * Worked value: 0x03 | (0x00 << 8) | (0x03 << 16) = 0x030003.
     */
    public final static int SHARE_FLAG_WEIBO_SHARE_SDK_SERVER = (SHARE_TYPE_WEIBO << SHARE_SHIFT_TYPE) | (SHARE_SUBTYPE_DEFAULT << SHARE_SHIFT_SUBTYPE) | (SHARE_CHANNEL_SDK_SERVER << SHARE_SHIFT_CHANNEL);

    public static int getShareType(int shareFlag) {
        // For 0x010102, masking with 0xFF gives 0x02, which is WECHAT, and a shift of 0 leaves it
        // unchanged.
        return (shareFlag & SHARE_MASK_TYPE) >> SHARE_SHIFT_TYPE;
    }

    public static int getShareSubType(int shareFlag) {
        // For 0x010102, (0x010102 & 0xFF00) >> 8 = 0x01, which is the timeline subtype.
        return (shareFlag & SHARE_MASK_SUBTYPE) >> SHARE_SHIFT_SUBTYPE;
    }

    public static int getShareChannel(int shareFlag) {
        // Masking before shifting keeps bits above 23 out of the result. Because the mask also
        // clears the sign bit, the signed >> always gives a value in 0..255.
        return (shareFlag & SHARE_MASK_CHANNEL) >> SHARE_SHIFT_CHANNEL;
    }

    public static int buildCustomizedShareFlag(int id) {
        // Puts id into the subtype byte and sets the type to 0xFF. For example, id 5 gives 0x5FF.
        // An id above 0xFF spills into the channel byte: id 0x105 gives 0x105FF, whose subtype
        // reads back as 0x05 and whose channel reads back as 0x01.
        return (id << SHARE_SHIFT_SUBTYPE) | SHARE_TYPE_CUSTOMIZATION;
    }
}
