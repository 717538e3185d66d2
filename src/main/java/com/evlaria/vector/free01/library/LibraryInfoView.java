/*
 * Shows sign-in and learn-more text whose links report to a listener instead of being followed.
 * After inflation it finds each text view, turns the HTML string resource into spans, and replaces
 * each URL span with a clickable span. That span passes the URL to the registered
 * OnLinkClickListener. A text view absent from the layout is skipped.
 */
package com.evlaria.vector.free01.library;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlaria.vector.free01.R;

/**
 * Handles displaying information about issues and helps with navigation.
 */
public class LibraryInfoView extends LinearLayout
{
    /** OnLinkClickListener */
    private OnLinkClickListener _onLinkClickListener;

    /** The text view that holds the sign in text. */
    private TextView _signInTextView;

    /** The text view that holds the "how to" text. */
    private TextView _learnMoreTextView;

    /**
     * Interface to listen to a hyperlink click event
     */
    public interface OnLinkClickListener {
        /**
         * Receives the URL of the tapped link, as read from its original URL span.
         */
        void onClick(String linkUrl);
    }

    /**
     * Contructor
     * @param context
     */
    public LibraryInfoView(Context context) {
        super(context);
    }

    /**
     * Contructor
     * @param context
     * @param attributes
     */
    public LibraryInfoView(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public LibraryInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the OnLinkClickListener.
     * @param onLinkClickListener the listener to discover when a link has been clicked.
     */
    public void setOnLinkClickListener(OnLinkClickListener onLinkClickListener) {
        // The listener may be set or replaced even after inflation, because the clickable spans
        // read this field only when a link is tapped. While it is null, taps do nothing.
        _onLinkClickListener = onLinkClickListener;
    }

    /** {@inheritDoc} */
    @Override
    protected void onFinishInflate() {
        _signInTextView = (TextView) findViewById(R.id.sign_in_text_view);
        if (_signInTextView != null) {
            // LinkMovementMethod routes taps on the text to its clickable spans; without it the
            // links would not respond.
            _signInTextView.setMovementMethod(LinkMovementMethod.getInstance());
            String signInText = getResources().getString(R.string.sign_in_text);
            setTextViewHTML(_signInTextView, signInText);
        }

        _learnMoreTextView = (TextView) findViewById(R.id.learn_more_text_view);
        if (_learnMoreTextView != null) {
            _learnMoreTextView.setMovementMethod(LinkMovementMethod.getInstance());
            String learnMoreText = getResources().getString(R.string.learn_more_text);
            setTextViewHTML(_learnMoreTextView, learnMoreText);
        }
    }

    /**
     * Parses the HTML, then copies it into a mutable builder so spans can be swapped, and hands
     * each URL span to makeLinkClickable. For example, a string with two anchor tags yields two
     * URL spans and so two clickable replacements.
     */
    protected void setTextViewHTML(TextView text, String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);

        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);

        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }

        text.setText(strBuilder);
    }

    /**
     * The new span is placed at the URL span's exact start, end and flags before the URL span is
     * removed, so only the replacement reacts to a tap.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if (_onLinkClickListener != null) {
                    _onLinkClickListener.onClick(span.getURL());
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link colour set by the superclass but drops its underline.
                ds.setUnderlineText(false);
            }
        };

        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }
}
