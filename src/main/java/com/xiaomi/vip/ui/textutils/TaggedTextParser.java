/*
 * Turns text carrying simple markup, such as <color value='#ff0000'>…</color> or <fontSize
 * value='14'>…</fontSize>, into a Spannable with the tags removed. parseText scans the text with a
 * regex and builds a tree of TaggedText records; each record holds offsets into the string it was
 * parsed from and the records found inside its own content. appendTextWithoutTag then walks that
 * tree: it copies plain text, writes a newline for br, recurses into content and calls setSpan
 * over the range that content produced. Tags it does not know, or values that fail validation, are
 * stripped but leave their content unstyled.
 */
package com.xiaomi.vip.ui.textutils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.widget.TextView;

import com.xiaomi.vip.utils.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only support simple html tag
 */
public class TaggedTextParser {
    private static final String TAG_COLOR = "color";
    private static final String TAG_FONT_SIZE = "fontSize";
    private static final String TAG_BR = "br";
    private static final List<String> SUPPORT_TAG = new ArrayList<String>() {
        {
            add(TAG_COLOR);
            add(TAG_FONT_SIZE);
            add(TAG_BR);
        }
    };

    /**
     * These group indexes serve both patterns: in MARKUP_PATTERN group 1 is the whole opening tag,
     * while in TAG_PATTERN group 1 is the bare tag name and group 2 the quoted value.
     */
    private static final int IDX_TAG = 1;
    private static final int IDX_VALUE = 2;
    private static final int IDX_CONTENT = 3;

    private static final int IDX_END = 4;
    /**
     * Group 2 captures the tag name, and the back-reference makes the end tag repeat it. The lazy
     * content group needs at least one character, and a nested tag of the same name ends the outer
     * match at the first matching end tag.
     */
    private static final Pattern MARKUP_PATTERN = Pattern.compile("(<(\\w+).+?>)(.+?)(</\\2>)");
    /**
     * Only a single-quoted value attribute is read; an opening tag without one leaves tag and
     * value null, which setSpan treats as no style.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("<(\\w+)\\s+value='(.+?)'>");
    /**
     * Accepts # followed by three or four hex byte pairs, i.e. #RRGGBB or #AARRGGBB, both of which
     * Color.parseColor understands.
     */
    private static final String COLOR = "^#([0-9a-fA-F]{2}){3,4}$";

    private static final String VALUE_BR = "\n";

    /**
     * For example, "a<color value='#ff0000'>b</color>c" yields "abc" with a red span on [1,2).
     */
    public static Spannable parseTaggedText(Context ctx, String text) {
        List<TaggedText> taggedList = parseText(text);
        SpannableStringBuilder ss = new SpannableStringBuilder();
        appendTextWithoutTag(ctx, text, taggedList, ss);
        return ss;
    }

    public static void setTaggedText(TextView textView, String content) {
        textView.setText(ContainerUtil.isEmpty(content) ? content :
                parseTaggedText(textView.getContext(), content));
    }

    /**
     * Offsets in taggedList are relative to text, which in nested calls is only the parent's
     * content substring; this matches how parseText computed subTags.
     */
    private static void appendTextWithoutTag(Context ctx, String text, List<TaggedText> taggedList, SpannableStringBuilder ss) {
        int start = 0;
        for (TaggedText tagged : taggedList) {
            ss.append(text.substring(start, tagged.start));
            // Taken before the content is appended, so that after the recursion the span covers
            // exactly the output of the tag's content, including what nested tags produced.
            int offset = ss.length();
            if (TAG_BR.equals(tagged.tag)) {
                ss.append(VALUE_BR);
            } else {
                appendTextWithoutTag(ctx, text.substring(tagged.contentStart, tagged.contentEnd), tagged.subTags, ss);
                setSpan(ctx, tagged, ss, offset, ss.length());
            }
            start = tagged.end;
        }
        // Appends what follows the last tag, or the whole text when nothing matched.
        ss.append(text.substring(start, text.length()));
    }

    private static void setSpan(Context ctx, TaggedText tagged, Spannable sp, int start, int end) {
        TextAppearanceSpan span = null;
        if (TAG_COLOR.equals(tagged.tag)) {
            if (Pattern.matches(COLOR, tagged.value)) {
                span = new TextAppearanceSpan(null, 0, 0,
                        ColorStateList.valueOf(Color.parseColor(tagged.value)), null);
            }
        } else if (TAG_FONT_SIZE.equals(tagged.tag) && TextUtils.isDigitsOnly(tagged.value)) {
            // The value is in dp; e.g. '14' on a display with density 3 becomes 42 px, which
            // TextAppearanceSpan takes as a pixel size.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.valueOf(tagged.value),
                    ctx.getResources().getDisplayMetrics());
            span = new TextAppearanceSpan(null, 0,
                    (int) px, null, null);
        }

        if (span != null) {
            // With EXCLUSIVE_EXCLUSIVE, text that appendTextWithoutTag appends later, right after
            // end, stays outside the span.
            sp.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private static List<TaggedText> parseText(String text) {
        Matcher m = MARKUP_PATTERN.matcher(text);
        List<TaggedText> list = new ArrayList<>();
        while (m.find()) {
            TaggedText tagged = new TaggedText();
            String beginTag = m.group(IDX_TAG);
            String endTag = m.group(IDX_END);
            Matcher tagMatch = TAG_PATTERN.matcher(beginTag);
            if (tagMatch.find()) {
                tagged.tag = tagMatch.group(IDX_TAG);
                tagged.value = tagMatch.group(IDX_VALUE);
            }
            // For "a<color value='#ff0000'>b</color>c": start is 1, the 23-char opening tag gives
            // contentStart 24, end is 33, and the 8-char end tag gives contentEnd 25.
            tagged.start = m.start();
            tagged.contentStart = tagged.start + beginTag.length();
            tagged.end = m.end();
            tagged.contentEnd = tagged.end - endTag.length();
            // Parsing only the content makes child offsets relative to that content, not to text.
            tagged.subTags = parseText(m.group(IDX_CONTENT));
            list.add(tagged);
        }
        return list;
    }

    /**
     * One matched tag: start/end bound the whole markup and contentStart/contentEnd the inner
     * text, as offsets into the string that was parsed.
     */
    private static class TaggedText {
        public String tag;
        public String value;
        public int start;
        public int end;
        public int contentStart;
        public int contentEnd;
        public List<TaggedText> subTags = new ArrayList<>();

        @Override
        public String toString() {
            return "TaggedText{" +
                    "tag='" + tag + '\'' +
                    ", value='" + value + '\'' +
                    ", start=" + start +
                    ", end=" + end +
                    ", contentStart=" + contentStart +
                    ", contentEnd=" + contentEnd +
                    ", subTags=" + Arrays.toString(subTags.toArray()) +
                    '}';
        }
    }
}
