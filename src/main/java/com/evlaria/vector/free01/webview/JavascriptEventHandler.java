/*
 * Contract for receiving touch events forwarded from page JavaScript and for asking whether a drag
 * would scroll the content.
 */
package com.evlaria.vector.free01.webview;

public interface JavascriptEventHandler
{
    void onJSEvent(String eventName, int screenX, int screenY, int deltaX, int deltaY, boolean consumed);

    boolean canScroll(int screenX, int screenY, int deltaX, int deltaY);
}
