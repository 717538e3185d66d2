/*
 * Extends the folio descriptor with installation status, installed version and local storage id,
 * plus per-article and per-section installation descriptor lists that start empty rather than
 * null.
 */
package com.evlaria.vector.free01.model.vo;

import java.util.ArrayList;
import java.util.List;

public class FolioInstallationDescriptor extends FolioDescriptor {
	
	public Boolean isInstalled = null;
	
	public Integer installedVersion = null; 

	public String localStorageId = null;
	
	public List<ArticleInstallationDescriptor> articleInstallationDescriptors = new ArrayList<ArticleInstallationDescriptor>();

	public List<SectionInstallationDescriptor> sectionInstallationDescriptors = new ArrayList<SectionInstallationDescriptor>();
	
}
