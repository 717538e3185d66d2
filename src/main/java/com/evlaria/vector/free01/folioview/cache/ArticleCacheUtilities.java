/*
 * Turns an article's Folio XML manifest into a JSON cache file named META-INF/ArticleData.json and
 * reads that file back into an ArticleDescriptor. postProcessManifestFile parses the manifest with
 * FolioXmlReader and serializes the descriptor through buildJsonForLayout and buildJsonForAsset.
 * readCachedArticleData reverses this through parseJsonTiles, parseJsonAsset and parseJsonBounds.
 * The writer places META-INF beside the manifest, while the reader looks under the directory it is
 * given. Only files whose cacheVersion is 1 are read. Failures on either side are logged and
 * result in no cache file or a null descriptor.
 */
package com.evlaria.vector.free01.folioview.cache;

import android.graphics.Rect;
import android.net.Uri;

import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.Asset;
import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.foliomodel.HtmlAsset;
import com.evlaria.vector.free01.foliomodel.LayoutType;
import com.evlaria.vector.free01.foliomodel.PdfAsset;
import com.evlaria.vector.free01.foliomodel.RasterAsset;
import com.evlaria.vector.free01.foliomodel.TargetDimension;
import com.evlaria.vector.free01.foliomodel.Tile;
import com.evlaria.vector.free01.foliomodel.parser.FolioReaderException;
import com.evlaria.vector.free01.foliomodel.parser.FolioXmlReader;
import com.evlaria.vector.free01.model.vo.ArticleDescriptor;
import com.evlaria.vector.free01.utils.FileUtils;
import com.evlaria.vector.free01.utils.UriUtils;
import com.evlaria.vector.free01.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores and retrieves article manifest information in a JSON cache file.
 */
@Singleton
public class ArticleCacheUtilities {
    @Inject
    FileUtils _fileUtils;

    @Inject
    StreamFactory _streamFactory;

    @Inject
    public ArticleCacheUtilities() {
    }

