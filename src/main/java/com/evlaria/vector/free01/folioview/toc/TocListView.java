/*
 * The table-of-contents list for the current folio. The constructor builds a TocListAdapter from
 * the folio's articles, makes the list single-choice and highlights the article the folio is
 * focused on. Tapping a row sends the navigation controller to that article and closes the drawer
 * if one is set. setDrawerLayout installs a listener that re-highlights the focused article as the
 * drawer starts to open. onDestroy passes teardown on to the adapter.
 */
package com.evlaria.vector.free01.folioview.toc;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.folioview.controller.FolioViewUtils;
import com.evlaria.vector.free01.folioview.controller.NavigationController;
import com.evlaria.vector.free01.folioview.model.FolioViewModel;
import com.evlaria.vector.free01.folioview.view.FolioDrawerLayout;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Folio;

import javax.inject.Inject;

public class TocListView extends ListView
{
   @Inject
   NavigationController _navController;

   @Inject
   FolioViewModel _viewModel;

   @Inject
   FolioViewUtils _folioViewUtils;

   private Folio _folio = null;
   private final TocListAdapter _adapter;
   private FolioDrawerLayout _drawerLayout = null;


   public TocListView(Context context, AttributeSet attributes)
   {
      super(context, attributes);

      // The view model is injected here and read on the next line, so injection has to come first.
      MainApplication.getApplication().getApplicationGraph().inject(this);

      _folio = _viewModel.getCurrentFolio();
      // A ToC cannot be built without a current folio, so its absence throws.
      if (_folio == null)
      {
         throw new IllegalStateException("Folio must be set before creating the ToC");
      }
      _adapter = new TocListAdapter(context,
                                    _folio.getArticles(),
                                    _folio.isRightBinding());
      setAdapter(_adapter);

      // The article comes from the tapped row view, not from the index, and its article position
      // is reset on navigation.
      setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         @Override
         public void onItemClick(AdapterView<?> adapterView, View view, int index, long id)
         {
            TocListItemView listItemView = (TocListItemView)view;
            Article article = listItemView.getArticle();
            _navController.setFolioPosition(article,
               NavigationController.SetFolioPositionOptions.RESET_ARTICLE_POSITION);

            if (_drawerLayout != null)
            {
               _drawerLayout.closeDrawers();
            }
         }
      });

      setContentDescription(getResources().getString(R.string.toc_content_description));

      // Single choice, together with the Checkable rows, lets setItemChecked highlight exactly one
      // row.
      setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
      updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
   }


   public void setDrawerLayout(FolioDrawerLayout drawerLayout)
   {
      _drawerLayout = drawerLayout;
      // Replaces any listener that was already on the drawer layout.
      _drawerLayout.setDrawerListener(new FolioDrawerLayout.DpsDrawerListener()
      {
         @Override
         public void onDrawerStateChanged(int newState)
         {
            switch (newState)
            {
               case DrawerLayout.STATE_DRAGGING:
                  // A drag that starts while the left drawer is hidden refreshes the highlight
                  // before the drawer comes into view.
                  if (!_drawerLayout.isDrawerVisible(Gravity.LEFT))
                  {
                     updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
                  }
                  break;
            }
         }


         @Override
         public void onDrawerOpening(int drawerView)
         {
            updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
         }
      });
   }


   /**
    * Maps a folio focus index to a ToC row, checks that row and scrolls to it.
    */
   private void updateSelectedArticle(int focusIndex)
   {
      Article[] articles = new Article[_folio.getArticles().size()];
      _folio.getArticles().toArray(articles);

      // Clamp to a legal range
      int clampedFocusIndex = Math.max(0, Math.min(articles.length - 1,
         focusIndex));
      int numTocItems = _adapter.getCount();

      Article article = articles[clampedFocusIndex];
      // Steps back to the nearest earlier article that is neither an advertisement nor hidden. At
      // index 0 it stops even if that article is hidden.
      while ((article.isAdvertisement() ||
              article.hideFromToc()) &&
          clampedFocusIndex > 0)
      {
         --clampedFocusIndex;
         article = articles[clampedFocusIndex];
      }

      String articleId = article.getId();
      int selection = 0;
      // Rows are matched by article id rather than by position, because hidden articles and
      // right-binding reversal shift the positions.
      for (selection = 0; selection < numTocItems; ++selection)
      {
         if (((Article)_adapter.getItem(selection)).getId() == articleId)
         {
            break;
         }
      }

      // If no row matches, the first row is highlighted.
      if (selection == numTocItems)
      {
         selection = 0;
      }

      setItemChecked(selection, true);
      setSelection(selection);
   }


   /**
    * Must be called when the view is discarded; otherwise the adapter's signal handlers stay
    * attached to the folio's articles.
    */
   public void onDestroy()
   {
      _adapter.onDestroy();
   }
}
