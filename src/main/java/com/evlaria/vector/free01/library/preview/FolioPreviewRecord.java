package com.evlaria.vector.free01.library.preview;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.evlaria.vector.free01.model.Orientation;

import java.io.File;

/**
 * Meta-data saved for each preview cached on disk, allowing lookup based on the properties of
 * the preview.
 */
@DatabaseTable
public class FolioPreviewRecord {

    @DatabaseField(generatedId = true)
    protected int _id;

    /**
     * Width, height, folioId and orientation form one composite unique key: at most one record per
     * folio, size and orientation. Version is not part of the key, so a newer version must replace
     * the row.
     */
    @DatabaseField(columnName = "width", uniqueCombo = true)
    protected int width = 0;

    @DatabaseField(columnName = "height", uniqueCombo = true)
    protected int height = 0;

    @DatabaseField(columnName = "folioId", uniqueCombo = true)
    protected String folioId = null;

    @DatabaseField(columnName = "orientation", uniqueCombo = true)
    protected Orientation orientation = null;

    @DatabaseField(columnName = "version")
    protected int version = 0;

    /**
     * Stored as serialized Java bytes, not as a path column, so it cannot be queried.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    protected File cachedImageFile = null;

    /**
     * ORMLite interface instantiation. Do not instantiate directly.
     */
    FolioPreviewRecord() {
        // ORMLite
    }
}
