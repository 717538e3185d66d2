package com.evlaria.vector.free01.utils;

import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.foliomodel.TargetDimension;
import com.evlaria.vector.free01.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Keeps the folios that this app's configured renditions can show. */
@Singleton
public class RenditionUtils {

    private final SettingsService _settingsService;

    /** Injecting constructor. */
    @Inject
    public RenditionUtils(SettingsService settingsService) {
        _settingsService = settingsService;
    }

    /**
     * @return a new list of the descriptors whose target dimensions are among the supported
     * renditions, in their order; all of them when no renditions are configured
     */
    public List<FolioDescriptor> filterFolioByRenditions(List<FolioDescriptor> descriptors) {
        Collection<TargetDimension> renditions = _settingsService.getSupportedRenditions();
        List<FolioDescriptor> result = new ArrayList<FolioDescriptor>();
        for (FolioDescriptor descriptor : descriptors) {
            if (renditions == null || renditions.isEmpty() || renditions.contains(descriptor.targetDimensions)) {
                result.add(descriptor);
            }
        }
        return result;
    }
}
