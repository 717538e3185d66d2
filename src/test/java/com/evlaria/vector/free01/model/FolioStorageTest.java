/*
 * Checks that a folio with its sections, articles and scroll positions survives a round trip
 * through its DAO. twoArticles builds the descriptor that FolioRulesTest and FolioUpdateWithTest
 * also use. The test persists a folio made from it, clears the model object cache and queries by
 * id. The object read back is therefore a new one, and its links between folio, sections and
 * articles must be rebuilt from storage.
 */
package com.evlaria.vector.free01.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evlaria.vector.free01.AppRule;
import com.evlaria.vector.free01.model.vo.ArticleDescriptor;
import com.evlaria.vector.free01.model.vo.FolioDescriptor;
import com.evlaria.vector.free01.model.vo.SectionDescriptor;
import com.evlaria.vector.free01.persistence.ModelObjectCache;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolioStorageTest {

    /** A free folio with articles a0 (default section) and a1 (section s1) at the given server version. */
    public static FolioDescriptor twoArticles(String id, int serverVersion, String title) {
        FolioDescriptor fd = new FolioDescriptor();
        fd.id = id;
        // The product id is "product." plus the folio id, for example "product.f1".
        fd.productId = "product." + id;
        fd.isFree = true;
        fd.serverVersion = serverVersion;
        fd.magazineTitle = title;
        SectionDescriptor section = new SectionDescriptor();
        section.name = "s1";
        section.serverVersion = serverVersion;
        fd.sectionDescriptors.add(section);
        // Article i gets id "a" + i and index i. Only a1 names section s1 and enables zooming, and
        // each title adds the index to the given title, for example "First 1".
        for (int i = 0; i < 2; i++) {
            ArticleDescriptor ad = new ArticleDescriptor();
            ad.id = "a" + i;
            ad.index = i;
            ad.serverVersion = serverVersion;
            ad.title = title + " " + i;
            ad.section = (i == 1) ? "s1" : null;
            ad.enableZooming = (i == 1);
            fd.articleDescriptors.add(ad);
        }
        return fd;
    }

    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void folioIsStoredAndReadBackWithArticlesSectionsAndScrollPositions() throws Exception {
        Folio folio = AppRule.get(FolioFactory.class).createFolio(twoArticles("f1", 1, "First"));
        // Only the folio and the second article get a scroll position, so the first article can be
        // checked for the default value.
        folio.setScrollPosition(new ScrollPosition(700, 1, 1, 1), this, false);
        folio.getArticles().get(1).setScrollPosition(new ScrollPosition(90, 2, 3, 2), this, false);
        folio.persist();
        // Forget the objects in memory, so that the folio is read from SQLite.
        AppRule.get(ModelObjectCache.class).clearAll();

        // Queries the "id" column; exactly one row is expected for "f1".
        List<Folio> stored = Folio.getDao().queryForEq("id", "f1");
        assertEquals(1, stored.size());
        Folio read = stored.get(0);
        assertNotSame(folio, read);
        assertEquals("First", read.getMagazineTitle());
        assertEquals(new ScrollPosition(700, 1, 1, 1), read.getScrollPosition());
        // Besides s1, the sections read back include "" for the default section, although the
        // descriptor names only s1.
        assertEquals(new HashSet<String>(Arrays.asList("", "s1")), read.getSections().keySet());
        List<Article> articles = read.getArticles();
        assertEquals(2, articles.size());
        assertEquals("First 0", articles.get(0).getTitle());
        assertEquals("First 1", articles.get(1).getTitle());
        assertEquals(new ScrollPosition(90, 2, 3, 2), articles.get(1).getScrollPosition());
        assertTrue(articles.get(1).isEnableZooming());
        // a0 had no position set and reads back as ScrollPosition.BEGINNING.
        assertEquals(ScrollPosition.BEGINNING, articles.get(0).getScrollPosition());
        // These identity checks require that the article's folio is the folio read back, and that
        // each section's parts map holds the same article objects as getArticles.
        assertSame(read, articles.get(1).getFolio());
        assertSame(articles.get(1), read.getSections().get("s1").getPartsMap().get("a1"));
        assertSame(articles.get(0), read.getSections().get("").getPartsMap().get("a0"));
    }
}
