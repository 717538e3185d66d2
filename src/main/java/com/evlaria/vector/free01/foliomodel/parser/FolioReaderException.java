/*
 * Checked exception for folio reading failures that also writes an error entry to the
 * folio-processing log when constructed.
 */
package com.evlaria.vector.free01.foliomodel.parser;

import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;

public class FolioReaderException extends Exception
{
    private static final long serialVersionUID = -857706129862830410L;

    public FolioReaderException(String message)
    {
        super(message);

        // Logging happens in the constructor, even if the exception is never thrown.
        DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, message);
    }

    public FolioReaderException(Throwable cause)
    {
        super(cause);

        DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, cause);
    }
}
