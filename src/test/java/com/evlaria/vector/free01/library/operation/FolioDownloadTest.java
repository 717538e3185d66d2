/*
 * Exercises the folio download operation against the test server. It covers a full download, a
 * pause and resume, a part held by another operation, cancellation before and after start, and a
 * part whose checksum does not match. Static helpers fetch the sample folio through a library
 * update, start an operation and wait for a given end state, and check either that each article's
 * files match the served stubs or that nothing is installed; the archive and update tests reuse
 * them. Tests that act midway hook the download's progress signal and keep the handler in a field
 * so it stays reachable.
 */
package com.evlaria.vector.free01.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evlaria.vector.free01.AppRule;
import com.evlaria.vector.free01.ViewerExceptionCode;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.library.operation.exceptions.SectionDownloadException;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolioDownloadTest {

    @Rule
    public final AppRule app = new AppRule();

    /** Held here, since signals keep their handlers weakly. */
    private Signal.Handler<Operation<FolioDownloadProgress>> _handler;

    /** The free sample folio, as LibraryModel.update() brings it into the library. */
    static Folio sampleFolio() throws Exception {
        LibraryModel library = AppRule.get(LibraryModel.class);
        // The library update has to complete first, so that the sample folio is known to the
        // library before it is looked up.
        run(library.update(), OperationState.COMPLETED);
        return library.getFolios().get("sample");
    }

    /** Starts the operation (if not started yet) and waits until it ends in the expected state. */
    static <T extends Operation<?>> T run(T operation, OperationState expected) throws Exception {
        // Checking _started lets callers pass an operation they already started themselves, as the
        // pause and resume tests do, without starting it a second time.
        if (!operation._started.get()) {
            operation.start(AppRule.get(BackgroundExecutor.class));
        }
        // A completed operation is done once its owner and the manager have let it go too.
        AppRule.waitUntil(operation + " to end", 20000, () -> operation.isDone() && (expected != OperationState.COMPLETED
                || !operation._operationManager.getCurrentOperations().containsValue(operation)));
        // The message is the operation's throwable, so an unexpected end state reports its cause;
        // String.valueOf prints a null throwable as "null".
        assertEquals(String.valueOf(operation.getThrowable()), expected, operation.getState());
        return operation;
    }

    /**
     * Downloads the sample to completion and returns the same folio object; FolioArchiveTest and
     * FolioUpdateTest start from it.
     */
    static Folio downloadSample() throws Exception {
        Folio folio = sampleFolio();
        run(AppRule.get(OperationFactory.class).createFolioDownload(folio), OperationState.COMPLETED);
        return folio;
    }

    /** Every file of each served article folder lies in that article's root. */
    static void assertUnpacked(Folio folio) {
        // Exactly two articles are expected, so a folio with an article missing fails here instead
        // of passing the loop below with fewer checks.
        assertEquals(2, folio.getArticles().size());
        for (Article article : folio.getArticles()) {
            assertTrue(article + " installed", article.isInstalled());
            // Each article has to carry the folio's current server version, so after an update
            // this shows the new version was installed rather than the old one kept.
            assertEquals(folio.getCurrentServerVersion(), article.getInstalledVersion());
            // The served files are read from the stubs folder relative to the working directory,
            // one folder per article id.
            assertSameFiles(new File("stubs/folios/sample/" + article.getId()), article.getRoot());
        }
    }

    private static void assertSameFiles(File served, File unpacked) {
        // Walks the served tree, not the unpacked one, so extra files in the unpacked tree pass
        // and only the lengths of served files are compared, with the copy's path as the message.
        for (File file : served.listFiles()) {
            File copy = new File(unpacked, file.getName());
            if (file.isDirectory()) {
                // Recurses into the same-named subfolder of the unpacked tree.
                assertSameFiles(file, copy);
            } else {
                assertEquals(copy.getPath(), file.length(), copy.length());
            }
        }
    }

    /** The folio as it was before any download: nothing installed, no content, no operation. */
    static void assertNotDownloaded(Folio folio) {
        assertFalse(folio.isInstalled());
        assertFalse(folio.isViewable());
        // -1 is the installed version this helper expects when nothing is installed.
        assertEquals(-1, folio.getInstalledVersion());
        // No operation may still hold the folio; the cancel test waits for this before calling the
        // helper.
        assertNull(folio.getCurrentStateChangingOperation());
        assertTrue(folio.canDownload());
        assertFalse(folio.getRoot().exists());
        for (Article article : folio.getArticles()) {
            assertFalse(article.isInstalled());
        }
    }

    @Test
    public void downloadInstallsEveryArticleAndMakesTheFolioViewable() throws Exception {
        Folio folio = sampleFolio();
        FolioDownload download = run(AppRule.get(OperationFactory.class).createFolioDownload(folio), OperationState.COMPLETED);

        assertEquals(FolioDownloadProgress.State.COMPLETED, download.getProgress().getState());
        assertTrue(folio.isInstalled());
        assertTrue(folio.isViewable());
        // A fresh download installs version 1 here, while FolioUpdateTest expects 2 after the
        // server publishes a new version.
        assertEquals(1, folio.getInstalledVersion());
        assertUnpacked(folio);
        // Once installed, the folio offers archiving, the operation FolioArchiveTest runs.
        assertTrue(folio.canArchive());
    }

    /** Runs the action once, on the first progress that counts downloaded bytes. */
    private FolioDownload downloadWithActionOnFirstBytes(Folio folio, final Runnable action) {
        // The download is returned unstarted, so the handler is in place before any progress can
        // be dispatched and the caller decides when to start it.
        FolioDownload download = AppRule.get(OperationFactory.class).createFolioDownload(folio);
        _handler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> operation) {
                // Progress reported before any bytes are counted is ignored, so the action lands
                // midway through a transfer.
                if (operation.getProgress().getBytesDownloaded() > 0) {
                    // Removing itself before running the action keeps the action to a single run
                    // even if more progress arrives meanwhile.
                    operation.getProgressSignal().remove(this);
                    action.run();
                }
            }
        };
        // The handler is stored in the field rather than a local, keeping a strong reference while
        // the signal holds it weakly.
        download.getProgressSignal().add(_handler);
        return download;
    }

    @Test
    public void downloadPausedMidwayCompletesAfterResume() throws Exception {
        Folio folio = sampleFolio();
        // A one-element array lets the lambda reach the download, which is assigned only after the
        // lambda has been built.
        final FolioDownload[] download = new FolioDownload[1];
        download[0] = downloadWithActionOnFirstBytes(folio, () -> download[0].pause());
        // Started here directly; run later finds _started set and only waits.
        download[0].start(AppRule.get(BackgroundExecutor.class));

        AppRule.waitUntil("the pause", 20000, download[0]::isPaused);
        // The part that reported its bytes waits, not installed, until the resume.
        assertFalse(folio.isInstalled());
        // Only one article has to be missing; the other may have finished before the pause took
        // hold.
        assertFalse(folio.getArticles().get(0).isInstalled() && folio.getArticles().get(1).isInstalled());

        // resume has to report success; run then only waits, since the operation is already
        // started.
        assertTrue(download[0].resume());
        run(download[0], OperationState.COMPLETED);
        assertTrue(folio.isInstalled());
        assertUnpacked(folio);
    }

    @Test
    public void aPartStillHeldByAnEarlierOperationIsDownloadedOnceThatOperationLeaves() throws Exception {
        final Folio folio = sampleFolio();
        final PartDownload[] earlier = new PartDownload[1];
        FolioDownload download = AppRule.get(OperationFactory.class).createFolioDownload(folio);
        // Once the parts are known, and before their sections start, an earlier operation holds one.
        _handler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> operation) {
                // The null check creates the earlier operation only once, on the first DOWNLOADING
                // progress, although the handler stays on the signal for the whole download.
                if (earlier[0] == null && operation.getProgress().getState() == FolioDownloadProgress.State.DOWNLOADING) {
                    // The part download is created but never started; its creation alone is what
                    // this test expects to hold art_pdf away from the folio download.
                    earlier[0] = AppRule.get(OperationFactory.class).createPartDownload(folio.getPartsMap().get("art_pdf"));
                }
            }
        };
        download.getProgressSignal().add(_handler);
        download.start(AppRule.get(BackgroundExecutor.class));
        // Waits until the other part, art_raster, is installed, showing the download went on with
        // the free part while art_pdf stayed held.
        AppRule.waitUntil("the other part", 20000, () -> earlier[0] != null && folio.getPartsMap().get("art_raster").isInstalled());

        // Cancelling the earlier operation lets go of art_pdf, after which the download has to
        // fetch it and complete.
        assertTrue(earlier[0].cancel());
        run(download, OperationState.COMPLETED);
        assertUnpacked(folio);
    }

    @Test
    public void cancelledDownloadLeavesTheFolioAsBefore() throws Exception {
        Folio folio = sampleFolio();
        // The starting state is checked first, so the same check after the cancel shows the cancel
        // restored it.
        assertNotDownloaded(folio);

        final FolioDownload[] download = new FolioDownload[1];
        download[0] = downloadWithActionOnFirstBytes(folio, () -> download[0].cancel());
        // run starts the download and waits for CANCELLED; the wait on the owner and manager
        // applies only to COMPLETED, so it is skipped here.
        run(download[0], OperationState.CANCELLED);
        // The folio may still name the cancelled download as its operation for a while after the
        // state changes, so this waits for it to let go before checking.
        AppRule.waitUntil("the cancelled download to leave", 10000, () -> folio.getCurrentStateChangingOperation() == null);
        assertNotDownloaded(folio);

        // A download cancelled before it has run has no progress yet; its cancel must still end it.
        FolioDownload unstarted = AppRule.get(OperationFactory.class).createFolioDownload(folio);
        assertTrue(unstarted.cancel());
        // No wait: the unstarted download has to be CANCELLED as soon as cancel returns.
        assertEquals(OperationState.CANCELLED, unstarted.getState());
        assertNotDownloaded(folio);
    }

    @Test
    public void partWithWrongMd5FailsTheDownloadWhichCompletesOnResume() throws Exception {
        // From here the server hands out art_pdf of the sample with content that does not match
        // its MD5.
        app.server().serveCorruptPart("sample", "art_pdf");
        Folio folio = sampleFolio();

        // With FAILED expected, run returns as soon as the download is done, without waiting on
        // the manager.
        FolioDownload download = run(AppRule.get(OperationFactory.class).createFolioDownload(folio), OperationState.FAILED);

        assertTrue(String.valueOf(download.getThrowable()), download.getThrowable() instanceof SectionDownloadException);
        SectionDownloadException e = (SectionDownloadException) download.getThrowable();
        assertEquals(ViewerExceptionCode.INVALID_MD5, e.getErrorCode());
        assertNotNull(e.getUserFacingErrorMessage());
        assertFalse(folio.isInstalled());
        assertFalse(folio.getPartsMap().get("art_pdf").isInstalled());

        // The failure is not terminal: a resume downloads the part again, and this time it matches.
        assertTrue(download.resume());
        // run does not start it again, since _started is already set; it only waits for the
        // resumed download.
        run(download, OperationState.COMPLETED);
        assertTrue(folio.isInstalled());
        assertUnpacked(folio);
    }
}
