package com.evlaria.vector.free01.entitlement;

import java.util.List;

/**
 * Java Bean holding the response of an entitlements update.
 * 
 */
public class EntitlementsResponse {
	/**
	 * All three fields start null and nothing sets them here, so callers must null-check each one.
	 */
	public TicketResponse ticketResponse = null;
	public List<Entitlement> entitlements = null;
	public List<IntegratorDetails> integrators = null;
}
