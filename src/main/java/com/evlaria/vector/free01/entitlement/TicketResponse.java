package com.evlaria.vector.free01.entitlement;

/**
 * Java Bean holding the ticket part of an entitlements update response.
 * 
 */
public class TicketResponse {
	public String ticket = null;
	/**
	 * Starts false, so a response that never sets it reads as not logged in.
	 */
	public boolean isLoggedIn = false;
}
