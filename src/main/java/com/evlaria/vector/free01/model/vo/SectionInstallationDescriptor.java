/*
 * Adds installation status, installed version and local storage id to a section descriptor.
 */
package com.evlaria.vector.free01.model.vo;

public class SectionInstallationDescriptor extends SectionDescriptor {
	public Boolean isInstalled = null;
	
	public Integer installedVersion = null; 

	public String localStorageId = null;

}