    public void postProcessManifestFile(File folioManifestFile, File saveContentRootDir, boolean isRightBinding) {
        // The cache directory is the manifest's parent directory plus META-INF, not
        // saveContentRootDir.
        File cacheDirPath = _fileUtils.appendPathToFile(folioManifestFile.getParentFile(), "META-INF");
        File cacheFile = _fileUtils.appendPathToFile(cacheDirPath, "ArticleData.json");
        // The cache file is only kept when it was written completely
        boolean cached = false;
        try {
            // The result of mkdirs is not checked; if the directory is missing, opening the output
            // stream later throws an IOException.
            cacheDirPath.mkdirs();
            if (cacheFile.exists()) {
                // Deleting first means a failed rewrite cannot leave an older cache file behind.
                cacheFile.delete();
            }
            cacheArticleData(folioManifestFile, cacheFile, _streamFactory, saveContentRootDir, isRightBinding);
            // Reached only when cacheArticleData returns normally, so any exception leaves this
            // false.
            cached = true;
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, e);
        } catch (FolioReaderException e) {
            DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, e);
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, e);
        } finally {
            // This runs for unchecked exceptions too, such as the IllegalArgumentException from
            // buildJsonForAsset. That exception still propagates to the caller, but the partial
            // file is removed first.
            if (!cached && cacheFile.exists()) {
                cacheFile.delete();
            }
        }
    }

    /**
     * Returns null when the file is missing, when its length is Integer.MAX_VALUE or more, when
     * its cacheVersion is not 1, or when any step throws.
     */
    public ArticleDescriptor readCachedArticleData(File saveContentRootDir) {
        File cacheDirPath = _fileUtils.appendPathToFile(saveContentRootDir, "META-INF");
        File cacheFile = _fileUtils.appendPathToFile(cacheDirPath, "ArticleData.json");
        InputStream articleDataStream = null;
        ArticleDescriptor descriptor = null;
        try {
            if (cacheFile.exists()) {
                long length = cacheFile.length();
                // Guards the int cast below, since the whole file is read into one array.
                if (length < Integer.MAX_VALUE) {
                    articleDataStream = _streamFactory.createFileInputStream(cacheFile);
                    int size = (int) length;
                    byte[] content = new byte[size];
                    // Uses a single read call. If that call returns fewer bytes than the file
                    // length, the method throws and then returns null; for example, a 2048-byte
                    // file that yields 1024 bytes gives a null result.
                    long bytesRead = articleDataStream.read(content);
                    if (bytesRead != length) {
                        throw new IOException("Failed to read entire file");
                    }
                    String jsonString = new String(content, "UTF-8");
                    final JSONObject json = new JSONObject(jsonString);
                    // optInt returns 0 when the key is absent, so a file without a version quietly
                    // yields null instead of throwing.
                    int cacheVersionCheck = json.optInt("cacheVersion");
                    if (cacheVersionCheck == 1) {
                        descriptor = new ArticleDescriptor();
                        descriptor.id = json.getString("id");
                        // getString and getInt throw when id, wide or narrow is missing, and the
                        // catch then turns the result into null.
                        descriptor.targetDimensions = new TargetDimension(json.getInt("wide"), json.getInt("narrow"));
                        descriptor.enableZooming = json.optBoolean("enableZooming");
                        // alwaysDisplayOverlays defaults to true when absent, while enableZooming
                        // and smoothscrolling default to false.
                        descriptor.alwaysDisplayOverlays = json.optBoolean("alwaysDisplayOverlays", true);
                        // Parse both layouts
                        JSONObject portraitField = json.optJSONObject("portraitLayout");
                        if (portraitField != null) {
                            descriptor.isPortraitSmoothscrolling = portraitField.optBoolean("smoothscrolling");
                            String policyStr = portraitField.optString("layoutPolicy");
                            // With Android's org.json, optString returns an empty string rather
                            // than null for a missing key, so LayoutType.fromString then receives
                            // an empty string.
                            if (policyStr != null) {
                                descriptor.portraitLayoutPolicy = LayoutType.fromString(policyStr);
                            }
                            // getJSONArray throws when the layout object has no tiles array, which
                            // fails the whole read.
                            descriptor.portraitTiles = parseJsonTiles(portraitField.getJSONArray("tiles"));
                        }
                        // Mirrors the portrait branch. A layout object missing from the file
                        // leaves the matching descriptor fields at their defaults.
                        JSONObject landscapeField = json.optJSONObject("landscapeLayout");
                        if (landscapeField != null) {
                            descriptor.isLandscapeSmoothscrolling = landscapeField.optBoolean("smoothscrolling");
                            String policyStr = landscapeField.optString("layoutPolicy");
                            if (policyStr != null) {
                                descriptor.landscapeLayoutPolicy = LayoutType.fromString(policyStr);
                            }
                            descriptor.landscapeTiles = parseJsonTiles(landscapeField.getJSONArray("tiles"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Catches everything, including the IllegalArgumentException that parseJsonAsset
            // throws for an unknown format.
            DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, e);
            descriptor = null;
        } finally {
            if (articleDataStream != null) {
                // Close failures are ignored because the descriptor is already complete by this
                // point.
                try {articleDataStream.close();} catch (Exception e) {}
            }
        }
        return descriptor;
    }

    // === Private Methods ===
    /* Example JSON structure of "ArticleData.json":
     *  {
     *      "cacheVersion": 1,
     *      "id": "article1",
     *      "wide": 1600,
     *      "narrow": 1200,
     *      "portraitLayout": {
     *          "layoutPolicy": "canvas",
     *          "smoothscrolling": false,
     *          "tiles": [
     *              {
     *                  "x": 0, "y": 0, "width": 1600, "height": 1200,
     *                  "content": {
     *                      "uri": "/sdcard/Download/test-pdf-folio/articles/article1/image.pdf",
     *                      "format": "pdf",
     *                      "page": 0,
     *                      "width": 1600, "height": 1200
     *                  },
     *                  "browse": {
     *                      "uri": "/sdcard/Download/test-pdf-folio/articles/article1/image.pdf",
     *                      "format": "pdf",
     *                      "page": 0,
     *                      "width": 800, "height": 600
     *                  }
     *              }
     *          ]
     *      },
     *      "landscapeLayout": {
     *          "layoutPolicy": "canvas",
     *          "smoothscrolling": false,
     *          "tiles": [...]
     *      },
     *      "enableZooming": true,
     *      "alwaysDisplayOverlays": true
     *  }
     */
    private static void cacheArticleData(File folioManifestFile, File cacheFile, StreamFactory streamFactory, File saveContentRootDir, boolean isRightBinding)
            throws FolioReaderException, JSONException, IOException {
        // Builds a JSON object in the layout of the example above. It is written only after the
        // whole object has been serialized, so a parse or serialization error never creates the
        // output file.
        FolioXmlReader reader = new FolioXmlReader();
        InputStream articleManifestStream = null; // first stream for parsing Folio XML
        OutputStream cacheStream = null;          // second stream for writing JSON
        try {
            articleManifestStream = streamFactory.createFileInputStream(folioManifestFile);
            ArticleDescriptor descriptor = reader.readArticleFolioXml(articleManifestStream, saveContentRootDir, isRightBinding);
            // Build the cache file
            JSONObject json = new JSONObject();
            json.put("cacheVersion", 1);
            json.put("id", descriptor.id);
            json.put("wide", descriptor.targetDimensions.wideDimension);
            json.put("narrow", descriptor.targetDimensions.narrowDimension);
            // putOpt skips only null values, and a boxed boolean is never null, so both keys are
            // always written.
            json.putOpt("enableZooming", descriptor.enableZooming);
            json.putOpt("alwaysDisplayOverlays", descriptor.alwaysDisplayOverlays);
            // Cache portrait layout if we have portrait tiles
            if (descriptor.portraitTiles != null && !descriptor.portraitTiles.isEmpty()) {
                json.put("portraitLayout", buildJsonForLayout(descriptor.portraitTiles, 
                    descriptor.portraitLayoutPolicy, descriptor.isPortraitSmoothscrolling));
            }
            // Cache landscape layout if we have landscape tiles
            if (descriptor.landscapeTiles != null && !descriptor.landscapeTiles.isEmpty()) {
                json.put("landscapeLayout", buildJsonForLayout(descriptor.landscapeTiles,
                    descriptor.landscapeLayoutPolicy, descriptor.isLandscapeSmoothscrolling));
            }
            String jsonStr = json.toString();
            byte[] jsonBuffer = jsonStr.getBytes("UTF-8");
            // Passing false means the stream does not append, so any existing content is replaced.
            cacheStream = streamFactory.createFileOutputStream(cacheFile, false);
            cacheStream.write(jsonBuffer);
        } finally {
            // Close each stream independently
            if (articleManifestStream != null) {
                // An error while closing the input is swallowed so the output still gets closed.
                // An error while closing the output propagates as an IOException.
                try { articleManifestStream.close(); } catch (IOException e) {}
            }
            if (cacheStream != null) {
                cacheStream.close();
            }
        }
    }
    
    /**
     * Stores each tile's Rect as x, y, width and height rather than right and bottom. For example,
     * Rect(100, 50, 900, 650) becomes x 100, y 50, width 800, height 600.
     */
    private static JSONObject buildJsonForLayout(List<Tile> tiles, LayoutType layoutPolicy, boolean isSmoothscrolling)
            throws JSONException {
        JSONObject layoutField = new JSONObject();
        layoutField.put("layoutPolicy", layoutPolicy.toString());
        layoutField.put("smoothscrolling", isSmoothscrolling);
        JSONArray tileArray = new JSONArray();
        for (Tile tile : tiles) {
            JSONObject tileField = new JSONObject();
            tileField.put("x", tile.bounds.left);
            tileField.put("y", tile.bounds.top);
            tileField.put("width", tile.bounds.width());
            tileField.put("height", tile.bounds.height());
            // putOpt omits the key when buildJsonForAsset returns null, so a tile without a browse
            // thumbnail has no "browse" entry, and the reader's optJSONObject returns null for it.
            tileField.putOpt("content", buildJsonForAsset(tile.content));
            tileField.putOpt("browse", buildJsonForAsset(tile.browseThumbnail));
            tileArray.put(tileField);
        }
        layoutField.put("tiles", tileArray);
        return layoutField;
    }

    /**
     * Returns null for a null asset. Otherwise it records the uri, a format tag chosen by
     * subclass, the page index for PDFs only, and width and height only when a size is set.
     */
    private static JSONObject buildJsonForAsset(Asset asset) throws JSONException {
        JSONObject assetField = null;
        if (asset != null) {
            assetField = new JSONObject();
            assetField.put("uri", asset.uri.toString());
            if (asset instanceof PdfAsset) {
                assetField.put("format", "pdf");
                PdfAsset pdfAsset = (PdfAsset)asset;
                assetField.put("page", pdfAsset.pageIndex);
            } else if (asset instanceof RasterAsset) {
                assetField.put("format", "raster");
            } else if (asset instanceof HtmlAsset) {
                assetField.put("format", "html");
            } else {
                // This is unchecked, so it escapes postProcessManifestFile's catch blocks.
                throw new IllegalArgumentException("Unsupported format for cached article data");
            }
            if (asset.size != null) {
                assetField.put("width", asset.size.width);
                assetField.put("height", asset.size.height);
            }
        }
        return assetField;
    }

    /**
     * Rebuilds the asset from its format tag. Missing width, height or page values become 0
     * through optInt, so an asset written without a size comes back with Dimension(0, 0).
     */
    private static Asset parseJsonAsset(JSONObject assetField) throws JSONException {
        Asset asset = null;
        if (assetField != null) {
            Uri assetUri = UriUtils.stringToAndroidUri(assetField.getString("uri"));
            String assetFormat = assetField.getString("format");
            Dimension assetSize = new Dimension(assetField.optInt("width"), assetField.optInt("height"));
            if (assetFormat.equals("pdf")) {
                int pdfPage = assetField.optInt("page");
                asset = new PdfAsset(assetUri, pdfPage, assetSize);
            } else if (assetFormat.equals("raster")) {
                asset = new RasterAsset(assetUri, assetSize);
            } else if (assetFormat.equals("html")) {
                asset = new HtmlAsset(assetUri, assetSize);
            } else {
                // readCachedArticleData's catch-all turns this into a null descriptor.
                throw new IllegalArgumentException("Unsupported format in cached article data");
            }
        }
        return asset;
    }
    
    /**
     * A null array gives a null list. Each tile gets its array position as its first constructor
     * argument and null as its last.
     */
    private static List<Tile> parseJsonTiles(JSONArray tileArray) throws JSONException {
        List<Tile> tiles = null;
        if (tileArray != null) {
            tiles = new ArrayList<Tile>();
            int numTiles = tileArray.length();
            for (int i = 0; i < numTiles; i++) {
                // getJSONObject throws if an element is not an object, which aborts the whole
                // read.
                JSONObject tileField = tileArray.getJSONObject(i);
                Rect tileBounds = parseJsonBounds(tileField);
                Asset tileContent = parseJsonAsset(tileField.optJSONObject("content"));
                Asset browseThumbnail = parseJsonAsset(tileField.optJSONObject("browse"));
                Tile tile = new Tile(i, tileContent, tileBounds, browseThumbnail, null);
                tiles.add(tile);
            }
        }
        return tiles;
    }
    
    /**
     * Defaults come from an empty Rect, so any missing key becomes 0. For example, x 100 and width
     * 800 give left 100 and right 900.
     */
    private static Rect parseJsonBounds(JSONObject boundsField) {
        Rect bounds = new Rect();
        bounds.left = boundsField.optInt("x", bounds.left);
        bounds.top = boundsField.optInt("y", bounds.top);
        bounds.right = bounds.left + boundsField.optInt("width", bounds.width());
        bounds.bottom = bounds.top + boundsField.optInt("height", bounds.height());
        return bounds;
    }
}
