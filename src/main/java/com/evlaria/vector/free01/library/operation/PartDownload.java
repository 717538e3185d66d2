/*
 * Runs one part through three steps in doWork, all on the same temp file: download() fills it,
 * validate() hashes it and extract() unpacks it, and then the part's installed version and flag
 * are set and its row persisted. Each loop calls checkForInterruption, so a pause blocks
 * mid-stream and a cancel or suspend ends the step where it stands. Each step reports a fresh
 * Progress copy through updateProgress, raising the downloaded, validated and extracted counts in
 * turn. The temp file's length decides where a later run starts, and cleanUp deletes the file only
 * on cancel.
 */
package com.evlaria.vector.free01.library.operation;

import com.evlaria.vector.free01.ViewerExceptionCode;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.distribution.DistributionService;
import com.evlaria.vector.free01.library.operation.exceptions.DistributionException;
import com.evlaria.vector.free01.library.operation.exceptions.PartDownloadException;
import com.evlaria.vector.free01.model.FolioPart;
import com.evlaria.vector.free01.utils.FileUtils;
import com.evlaria.vector.free01.utils.HttpUtils;
import com.evlaria.vector.free01.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

/**
 * Downloads one {@link FolioPart}: its archive is fetched into the part's temp file (a partial
 * file is resumed with a Range request), checked against the part's MD5 and unpacked into the
 * part's root. The part is then marked installed. Not persisted.
 */
public class PartDownload extends Operation<PartDownload.Progress> {

    /**
     * Size of every read buffer here and of the buffered file streams opened for validation and
     * extraction.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Download progress is reported each time this many more bytes have arrived.
     */
    private static final int PROGRESS_STEP = 65536;

    @Inject
    DistributionService _distributionService;
    @Inject
    HttpUtils _httpUtils;
    @Inject
    StreamFactory _streamFactory;
    @Inject
    FileUtils _fileUtils;

    private final FolioPart<?> _part;
    /**
     * Null until doWork obtains it, which is why cleanUp checks it before deleting; a cancel
     * before that point has no file to remove.
     */
    private File _tempFile = null;

    PartDownload(FolioPart<?> part) {
        super(true);
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
        _part = part;
    }

    /**
     * The part becomes the owner once the operation has its id.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();
        setOwner(_part);
    }

    @Override
    protected void doWork() throws Throwable {
        try {
            _tempFile = _part.getTempFile(_key);
        } catch (IOException e) {
            throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION,
                    "Unable to create the temp file for " + _part, e);
        }

        long totalBytes = _part.getDownloadSize();
        // The first report already counts the bytes in the temp file, so a resumed part shows, for
        // example, 40000 of 100000 bytes before anything is fetched.
        updateProgress(new Progress(totalBytes).update(_tempFile.length(), null, null));

        // A file at or above the download size is not fetched again; validate then decides, and on
        // a mismatch it deletes the file so the next run starts from zero.
        if (_tempFile.length() < totalBytes) {
            download();
        }
        validate();

        // The flag is cleared in finally, so an extraction that throws or is interrupted does not
        // leave the part marked ready.
        _part.setReadyToBeParsed(true);
        try {
            extract();
        } finally {
            _part.setReadyToBeParsed(false);
        }

        // Installed state is set and persisted before the temp file is deleted; if persist throws,
        // the complete file stays and a rerun goes straight to validation because its length
        // already reaches the download size.
        _part.setInstalledVersion(_key, _part.getCurrentServerVersion());
        _part.setInstalled(_key, true);
        _part.persist();

        _tempFile.delete();
    }

    /**
     * Appends to the temp file from its current length. A server that answers 200 instead of 206
     * sends the whole archive, which then replaces the file.
     */
    private void download() throws Exception {
        // The current length is the offset to resume from; a missing file has length 0.
        long range = _tempFile.length();
        HttpURLConnection connection = _httpUtils.createConnection(_distributionService.getPartDownloadURL(_part), null, range);
        InputStream in = null;
        OutputStream out = null;
        try {
            int responseCode;
            try {
                responseCode = connection.getResponseCode();
            } catch (IOException e) {
                throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Unable to download " + _part, e);
            }

            // append sets both the starting count and whether the file stream appends; a
            // 40000-byte partial file answered with 206 keeps counting from 40000, while a 200
            // restarts at 0 and overwrites the file.
            boolean append = HttpUtils.canSupportRange(responseCode);
            if (!append && !HttpUtils.isHttpSuccessful(responseCode)) {
                throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Unable to download " + _part + ". ",
                        null, connection.getURL(), responseCode);
            }
            long downloaded = append ? range : 0;

            try {
                in = connection.getInputStream();
            } catch (IOException e) {
                throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Unable to download " + _part, e);
            }
            try {
                out = _streamFactory.createFileOutputStream(_tempFile, append);
            } catch (IOException e) {
                throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION,
                        "Unable to write the temp file of " + _part, e);
            }

