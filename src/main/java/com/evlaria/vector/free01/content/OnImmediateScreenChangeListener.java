package com.evlaria.vector.free01.content;

/**
 * Exit may fire before the new screen is actually on top, so pausing must not assume the screen is
 * hidden.
 */
public interface OnImmediateScreenChangeListener {
	
	/***
	 * Callback for when another screen is (or is about to be) moved on top of the current screen. 
	 * Can be used for pausing any animation that
	 * you don't see once you go to another screen.
	 */
	void onImmediateScreenExit();
	
	/***
	 * Callback for when the current page is visible and receiving focus. 
	 * Can be used for starting any paused animation and/or gifs. 
	 * Also useful for starting any animation from the beginning.
	 */
	void onImmediateScreenEnter();
}
