/*
 * Shared parser constant: the default target viewer version, 20.0.
 */
package com.evlaria.vector.free01.foliomodel.parser;

import com.evlaria.vector.free01.utils.Version;

final class FolioXmlParserConstants
{
    static final Version DEFAULT_TARGET_VIEWER_VERSION = new Version(20, 0);
}
