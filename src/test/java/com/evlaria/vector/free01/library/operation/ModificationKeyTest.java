/*
 * Checks which operation keys may change a folio, section or article. Operations are only created,
 * never started, and each test reads their keys from _key. A library update's key may update a
 * folio until the library completes that update, while a key from an operation on another folio is
 * refused. Keys from library, folio, section and article operations are all accepted by an
 * article, while a section or folio refuses keys from below it.
 */
package com.evlaria.vector.free01.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evlaria.vector.free01.AppRule;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.FolioFactory;
import com.evlaria.vector.free01.model.FolioStorageTest;
import com.evlaria.vector.free01.model.Section;
import com.evlaria.vector.free01.utils.ModificationKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Operations get their owner's key when they are created (registered), and read it from Operation._key.
 */
@RunWith(RobolectricTestRunner.class)
public class ModificationKeyTest {

    /**
     * A refused change throws IllegalArgumentException; a change that returns normally fails the
     * test.
     */
    private static void assertRefused(Runnable change) {
        try {
            change.run();
            fail("a change with a foreign key was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void libraryOperationMayUpdateAFolioAnotherKeyMayNot() {
        LibraryModel library = AppRule.get(LibraryModel.class);
        OperationFactory operations = AppRule.get(OperationFactory.class);
        final Folio folio = AppRule.get(FolioFactory.class).createFolio(FolioStorageTest.twoArticles("f1", 1, "First"));
        Folio other = AppRule.get(FolioFactory.class).createFolio(FolioStorageTest.twoArticles("f2", 1, "Other"));

        final LibraryUpdate update = operations.createUpdate(library);
        // The update's key is accepted, and updateWith returns true for the version 2 data.
        assertTrue(folio.updateWith(update._key, FolioStorageTest.twoArticles("f1", 2, "Second")));

        final FolioArchive archive = operations.createFolioArchive(other);
        // The archive belongs to the other folio, so its key does not cover this one.
        assertRefused(() -> folio.updateWith(archive._key, FolioStorageTest.twoArticles("f1", 3, "Third")));
        // The library's key is revoked once its operation completes.
        library.operationComplete(update);
        // After operationComplete, the same update key that worked before is refused; the folio
        // keeps the version 2 title and server version.
        assertRefused(() -> folio.updateWith(update._key, FolioStorageTest.twoArticles("f1", 3, "Third")));
        assertEquals("Second", folio.getMagazineTitle());
        assertEquals(2, folio.getCurrentServerVersion());
    }

    @Test
    public void keysPassDownFromLibraryToFolioSectionAndPartButNotUp() {
        OperationFactory operations = AppRule.get(OperationFactory.class);
        Folio folio = AppRule.get(FolioFactory.class).createFolio(FolioStorageTest.twoArticles("f1", 1, "First"));
        final Section section = folio.getSections().get("s1");
        final Article article = folio.getArticles().get(1);

        // Keys taken from operations at four levels: the library, the folio, one of its sections
        // and one of its articles.
        ModificationKey library = operations.createUpdate(AppRule.get(LibraryModel.class))._key;
        ModificationKey ofFolio = operations.createFolioArchive(folio)._key;
        ModificationKey ofSection = operations.createSectionDownload(section)._key;
        final ModificationKey ofArticle = operations.createArticleParse(article, false)._key;
        for (ModificationKey key : new ModificationKey[] {library, ofFolio, ofSection, ofArticle}) {
            assertTrue(article.validateKey(key));
        }
        // A section accepts keys from above it, the library and its folio.
        assertTrue(section.validateKey(library) && section.validateKey(ofFolio));
        // Each refused change uses a key from a level below the object it changes.
        assertRefused(() -> section.setInstalled(ofArticle, true));
        assertRefused(() -> folio.setViewable(ofSection, true));
        assertRefused(() -> folio.reset(ofArticle));
    }
}
