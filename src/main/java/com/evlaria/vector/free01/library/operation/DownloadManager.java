/*
 * Contract for clearing the download queue, monitoring folio downloads and archive notices.
 */
package com.evlaria.vector.free01.library.operation;

import com.evlaria.vector.free01.model.Folio;

public interface DownloadManager {

    void clearDownloadQueueExceptTop();

    void monitor(BaseFolioDownload<?> folioDownload);

    void informOfArchive(Folio folio);

}
