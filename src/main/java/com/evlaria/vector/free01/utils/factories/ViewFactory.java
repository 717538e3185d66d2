/*
 * Builds the reader's views: a two-dimensional scroll view and the folio drawer layout, both
 * inflated from XML, and article views made directly. The folio layout's table-of-contents list is
 * given the drawer it lives in before it is returned.
 */
package com.evlaria.vector.free01.utils.factories;

import android.content.Context;
import android.view.LayoutInflater;

import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.folioview.toc.TocListView;
import com.evlaria.vector.free01.folioview.view.ArticleView;
import com.evlaria.vector.free01.folioview.view.FolioDrawerLayout;
import com.evlaria.vector.free01.folioview.view.ScrollView2D;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewFactory
{
  @Inject
  public ViewFactory()
  {
  }

  public ScrollView2D createScrollView(Context context)
  {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // With a null root, the inflated view has no parent, and the layout attributes of its root
    // element are not applied. The cast throws ClassCastException if the layout root is another
    // type.
    return (ScrollView2D) inflater.inflate(R.layout.scroll_view_2d, null);
  }

  public ArticleView createArticleView(Context context)
  {
    return new ArticleView(context);
  }

  public FolioDrawerLayout createFolioView(Context context)
  {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    FolioDrawerLayout ret = (FolioDrawerLayout) inflater.inflate(R.layout.activity_folio, null);
    TocListView tableOfContent = (TocListView) ret.findViewById(R.id.desktopToc);
    // The table-of-contents list gets a reference to its enclosing drawer before the layout
    // reaches the caller.
    tableOfContent.setDrawerLayout(ret);
    return ret;
  }

}
