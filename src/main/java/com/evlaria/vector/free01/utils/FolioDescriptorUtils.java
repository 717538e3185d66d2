/*
 * Derives folio-level facts from a FolioDescriptor: the orientations that all of its articles
 * share, whether the matching folio in the library model can be viewed, and whether it has a
 * subpath.
 */
package com.evlaria.vector.free01.utils;

import com.google.common.base.Strings;
import com.evlaria.vector.free01.foliomodel.SupportedOrientations;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.vo.ArticleDescriptor;
import com.evlaria.vector.free01.model.vo.FolioDescriptor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioDescriptorUtils {

    @Inject
    LibraryModel _libraryModel;

    @Inject
    public FolioDescriptorUtils() {}

    /**
     * Evaluates information contained within the articles to determine
     * the orientations supported by all of them.
     */
    public SupportedOrientations evaluateSupportedOrientations(FolioDescriptor folioDescriptor) {
        // Stays null for a folio with no articles, so the caller gets null rather than NONE.
        SupportedOrientations supportedOrientations = null;

        if (!folioDescriptor.articleDescriptors.isEmpty()) {
            // Starts from the first article's value, which may be null. That article is combined
            // with itself again in the loop, and articles whose orientations are null are skipped.
            supportedOrientations = folioDescriptor.articleDescriptors.get(0).orientations;

            for (ArticleDescriptor articleDescriptor : folioDescriptor.articleDescriptors) {
                if (articleDescriptor.orientations != null) {
                    supportedOrientations = SupportedOrientations.lowestCommonSupportedOrientation(
                            supportedOrientations, articleDescriptor.orientations);
                    // The loop stops as soon as the combined value is NONE and returns NONE.
                    if (supportedOrientations == SupportedOrientations.NONE) {
                        // Nothing will be supported, just return now
                        break;
                    }
                }
            }
        }
        return supportedOrientations;
    }

    public boolean isViewable(FolioDescriptor folioDescriptor) {
        // Looks the folio up by descriptor id in the library model. A folio that is not in the
        // model counts as not viewable.
        Folio folio = _libraryModel.getFolios().get(folioDescriptor.id);

        return (folio == null) ? false : folio.isViewable();
    }

    /**
     * @return true if the descriptor has a subpath
     */
    public boolean isStage(FolioDescriptor folioDescriptor) {
        // A null subpath and an empty subpath both give false.
        return !Strings.isNullOrEmpty(folioDescriptor.subpath);
    }
}
