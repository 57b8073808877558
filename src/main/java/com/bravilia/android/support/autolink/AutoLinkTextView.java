package com.bravilia.android.support.autolink;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Patterns;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TextView that, once its auto-link modes are enabled, colours @mentions and #hashtags and
 * turns e-mail addresses, web addresses and phone numbers into links. A colour left unset is the
 * view's link colour.
 */
public class AutoLinkTextView extends AppCompatTextView {

    /**
     * The look-behind stops an @ that follows a word character or another @ from starting a
     * mention, so the @ inside an e-mail address is not coloured as one.
     */
    private static final Pattern MENTION = Pattern.compile("(?<![\\w@])@\\w+");
    private static final Pattern HASHTAG = Pattern.compile("(?<![\\w#])#\\w+");

    private boolean autoLinkEnabled;
    private int mentionColor, hashtagColor, emailColor, urlColor, phoneColor;

    public AutoLinkTextView(Context context) {
        super(context);
    }

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableAutoLinkModes() {
        autoLinkEnabled = true;
        setMovementMethod(LinkMovementMethod.getInstance());
        setText(getText());
    }

    public void setMentionModeColor(int color) {
        mentionColor = color;
    }

    public void setHashtagModeColor(int color) {
        hashtagColor = color;
    }

    public void setEmailModeColor(int color) {
        emailColor = color;
    }

    public void setUrlModeColor(int color) {
        urlColor = color;
    }

    public void setPhoneModeColor(int color) {
        phoneColor = color;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Before the modes are enabled, and for null text, the text is passed on unmarked.
        if (!autoLinkEnabled || text == null) {
            super.setText(text, type);
            return;
        }
        SpannableString spannable = new SpannableString(text);
        mark(spannable, MENTION, mentionColor, null);
        mark(spannable, HASHTAG, hashtagColor, null);
        mark(spannable, Patterns.EMAIL_ADDRESS, emailColor, "mailto:");
        mark(spannable, Patterns.WEB_URL, urlColor, "");
        mark(spannable, Patterns.PHONE, phoneColor, "tel:");
        super.setText(spannable, BufferType.SPANNABLE);
    }

    /**
     * Colours each match not already marked; a non-null scheme also makes it a link. Phone
     * numbers need seven digits or more, so plain numbers stay text.
     */
    private void mark(SpannableString spannable, Pattern pattern, int color, String scheme) {
        Matcher matcher = pattern.matcher(spannable);
        while (matcher.find()) {
            int start = matcher.start(), end = matcher.end();
            if (spannable.getSpans(start, end, ForegroundColorSpan.class).length > 0
                    || ("tel:".equals(scheme) && matcher.group().replaceAll("\\D", "").length() < 7)) {
                continue;
            }
            String value = matcher.group();
            if (scheme != null) {
                String url = scheme.isEmpty() && !value.contains("://") ? "http://" + value : scheme + value;
                spannable.setSpan(new URLSpan(url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // A colour of 0 counts as unset and falls back to the view's default link colour. With
            // the colour fields never set, every kind of match uses that link colour.
            spannable.setSpan(new ForegroundColorSpan(color != 0 ? color : getLinkTextColors().getDefaultColor()),
                    start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
