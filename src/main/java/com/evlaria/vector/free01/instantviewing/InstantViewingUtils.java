/*
 * Fetches article content and single assets over HTTP and caches them in local files. Request URLs
 * come from the ExplodedContentService endpoint setting, from the current folio via
 * FolioViewModel, or from a publication location the caller supplies. Every download opens its
 * connection through HttpUtils, uses the body only on a successful response code, and closes the
 * stream and disconnects in finally. Bytes reach disk through saveAsset, which overwrites, or
 * blockSaveAsset, which appends, so callers delete an existing file first when they need a fresh
 * copy. onDemandDownloadRasterAsset must run off the main thread and hands its file write to the
 * BackgroundExecutor.
 */
package com.evlaria.vector.free01.instantviewing;

import android.net.Uri;

import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.folioview.model.FolioViewModel;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.utils.HttpUtils;
import com.evlaria.vector.free01.utils.UriUtils;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;
import com.evlaria.vector.free01.utils.factories.StreamFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class InstantViewingUtils {
	
	/**
	 * This Accept header is sent only when downloadManifest requests the article resource.
	 */
	private static String AcceptTypesXml = "application/vnd.adobe.article+xml;types=\'raster\'";
	
	@Inject public InstantViewingUtils(){
	}
	
	@Inject
	ThreadUtils _threadUtils;
	
	@Inject
	StreamFactory _streamFactory;
	
	@Inject 
	FolioViewModel _folioModel;
	
	@Inject
	BackgroundExecutor _backgroundExecutor;
	
	@Inject
	HttpUtils _httpUtils;
	
	@Inject
	SettingsService _settingsService;
	
	/**
	 * @param localCachePath - should be provided if we want to download manifest (cache it locally)
	 */
	
	public ContentProviderLocationReponse downloadManifest(String issueId, String issueVersion, String localCachePath) throws IOException{
		 
		// The instant-viewable flag and the location are set only when the endpoint is configured
		// and the server returns a success code. Otherwise the new, unset response object is
		// returned. IOExceptions from connecting or saving propagate after cleanup.
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		ContentProviderLocationReponse res = new ContentProviderLocationReponse();
		File localFile = null;
		if (localCachePath != null) {
			localFile = new File(localCachePath);
			//if file for some reason already exists, get rid of it
			
			if (localFile.exists()) {
				// blockSaveAsset appends, so a leftover file would otherwise have the new body
				// added after its old content.
				localFile.delete();
			}
			
		}
		
		try {
			String explodedContentServiceUrl = _settingsService.getString("Endpoints/ExplodedContentService");
			// If no endpoint is configured, no request is made and the unset response is returned.
			if (explodedContentServiceUrl != null && explodedContentServiceUrl.length() > 0) {
				String[] pathParts = new String[] { "articles/" };
				String extraParams = "/resources/article";
				
				String urlString = UriUtils.combinePathParts(explodedContentServiceUrl, pathParts);
	
				// The combined base then ends in articles/ followed by
				// issueId;version=issueVersion/resources/article, for example
				// articles/42;version=3/resources/article.
				urlString += issueId + ";version=" + issueVersion + extraParams;
	
				connection = _httpUtils.createConnection(urlString, null);
				if (connection != null) {
					connection.setRequestProperty("Accept", AcceptTypesXml);
					connection.connect();
	
					int responseCode = connection.getResponseCode();
					
	
					if (HttpUtils.isHttpSuccessful(responseCode)){
						// Without a cache path the body is never read, and a success code alone
						// marks the issue viewable.
						if (localFile != null) {
							inputStream = connection.getInputStream();
							this.blockSaveAsset(inputStream, localFile);
							
						}
						
						res.setInstantViewable(true);
						// The stored location is the full article URL built above.
						res.setFolioLocation(urlString);
					}
				}
			}
		} finally {
			
			if (inputStream != null) {
				inputStream.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return res;
		
	}
	
	/**
	 * Reads the whole response body into memory in 100 KB chunks. Returns null when no connection
	 * is created or the response code is not a success. A failure while closing is only logged,
	 * but read errors propagate after the disconnect.
	 */
	public byte[] getArticleAssetForByteArray (String urlString) throws IOException{
		 
		HttpURLConnection connection = null;
		InputStream in = null;
		byte[] res = null;
		ByteArrayOutputStream baos = null;
		
		try {
			
			connection = _httpUtils.createConnection(urlString, null);
			if (connection != null) {
				connection.connect();
	
				int responseCode = connection.getResponseCode();
	
				if (HttpUtils.isHttpSuccessful(responseCode)){
					in = connection.getInputStream();
					if (in!=null) {
						baos = new ByteArrayOutputStream();
				    	int part=0;
				    	byte[] buffer = new byte[1024*100];
					    while((part=in.read(buffer)) != -1) {
					          baos.write(buffer,0,part);
					      }
					}
				}
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					DpsLog.e(DpsLogCategory.INSTANTVIEWING, e, "getArticleAssetForByteArray failed");
				}
			}
			
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		// baos exists only if the body stream was opened, so null here means no content, while an
		// empty body gives an empty array.
		if (baos != null) {
			res = baos.toByteArray();
		}
		return res;
		
	}
	
	public String getOnDemandDownloadUriAsset(String relativePath) {
		
		String onDemandInstantViewingUrl = null;
		
		// A null model or a missing current folio yields null.
		Folio folio = 	_folioModel == null ? null : _folioModel.getCurrentFolio();
		
		if (folio != null) {
			// The folio maps the relative path to its remote instant-viewing URL, and that lookup
			// may itself return null.
			onDemandInstantViewingUrl = folio.getInstantViewingPath(relativePath);
		}
		
		return onDemandInstantViewingUrl;
	}
	
	public Uri getRemoteUriIfNecessary(final Uri uri){
		Uri newUri = uri; 
		Folio folio = _folioModel.getCurrentFolio();
		
		if (folio != null && folio.isInstantViewable()) {
			
			if (uri.getScheme().equalsIgnoreCase("file")) {
				String path = uri.getPath();
				
				File asset = new File(path);
			
				if (!asset.exists()){
					// The local file path serves as the key for looking up the folio's remote
					// path.
					String urlString = getOnDemandDownloadUriAsset(path);
					if (urlString!=null) {
						newUri = Uri.parse(urlString);
					}
				}
				
			}
		}
		
		return newUri;
	}
	
	public byte[] onDemandDownloadRasterAsset(String relativePath) {
		byte[] assetBytes = null;
		
		// The network fetch blocks, so on the main thread the method only logs and returns null.
		if (_threadUtils.isMainThread()) {
			DpsLog.e(DpsLogCategory.INSTANTVIEWING, "onDemandDownloadRasterAsset: Cannot be called from Main thread!");
			
		}
		else {
		
			// relativePath is used both as the remote lookup key and as the local destination
			// file.
			final File dest = new File(relativePath);
			
			Folio folio = 	_folioModel == null ? null : _folioModel.getCurrentFolio();
			
			if (folio != null) {
				String onDemandInstantViewingUrl = getOnDemandDownloadUriAsset(relativePath);
				
			
				
				if (onDemandInstantViewingUrl != null) {
					
					try {
						// The bytes are returned to the caller at once, and writing them to dest
						// happens later on the background executor.
						assetBytes = this.getArticleAssetForByteArray(onDemandInstantViewingUrl);
						
						if (assetBytes != null){
							
							final byte[] buffer = assetBytes;
							
							this._backgroundExecutor.execute(new Runnable() {
							
								@Override
								public void run() {
									try {
										saveAsset(buffer, dest);
									} catch (IOException e) {
										// The partial file is removed so that a later existence
										// check does not treat it as complete.
										DpsLog.e(DpsLogCategory.INSTANTVIEWING, "onDemandDownloadRasterAsset: saveAsset failed %s", e);
										if (dest.exists()) { 
											dest.delete();
										}
										
									}
									
								}
							});
							
							
						}
						
					} catch (IOException e) {
						DpsLog.e(DpsLogCategory.INSTANTVIEWING, e, "onDemandDownloadRasterAsset failed");
						// The file is removed on a failed fetch for the same reason, so a missing
						// file keeps triggering a new download.
						if (dest.exists()) { 
							dest.delete();
						}
					}
					
				}
			}
		}
		return assetBytes;
	}
	 
	/**
	 * Returns -1 when there is no URL, the request fails or nothing is written, and 0 when an
	 * existing file was replaced. Otherwise it returns the new file length from blockSaveAsset.
	 * Errors are logged and any local file is deleted instead of the error being thrown.
	 */
	public long backgroundDownloadAsset(Folio folio, String path){
		 
		long result = -1;
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		boolean isUpdate = false;
		File localFile = new File(path);
		if (localFile.exists()) {
			isUpdate = true;
		}
		
		String urlString = folio.getInstantViewingPath(path);
		
		if (urlString != null) {
		
			try {
				connection = _httpUtils.createConnection(urlString, null);
				if (connection != null) {
					connection.connect();
		
					int responseCode = connection.getResponseCode();
		
					if (HttpUtils.isHttpSuccessful(responseCode)){
						inputStream = connection.getInputStream();
						if (isUpdate) {
							// The old file is deleted because blockSaveAsset appends. Deletion
							// happens only after a success code, so a rejected request leaves the
							// old copy in place.
							localFile.delete();
						}
						result =  this.blockSaveAsset(inputStream, localFile);
						if (isUpdate) {
							//if file is updated as a result of this, we should handle it
							result = 0; 
						}
						
					}
				}
			} catch (IOException e1) {
				DpsLog.e(DpsLogCategory.INSTANTVIEWING, e1, "backgroundDownloadAsset failed");
				if (localFile.exists()) {
					localFile.delete();
				}
				
			} finally {
				
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						DpsLog.e(DpsLogCategory.INSTANTVIEWING, e);
					}
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
		
		
		return result;
	}
	
	/**
	 * Downloads one article part only when the file is missing and both the location and the part
	 * reference are given; otherwise it returns 0 without a request. Unlike
	 * backgroundDownloadAsset, it deletes the partial file and then rethrows the IOException.
	 */
	public long partDownloadAsset(String expectedFilePath, String electronicPublicationLocation, String articlePartRef) throws IOException {
		long result = 0;
		
		HttpURLConnection httpUrlConnection = null;
		InputStream inputStream = null;
		
		File localFile = new File(expectedFilePath);
		if (!localFile.exists() && electronicPublicationLocation != null && articlePartRef != null) {
			
			//encode path parts
			
			String encodedPath = this.urlEncodeParts(articlePartRef, 0);
			
			
			// Example: location L and part reference a b/c.jpg give L/a%20b/c.jpg.
			String urlString = electronicPublicationLocation + "/" + encodedPath;
			
		
				
			try {
				httpUrlConnection = _httpUtils.createConnection(urlString, null);
				if (httpUrlConnection != null) {
					httpUrlConnection.connect();
		
					int responseCode = httpUrlConnection.getResponseCode();
		
					if (HttpUtils.isHttpSuccessful(responseCode)){
						inputStream = httpUrlConnection.getInputStream();
						// A non-success code leaves result at 0, the same value as a skipped
						// download.
						result = blockSaveAsset(inputStream, localFile);
					}
				}
			} catch (IOException e) {
				DpsLog.e(DpsLogCategory.INSTANTVIEWING, e, "partDownloadAsset failed");
				if (localFile.exists()) {
					localFile.delete();
				}
				
				throw e;
			} finally {
				
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						DpsLog.e(DpsLogCategory.INSTANTVIEWING, e);
					}
				}
				if (httpUrlConnection != null) {
					httpUrlConnection.disconnect();
				}
			}
		}
		/*
		 * if the local file already exists,
		 * we are not downloading it and return 0
		 */
				
		return result;
	}
	
	/**
	 * 
	 * @param pathToEncode - given part of url 
	 * @param fromIndex - same as the given string, start with the i-th part.  For example, the path
	 * string is "aaa/bbb/cc ccc/dddd", the "dddd" is at index 3, if we want to only encode the last part, 
	 * set the fromIndex to be 3 , for encoding part 3 & 2, set to 2, for encoding all four parts, set to 0  
	 */
	public String urlEncodeParts(String pathToEncode, int fromIndex){
		/*
		 * split the given string by "/", then encode the part from i-th
		 */
		int startIndex = Math.max(0, fromIndex);
		// split drops trailing empty parts, so a path ending in / is encoded without a trailing
		// slash.
		String[] pathParts = pathToEncode.split("/");
		StringBuilder sb = new StringBuilder();
		
		// Only the parts from startIndex onward appear in the result. For example, "aaa/bbb/cc
		// ccc/dddd" with index 2 gives "cc%20ccc/dddd". An index past the last part gives an empty
		// string.
		if (startIndex < pathParts.length){
			sb.append(this.urlEncode(pathParts[startIndex]));
			
			for (int i = startIndex + 1; i < pathParts.length; i++){
				sb.append("/");
				sb.append(this.urlEncode(pathParts[i]));
			}
			
		}
		return sb.toString();
		
	}
	
	/**
	 * Encodes one path part with URLEncoder in UTF-8, then turns the + it uses for spaces into %20
	 * for URL paths. A literal + was already encoded as %2B, so it is unaffected. The part is
	 * returned unchanged if the encoding throws.
	 */
	private String urlEncode(String part) {
	    String encoded = part;
	    
	    try {
			encoded = URLEncoder.encode(part, "UTF-8");
			encoded = encoded.replaceAll("\\+","%20");
		} catch (UnsupportedEncodingException e) {
		}
	    return encoded;
	}
	
	/**
     * Save the given byte[] to the given file.
     *
     * @param file file to save the bytes to
     *
     * @return number of bytes written
     */
    protected long saveAsset(final byte[] bytes, final File file) throws IOException {
        // Evaluate outside the try, to avoid calling length if NPE.
        long numBytes = -1l;

        // Writes the bytes, replacing any existing content, and returns the resulting file length.
        // Returns -1 for null bytes or for a file with no parent directory, and in that case
        // nothing is written.
        if (bytes != null) {
	        OutputStream outputStream = null;
	        try {
	            // Create the directories up to the given file if needed
	            final File directory = file.getParentFile();
	            if (directory != null) {
	                directory.mkdirs();
	
	                file.createNewFile();
	
	                // Finally save the file
	                outputStream = _streamFactory.createFileOutputStream(file, false);
	
	                outputStream.write(bytes);
	            }
	        } finally {
	            if (outputStream != null) {
	                try {
	                    // Flush and close run even if the write throws. The length is read only
	                    // after closing so that it reflects what is on disk.
	                    outputStream.flush();
	                } finally {
	                    outputStream.close();
	                }
	                numBytes = file.length();
	            }
	        }
        }
        
        return numBytes;
    }
    
    /**
     * Streams the input into the file in 100 KB chunks, appending to any existing content. It
     * returns the file's total length afterward, so an existing file yields more than the bytes
     * read. Returns -1 for a null stream or a file with no parent directory.
     */
    protected long blockSaveAsset(final InputStream inputStream, final File file) throws IOException {
        // Evaluate outside the try, to avoid calling length if NPE.
        long numBytes = -1l;

        if (inputStream != null) {
	        OutputStream outputStream = null;
	        try {
	            // Create the directories up to the given file if needed
	            final File directory = file.getParentFile();
	            if (directory != null) {
	                directory.mkdirs();
	
	                file.createNewFile();
	
	                // Finally save the file, appending to any existing content
	                outputStream = _streamFactory.createFileOutputStream(file, true);

	                final byte[] buffer = new byte[102400];
                    int read = 0;
                    // The loop stops at the first read that returns 0 or -1.
                    do {
                        read = inputStream.read(buffer);
                        if (read > 0) {
                            outputStream.write(buffer, 0, read);
                        }
                    } while (read > 0);
	            }
	
	        } finally {
	            if (outputStream != null) {
	                try {
	                    outputStream.flush();
	                } finally {
	                    outputStream.close();
	                }
	                // The length is measured after close and includes any content the file had
	                // before.
	                numBytes = file.length();
	            }
	        }
        }
        
        return numBytes;
    }

}
