/*
 * Describes one folio as a Serializable value object: version and orientation data, dates, store
 * and pricing text, subscriber and distribution state, and the article and section descriptors it
 * contains. Fields start as null except updateOnly, a primitive false, and the two descriptor
 * lists, which start empty so callers can add to them without a null check.
 */
package com.evlaria.vector.free01.model.vo;

import com.evlaria.vector.free01.foliomodel.SupportedOrientations;
import com.evlaria.vector.free01.foliomodel.TargetDimension;
import com.evlaria.vector.free01.model.DistributionState;
import com.evlaria.vector.free01.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FolioDescriptor implements Serializable {
    public String id = null;

    public Version formatVersion = null;
    public Version targetViewerVersion = null;
    public SupportedOrientations orientation = null;
    public Boolean isRightBinding = null;

    /**
     * Unlike the other object fields it has no explicit initialiser, though as a Long it still
     * starts as null.
     */
    public Long downloadSize;

    public TargetDimension targetDimensions = null;
    public Date date = null;
    public Date lastUpdated = null;

    public boolean updateOnly = false;

    public File root = null;

    /**
     * Articles of this folio; FolioInstallationDescriptor adds a parallel list of installation
     * descriptors.
     */
    public List<ArticleDescriptor> articleDescriptors = new ArrayList();

    public List<SectionDescriptor> sectionDescriptors = new ArrayList();

    public String magazineTitle = null;

    public String folioNumber = null;

    public String description = null;

    public String storeDescription = null;

    public String issueTitle = null;

    public String subpath = null;

    public String filter = null;
    
    public Date coverDate = null;

    public String productId = null;

    public Boolean isFree = null;

    public Integer serverVersion = null;

    public Boolean hasSections = null;

    public DistributionState distributionState = null;

    public Integer landscapePreviewVersion = null;

    public Integer portraitPreviewVersion = null;

    public String issueId = null;

    public String price = null;

    public String priceAmountMicros = null;

    public String priceCurrencyCode = null;

    public String entitlementType = null;

    public String subscriberId = null;

    public String subscriberType = null;
}
