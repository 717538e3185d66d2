/*
 * Progress bar that also reads the app's own ProgressBar styleable after the platform constructor
 * has applied the standard attributes, so any value set there overrides the platform one.
 */
package com.adobe.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.evlaria.vector.free01.R;

/**
 * Progress bar that also takes its settings from the app's ProgressBar attributes, with defaults from
 * the theme's progressBarStyle.
 */
public class ProgressBar extends android.widget.ProgressBar
{
    public ProgressBar(Context context)
    {
        this(context, null);
    }

    public ProgressBar(Context context, AttributeSet attrs)
    {
        // The platform's progressBarStyle is the default style passed to super, while the app
        // styleable below falls back to the app's own progressBarStyle attribute.
        this(context, attrs, android.R.attr.progressBarStyle);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Values not set keep what the platform attributes gave.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressBar, R.attr.progressBarStyle, 0);

        Drawable progressDrawable = a.getDrawable(R.styleable.ProgressBar_progressDrawable);
        if (progressDrawable != null)
            setProgressDrawable(progressDrawable);

        Drawable indeterminateDrawable = a.getDrawable(R.styleable.ProgressBar_indeterminateDrawable);
        if (indeterminateDrawable != null)
            setIndeterminateDrawable(indeterminateDrawable);

        // Max is set before progress so that progress is clamped to the new max; for example, max
        // 50 with progress 80 gives progress 50.
        setMax(a.getInt(R.styleable.ProgressBar_max, getMax()));
        setProgress(a.getInt(R.styleable.ProgressBar_progress, getProgress()));
        setSecondaryProgress(a.getInt(R.styleable.ProgressBar_secondaryProgress, getSecondaryProgress()));
        setIndeterminate(a.getBoolean(R.styleable.ProgressBar_indeterminate, isIndeterminate()));

        a.recycle();
    }
}
