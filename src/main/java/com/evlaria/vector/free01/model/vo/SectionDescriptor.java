/*
 * Names a folio section and records its server version; both start as null.
 */
package com.evlaria.vector.free01.model.vo;

import java.io.Serializable;

public class SectionDescriptor implements Serializable {
    
    public String name = null;
    
    public Integer serverVersion = null;
}
