/*
 * Turns a folio's signaling article list into rows for a table-of-contents list and keeps those
 * rows current. The constructor subscribes to the list's add, remove and reorder signals, and
 * updateFilteredArticles subscribes to each article's change signal. Both handlers post the same
 * runnable to the UI thread, and that runnable rebuilds the visible rows and notifies observers.
 * The visible rows leave out articles marked hideFromToc and are reversed for right-bound folios.
 * onDestroy has to be called to detach every handler.
 */
package com.evlaria.vector.free01.folioview.toc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.PropertyChange;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.collection.SignalingList;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class TocListAdapter extends BaseAdapter
{
   /**
    * Only changes to these article properties trigger a rebuild. Changes to any other property are
    * ignored.
    */
   private static final String[] DATA_SET_CHANGE_PROPERTIES = {
      "title",
      "kicker",
      "tocThumbnail",
      "hideFromToc"
   };

   @Inject
   ThreadUtils _threadUtils;

   /**
    * The rows actually shown: articles that are not hidden, in list order, or reversed for right
    * binding.
    */
   private final List<Article> _filteredArticles = new ArrayList<Article>();
   /**
    * Every article the change handler is attached to, hidden ones included, so that toggling
    * hideFromToc can bring an article back into the list.
    */
   private final List<Article> _subscribedArticles = new ArrayList<Article>();
   private final SignalingList<Article> _articles;
   private final LayoutInflater _layoutInflater;
   private final boolean _isRightBinding;

   /**
    * One shared instance is used for both list-level and article-level changes, so every rebuild
    * goes through the same path.
    */
   private final Runnable _updateArticlesRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         updateFilteredArticles();
         notifyDataSetChanged();
      }
   };
   private final Signal.Handler<List<Article>> _articleListChangeHandler
      = new Signal.Handler<List<Article>>()
   {
      @Override
      public void onDispatch(List<Article> data)
      {
         _threadUtils.postOnUiThread(_updateArticlesRunnable, 0L, true);
      }
   };
   private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler
      = new Signal.Handler<List<PropertyChange<Article>>>()
   {
      @Override
      public void onDispatch(List<PropertyChange<Article>> data)
      {
         // Returns after the first matching property, so a batch of changes posts at most one
         // rebuild.
         for (PropertyChange<Article> change : data)
         {
            String changeProperty = change.getPropertyName();
            for (String property : DATA_SET_CHANGE_PROPERTIES)
            {
               if (property.equals(changeProperty))
               {
                  _threadUtils.postOnUiThread(_updateArticlesRunnable, 0L, true);
                  return;
               }
            }
         }
      }
   };


   public TocListAdapter(Context context, SignalingList<Article> articles, boolean isRightBinding)
   {
      if (context == null)
      {
         throw new IllegalArgumentException("Expected a non-null context.");
      }

      if (articles == null)
      {
         throw new IllegalArgumentException("Expected a non-null list of articles.");
      }

      // Injection has to happen here, before any signal can fire, because both handlers call
      // _threadUtils.
      MainApplication.getApplication().getApplicationGraph().inject(this);

      _articles = articles;
      _layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      _isRightBinding = isRightBinding;
      articles.getAddSignal().add(_articleListChangeHandler);
      articles.getRemoveSignal().add(_articleListChangeHandler);
      articles.getReorderSignal().add(_articleListChangeHandler);
      // The first build also attaches the change handler to every article in the list.
      updateFilteredArticles();
   }


   public void onDestroy()
   {
      _articles.getAddSignal().remove(_articleListChangeHandler);
      _articles.getRemoveSignal().remove(_articleListChangeHandler);
      _articles.getReorderSignal().remove(_articleListChangeHandler);

      // Detaches from the articles currently in the list and then from the subscribed snapshot.
      // The two can differ when the list changed but the posted rebuild has not run yet.
      Article[] articles = new Article[_articles.size()];
      _articles.toArray(articles);
      for (Article article : articles)
      {
         article.getChangedSignal().remove(_articleChangeHandler);
      }
      for (Article article : _subscribedArticles)
      {
         article.getChangedSignal().remove(_articleChangeHandler);
      }
      _subscribedArticles.clear();
   }


   @Override
   public int getCount()
   {
      return _filteredArticles.size();
   }


   @Override
   public Object getItem(int position)
   {
      // An empty list makes the upper bound -1, so every position throws.
      if (position < 0 || position > _filteredArticles.size() - 1)
      {
         throw new IllegalArgumentException("Requested item that doesn't exist!");
      }

      return _filteredArticles.get(position);
   }


   @Override
   public long getItemId(int position)
   {
      if (position < 0 || position > _filteredArticles.size() - 1)
      {
         throw new IllegalArgumentException("Requested id for item that doesn't exist!");
      }

      // The id is just the row position, so it stops matching the same article after a rebuild or
      // reversal.
      return position;
   }


   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      TocListItemView itemView = null;
      // A recycled view is assumed to be a TocListItemView, because this adapter inflates no other
      // row type.
      if (convertView != null)
      {
         itemView = (TocListItemView)convertView;
      }
      else
      {
         itemView = (TocListItemView)_layoutInflater.inflate(
            R.layout.toc_list_item, parent, false);
      }

      itemView.setArticle(_filteredArticles.get(position));
      return itemView;
   }


   private void updateFilteredArticles()
   {
      // Drops the old subscriptions before re-adding, so each article holds the handler at most
      // once per rebuild.
      _filteredArticles.clear();
      for (Article article : _subscribedArticles)
      {
         article.getChangedSignal().remove(_articleChangeHandler);
      }
      _subscribedArticles.clear();

      Article[] articles = new Article[_articles.size()];
      _articles.toArray(articles);
      for (Article article : articles)
      {
         article.getChangedSignal().add(_articleChangeHandler);
         _subscribedArticles.add(article);
         if (!article.hideFromToc())
         {
            _filteredArticles.add(article);
         }
      }

      // Reorganize for right ToC
      if (_isRightBinding)
      {
         // For example, A, B, C with B hidden gives A, C, and then C, A.
         Collections.reverse(_filteredArticles);
      }
   }
}
