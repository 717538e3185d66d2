package com.evlaria.vector.free01.entitlement;

/**
 * Java Bean holding the details of an integrator.
 * 
 */
public class IntegratorDetails {
	/**
	 * Both fields start null, and nothing here checks that either is set.
	 */
	public String id = null;
	public String authToken = null;
}
