package com.evlaria.vector.free01.model.vo;

/**
 * Descriptor for an Article, that adds data for installation status.
 */
public class ArticleInstallationDescriptor extends ArticleDescriptor {
	
	public Boolean isInstalled = null;
	
	public Integer installedVersion = null; 

	public String localStorageId = null;
}
