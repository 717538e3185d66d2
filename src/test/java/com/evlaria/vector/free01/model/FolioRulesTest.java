/*
 * Checks rules of a Folio that the app's FolioFactory builds from a FolioDescriptor. It covers
 * when the folio can be downloaded or purchased, what reset does to an installed folio and its
 * files, and how updateWith applies a newer manifest. Descriptors come from
 * FolioStorageTest.twoArticles, a free folio with articles a0 and a1, and each case changes them.
 * Changes go through the folio's own modificationKey. The reset test listens on the changed signal
 * to collect the names of the properties reported.
 */
package com.evlaria.vector.free01.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evlaria.vector.free01.AppRule;
import com.evlaria.vector.free01.model.vo.ArticleDescriptor;
import com.evlaria.vector.free01.model.vo.FolioDescriptor;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.utils.ModificationKey;
import com.evlaria.vector.free01.utils.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolioRulesTest {

    private static Folio folio(FolioDescriptor fd) {
        return AppRule.get(FolioFactory.class).createFolio(fd);
    }

    /**
     * Turns the two-article folio into a priced, non-free one. The tests below show that a null
     * entitlement type leaves it unentitled and "receipt" entitles it.
     */
    private static FolioDescriptor paid(String entitlementType) {
        FolioDescriptor fd = FolioStorageTest.twoArticles("paid", 1, "Paid");
        fd.isFree = false;
        fd.price = "$1.99";
        fd.entitlementType = entitlementType;
        return fd;
    }

    @Test
    public void downloadNeedsAFreeOrEntitledCompatibleFolioAndPurchaseAPricedUnentitledOne() {
        Folio free = folio(FolioStorageTest.twoArticles("free", 1, "Free"));
        // A free folio can be downloaded and has nothing to buy.
        assertTrue(free.canDownload());
        assertFalse(free.canPurchase());

        Folio unpaid = folio(paid(null));
        // When priced with no entitlement, purchase is offered and download refused; with the
        // "receipt" entitlement the reverse holds.
        assertFalse(unpaid.canDownload());
        assertTrue(unpaid.canPurchase());

        Folio entitled = folio(paid("receipt"));
        assertTrue(entitled.canDownload());
        assertFalse(entitled.canPurchase());

        FolioDescriptor tooNew = FolioStorageTest.twoArticles("new", 1, "New");
        // Setting the target viewer version to 40.0.0 is enough to refuse the download of an
        // otherwise free folio.
        tooNew.targetViewerVersion = new Version(40, 0, 0);
        assertFalse(folio(tooNew).canDownload());
    }

    @Test
    public void resetReturnsAnInstalledFolioWithItsSectionsAndPartsToNotDownloaded() throws Exception {
        Folio folio = folio(FolioStorageTest.twoArticles("f1", 1, "First"));
        // Every setter takes the folio's modification key, and this one key serves the folio, its
        // sections and its articles.
        ModificationKey key = folio.modificationKey;
        folio.setInstalled(key, true);
        folio.setInstalledVersion(key, 1);
        folio.setViewable(key, true);
        for (Section section : folio.getSections().values()) {
            section.setInstalled(key, true);
            section.setInstalledVersion(key, 1);
        }
        for (Article article : folio.getArticles()) {
            article.setInstalled(key, true);
            article.setInstalledVersion(key, 1);
        }
        // Gives reset a file to delete under the first article's root. The mkdirs && createNewFile
        // assertion fails if the folder already existed, because mkdirs then returns false.
        File content = new File(folio.getArticles().get(0).getRoot(), "Folio.xml");
        assertTrue(content.getParentFile().mkdirs() && content.createNewFile());
        final Set<String> changed = new HashSet<String>();
        // Keeps only property names, so several reports of one property count once.
        Signal.Handler<List<PropertyChange<Folio>>> handler = list -> {
            for (PropertyChange<Folio> change : list) {
                changed.add(change.getPropertyName());
            }
        };
        folio.getChangedSignal().add(handler);

        folio.reset(key);

        // After reset the folio is neither installed nor viewable, and its installed version is
        // -1, the same value then checked on each section and article.
        assertFalse(folio.isInstalled() || folio.isViewable());
        assertEquals(-1, folio.getInstalledVersion());
        List<ContentImpl<?>> children = new ArrayList<ContentImpl<?>>(folio.getSections().values());
        children.addAll(folio.getArticles());
        for (ContentImpl<?> child : children) {
            assertFalse(child.isInstalled());
            assertEquals(-1, child.getInstalledVersion());
        }
        assertFalse(folio.getRoot().exists());
        assertTrue(folio.canDownload());
        // containsAll lets reset report more properties than these four.
        assertTrue(changed.containsAll(Arrays.asList("isInstalled", "installedVersion", "isViewable", "canDownload")));
    }

    @Test
    public void manifestAddsNewPartsMarksMissingOnesForDeletionAndOrdersByBinding() {
        Folio folio = folio(FolioStorageTest.twoArticles("f1", 1, "First"));
        // The manifest is version 2 with a1 removed and a new a2 at index 2, bound on the right.
        FolioDescriptor manifest = FolioStorageTest.twoArticles("f1", 2, "First");
        manifest.articleDescriptors.remove(1);
        ArticleDescriptor added = new ArticleDescriptor();
        added.id = "a2";
        added.index = 2;
        added.serverVersion = 2;
        manifest.articleDescriptors.add(added);
        manifest.isRightBinding = true;

        assertTrue(folio.updateWith(folio.modificationKey, manifest));

        // The dropped a1 stays in the parts map with server version -1, the deletion mark, rather
        // than being removed; a0 moves to version 2.
        assertEquals(-1, folio.getPartsMap().get("a1").getCurrentServerVersion());
        assertEquals(2, folio.getPartsMap().get("a0").getCurrentServerVersion());
        List<String> order = new ArrayList<String>();
        for (Article article : folio.getArticles()) {
            order.add(article.getId());
        }
        // With right binding the articles come in falling index order: a2 (index 2), then a1 (1),
        // then a0 (0).
        assertEquals(Arrays.asList("a2", "a1", "a0"), order);
        // a2 names no section, so it lands in the default section, keyed by "".
        assertEquals(folio.getSections().get(""), folio.getPartsMap().get("a2").getSection());

        // A descriptor that only updates creates no part.
        FolioDescriptor updateOnly = FolioStorageTest.twoArticles("f1", 3, "First");
        // In version 3 the second article is renamed a3 and the descriptor is flagged updateOnly:
        // a3 is not created, but a0 still moves to version 3.
        updateOnly.articleDescriptors.get(1).id = "a3";
        updateOnly.updateOnly = true;
        folio.updateWith(folio.modificationKey, updateOnly);
        assertFalse(folio.getPartsMap().containsKey("a3"));
        assertEquals(3, folio.getPartsMap().get("a0").getCurrentServerVersion());
    }
}
