/*
 * Opens HttpURLConnection objects from URL strings as a Dagger singleton.
 */
package com.evlaria.vector.free01.net;

import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class HttpUrlConnectionFactory {

    @Inject public HttpUrlConnectionFactory() {
    }

    /**
     * Returns the connection as openConnection leaves it, not yet connected; a malformed URL or an
     * IOException is logged under the network category and null is returned, so callers must check
     * for null before use.
     */
    public HttpURLConnection createConnection(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
        } catch (MalformedURLException e) {
            DpsLog.e(DpsLogCategory.NETWORK, e);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.NETWORK, e);
        }
        return conn;
    }
}
