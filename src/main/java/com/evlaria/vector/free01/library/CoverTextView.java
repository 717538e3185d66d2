package com.evlaria.vector.free01.library;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evlaria.vector.free01.R;

/**
 * Handles configurable settings for text views.
 */
public class CoverTextView extends TextView
{
    /** the integer reference for the default text color */
    private int _defaultColor;

    /** the integer reference for the highlight text color */
    private int _highlightColor;

    /** the dark color */
    private int _darkColor;

    /**
     * Constructor to perform textview setup
     * @param context     Object
     * @param attributes  set containing the attribute set
     * @param defStyle    Integer representing style of textview
     */
    public CoverTextView(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
        processAttributes(context, attributes);
    }

    /**
     * Constructor to perform textview setup
     * @param context     Object
     * @param attributes  set containing the attribute set
     */
    public CoverTextView(Context context, AttributeSet attributes) {
        super(context, attributes);
        processAttributes(context, attributes);
    }

    /**
     * Process the attributes
     * @param context Context
     * @param attributes attribute set containing the attributes
     */
    private void processAttributes(Context context, AttributeSet attributes) {
        Resources res = context.getResources();
        // Unset attributes fall back to the defaults below: Roboto-Regular and the three color
        // resources.
        TypedArray typedArray = context.obtainStyledAttributes(attributes, R.styleable.CoverTextView);

        String fontName = typedArray.getString(R.styleable.CoverTextView_font);
        if (fontName == null)
            fontName = "Roboto-Regular";

        // Fonts are looked up as assets/fonts/<name>.ttf, so the font attribute is a file name
        // without extension.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".ttf");
        if (typeface != null)
            this.setTypeface(typeface);
        // Colors are resolved once here; the set methods below only switch between these three
        // values.
        _defaultColor = res.getColor(typedArray.getResourceId(R.styleable.CoverTextView_defaultColor,
                R.color.folio_library_header_text_color));
        _highlightColor = res.getColor(typedArray.getResourceId(R.styleable.CoverTextView_highlightColor,
                android.R.color.holo_blue_bright));
        _darkColor = res.getColor(typedArray.getResourceId(R.styleable.CoverTextView_darkColor,
                R.color.standard_main_bg_color));

        // Applied at construction so the view starts in the default color.
        setDefaultColor();

        // Recycled only after the last read; the typed array must not be touched after this.
        typedArray.recycle();
    }

    /**
     * Sets the color of the text to the default color.
     */
    public void setDefaultColor() {
        setTextColor(_defaultColor);
    }

    /**
     * Sets the color of the text to the highlight color.
     */
    public void setHighlightColor() {
        setTextColor(_highlightColor);
    }

    /**
     * Sets the color of the text to a dark color
     */
    public void setDarkColor() {
        setTextColor(_darkColor);
    }
}
