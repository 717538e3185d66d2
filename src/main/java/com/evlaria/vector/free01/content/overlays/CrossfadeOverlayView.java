/*
 * Wraps a crossfade view with the overlay and article it belongs to, so it can act as an overlay
 * view. The landscape, portrait and symmetric contents, the content type and the layer index go
 * unchanged to the crossfade base.
 */
package com.evlaria.vector.free01.content.overlays;

import android.content.Context;

import com.evlaria.vector.free01.content.CrossfadeView;
import com.evlaria.vector.free01.content.IContent;
import com.evlaria.vector.free01.content.LoadPriority;
import com.evlaria.vector.free01.foliomodel.Overlay;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.signal.SignalFactory;

public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView {

    private final Article _article;
    private final Overlay _overlay;

    public CrossfadeOverlayView(final Context context,
            final LoadPriority.ContentType contentType,
            final IContent landscape,
            final IContent portrait,
            final IContent symmetric,
            final SignalFactory signalFactory,
            final Article article,
            final Overlay overlay,
            final int layerIndex) {
        super(context, contentType, landscape, portrait, symmetric, signalFactory, layerIndex);
        // The overlay and article are only stored and returned as given by the getters below.
        _article = article;
        _overlay = overlay;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

}
