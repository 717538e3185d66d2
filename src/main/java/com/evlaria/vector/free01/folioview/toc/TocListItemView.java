/*
 * A checkable table-of-contents row that shows one article's thumbnail, kicker and title.
 * setArticle moves the view's change subscription to the new article and fills the row. Any later
 * change to that article posts an UpdateRunnable through the view's message queue, and the
 * runnable refreshes the row again. The decoded thumbnail is reference counted, and the row
 * releases it only after its replacement is shown. Checking the row switches its background
 * between a highlight color and transparent.
 */
package com.evlaria.vector.free01.folioview.toc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.image.BitmapFactory;
import com.evlaria.vector.free01.image.RefCountedBitmap;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.PropertyChange;
import com.evlaria.vector.free01.signal.Signal;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.inject.Inject;

public class TocListItemView extends LinearLayout implements Checkable
{
   /**
    * Resolved once, when the class loads, from the application's resources. The application
    * instance must therefore already exist by then.
    */
   private static final int CHECKED_ITEM_COLOR = MainApplication.getApplication()
      .getResources().getColor(R.color.toc_item_checked);

   @Inject
   BitmapFactory _bitmapFactory;

   /**
    * Any property change refreshes the row, not just the ones the adapter filters on. The refresh
    * is posted rather than run inline.
    */
   private final Signal.Handler<List<PropertyChange<Article>>> _propertyChangedHandler
      = new Signal.Handler<List<PropertyChange<Article>>>()
   {
      @Override
      public void onDispatch(List<PropertyChange<Article>> data)
      {
         TocListItemView.this.post(new UpdateRunnable(TocListItemView.this));
      }
   };

   private Article _article = null;
   private boolean _isChecked = false;
   /** The decoded thumbnail that the image shows; released when the next one replaces it. */
   private RefCountedBitmap _thumbnail = null;


   /**
    * Injects through the context's application context, which must be a MainApplication or the
    * cast throws.
    */
   public TocListItemView(Context context, AttributeSet attributes)
   {
      super(context, attributes);

      ((MainApplication)context.getApplicationContext())
         .getApplicationGraph().inject(this);
   }


   public void setArticle(Article article)
   {
      if (article == null)
      {
         throw new IllegalArgumentException("Expected non-null article!");
      }

      // Unsubscribes from the previous article, so a recycled row no longer refreshes for its old
      // position.
      if (_article != null)
      {
         _article.getChangedSignal().remove(_propertyChangedHandler);
      }

      _article = article;
      _article.getChangedSignal().add(_propertyChangedHandler);

      syncWithArticle();
   }


   public Article getArticle()
   {
      return _article;
   }


   /**
    * Decodes the thumbnail whenever the article has a thumbnail URI. If there is no URI or
    * decoding returns null, the image is cleared. With no article, the kicker and title are set to
    * empty strings.
    */
   private void syncWithArticle()
   {
      Bitmap thumbnail = null;
      RefCountedBitmap refCountedBitmap = null;
      String kicker = "";
      String title = "";

      if (_article != null)
      {
         Uri thumbnailUri = _article.getTocThumbnail();
         if (thumbnailUri != null)
         {
            refCountedBitmap = _bitmapFactory.decodeFile(
               thumbnailUri.getPath());
            if (refCountedBitmap != null)
            {
               thumbnail = refCountedBitmap.getBitmap();
            }
         }

         kicker = _article.getKicker();
         title = _article.getTitle();
      }

      ((ImageView)findViewById(R.id.toc_list_item_image)).setImageBitmap(thumbnail);
      // The old bitmap is released only after the ImageView has been given the new one, so the
      // view never holds a released bitmap.
      if (_thumbnail != null)
      {
         _thumbnail.release();
      }
      _thumbnail = refCountedBitmap;
      TextView kickerView = (TextView)findViewById(R.id.toc_list_item_kicker);
      kickerView.setText(kicker);
      kickerView.setContentDescription(kicker);
      TextView titleView = (TextView)findViewById(R.id.toc_list_item_title);
      titleView.setText(title);
      titleView.setContentDescription(title);
   }


   @Override
   public void setChecked(boolean checked)
   {
      // Colors the row first and then records the state. toggle relies on _isChecked to flip it.
      setBackgroundColor(checked ? CHECKED_ITEM_COLOR : Color.TRANSPARENT);
      _isChecked = checked;
   }


   @Override
   public boolean isChecked()
   {
      return _isChecked;
   }


   @Override
   public void toggle()
   {
      setChecked(!_isChecked);
   }


   /**
    * Holds the view weakly, so a pending post does not keep a detached row alive. If the view has
    * already been collected, run does nothing.
    */
   static class UpdateRunnable implements Runnable
   {
      final WeakReference<TocListItemView> _view;


      public UpdateRunnable(TocListItemView view)
      {
         _view = new WeakReference<TocListItemView> (view);
      }


      @Override
      public void run()
      {
         TocListItemView view = _view.get();
         if (view != null)
         {
            view.syncWithArticle();
         }
      }
   }
}
