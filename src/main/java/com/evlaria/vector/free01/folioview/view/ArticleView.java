package com.evlaria.vector.free01.folioview.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The frame of one article inside the folio scroll view. It holds either the article's info
 * placeholder or its content view.
 */
public class ArticleView extends FrameLayout {
  public ArticleView(Context context) {
    super(context);
  }
}