            byte[] buffer = new byte[BUFFER_SIZE];
            // Count at the last report, so reports go out per step of new bytes, not per read.
            long reported = downloaded;
            while (true) {
                // Blocks while paused; a cancel or suspend ends the download here.
                checkForInterruption();

                int read;
                try {
                    read = in.read(buffer);
                } catch (IOException e) {
                    throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Unable to download " + _part, e);
                }
                if (read == -1) {
                    break;
                }
                try {
                    out.write(buffer, 0, read);
                } catch (IOException e) {
                    throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION,
                            "Unable to write the temp file of " + _part, e);
                }
                downloaded += read;
                // With full 8192-byte reads a report goes out every eighth read; shorter reads
                // need more reads to cross the step.
                if (downloaded - reported >= PROGRESS_STEP) {
                    reported = downloaded;
                    updateProgress(getProgress().update(downloaded, null, null));
                }
            }
            // Covers the tail that never filled a whole step, such as the last 20000 bytes after
            // the final 65536 boundary.
            updateProgress(getProgress().update(downloaded, null, null));
        } finally {
            // Closing flushes what has arrived, so a later try resumes after it.
            if (out != null) {
                // Close failures are only logged, so they cannot replace an exception thrown from
                // the read loop.
                try {
                    out.close();
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Unable to close the temp file of %s", _part);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Unable to close the download of %s", _part);
                }
            }
            // Runs last, after both streams are closed.
            connection.disconnect();
        }
    }

    /**
     * Compares the MD5 of the temp file, as lower-case hex, with the part's. A file that does not
     * match is deleted, so the next try downloads the archive again.
     */
    private void validate() throws Exception {
        MessageDigest digest = _streamFactory.getMD5Digest();
        InputStream in = null;
        try {
            in = _streamFactory.createFileInputStream(_tempFile, BUFFER_SIZE);
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Checked after each chunk, so a paused validation blocks between reads of the
                // file.
                checkForInterruption();
                digest.update(buffer, 0, read);
            }
        } catch (IOException e) {
            throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION,
                    "Unable to read the temp file of " + _part, e);
        } finally {
            if (in != null) {
                in.close();
            }
        }

        StringBuilder md5 = new StringBuilder();
        for (byte b : digest.digest()) {
            // Each byte becomes two hex digits, so a 16-byte MD5 gives 32 characters;
            // equalsIgnoreCase also accepts a stored value in upper case.
            md5.append(String.format("%02x", b));
        }
        if (!md5.toString().equalsIgnoreCase(_part.getMd5())) {
            _tempFile.delete();
            throw new PartDownloadException(ViewerExceptionCode.INVALID_MD5,
                    "The archive of " + _part + " has the MD5 " + md5 + " instead of " + _part.getMd5());
        }
        // Only the validated count jumps to the total; the downloaded and extracted counts keep
        // their values.
        updateProgress(getProgress().update(null, null, getProgress().getTotalBytes()));
    }

    /**
     * Unpacks every entry of the temp file under the part's root.
     */
    private void extract() throws Exception {
        File root = _part.getRoot();
        ZipInputStream zip = null;
        try {
            zip = _streamFactory.createZipInputStream(_streamFactory.createFileInputStream(_tempFile, BUFFER_SIZE));
            byte[] buffer = new byte[BUFFER_SIZE];
            while (true) {
                checkForInterruption();

                ZipEntry entry;
                try {
                    entry = zip.getNextEntry();
                } catch (IOException e) {
                    throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION, "Unable to unpack " + _part, e);
                }
                if (entry == null) {
                    break;
                }

                // Each entry name is resolved against the part's root before anything is written.
                File file = _fileUtils.createFile(root, entry.getName());
                String rootPath = root.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                // Canonical paths resolve ".." and links, so an entry such as "../x" that lands
                // outside the root fails the whole part; the separator suffix stops a sibling
                // folder like "root2" from passing a plain prefix test on "root".
                if (!filePath.equals(rootPath) && !filePath.startsWith(rootPath + File.separator)) {
                    throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION,
                            "The archive of " + _part + " has an entry outside its root: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // A file entry can come without a directory entry before it, so its parent folders
                // are made here.
                file.getParentFile().mkdirs();

                OutputStream out;
                try {
                    // false opens for overwrite, so a rerun replaces files left by an earlier
                    // interrupted extraction.
                    out = _streamFactory.createFileOutputStream(file, false, BUFFER_SIZE);
                } catch (IOException e) {
                    throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to write " + file, e);
                }
                try {
                    int read;
                    while (true) {
                        try {
                            read = zip.read(buffer);
                        } catch (IOException e) {
                            throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION, "Unable to unpack " + _part, e);
                        }
                        if (read == -1) {
                            break;
                        }
                        try {
                            out.write(buffer, 0, read);
                        } catch (IOException e) {
                            throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to write " + file, e);
                        }
                    }
                } finally {
                    // Each entry's stream is closed even when a read or write throws.
                    out.close();
                }
            }
        } finally {
            if (zip != null) {
                zip.close();
            }
        }
        // Extraction counts as complete only after every entry is written; until then the
        // extracted count keeps its earlier value.
        updateProgress(getProgress().update(null, getProgress().getTotalBytes(), null));
    }

    /**
     * A cancelled part starts again from nothing. After a failure or a suspend the temp file is
     * kept, so the next download resumes it.
     */
    @Override
    protected void cleanUp() {
        if (isCancelled() && _tempFile != null) {
            _tempFile.delete();
        }
    }

    /**
     * Byte counts of one part download. Each update is a new object.
     */
    public static class Progress extends DownloadProgress {

        public Progress(long totalBytes) {
            super(totalBytes);
        }

        /**
         * A copy with the given counts; a null count keeps this one's.
         */
        Progress update(Long bytesDownloaded, Long bytesExtracted, Long bytesValidated) {
            Progress progress = new Progress(getTotalBytes());
            override(progress, null, bytesDownloaded, bytesExtracted, bytesValidated);
            return progress;
        }
    }
}
