/*
 * Holds an instant-viewable flag, false until set, and derives an asset base from each folio
 * location passed to setFolioLocation. getAssetBase returns null until a location has been set.
 */
package com.evlaria.vector.free01.instantviewing;

public class ContentProviderLocationReponse
{
  private boolean _isInstantViewable;
  private String _folioLocation;
  private String _assetBase;

  public ContentProviderLocationReponse()
  {
    _isInstantViewable = false;
  }

  public void setInstantViewable(boolean instantViewable)
  {
    _isInstantViewable = instantViewable;
  }

  public boolean getInstantViewable()
  {
    return _isInstantViewable;
  }

  public void setFolioLocation(String folioLocation)
  {
    _folioLocation = folioLocation;
    calcAssetBase();
  }

  public String getAssetBase()
  {
    return _assetBase;
  }

  private void calcAssetBase()
  {
    // Keeps every slash-separated part except the last and rejoins them with "/": "a/b/c.xml"
    // splits into a, b and c.xml, and the loop keeps two parts, giving "a/b". A location without a
    // slash gives "", and a null location throws NullPointerException.
    String[] split = _folioLocation.split("/");
    String moduleBase = "";
    int length = split.length;
    for (int i = 0; i < length - 1; i++)
    {
      moduleBase += split[i];
      if (i < length - 2)
        moduleBase += "/";
    }
    _assetBase = moduleBase;

  }

}
