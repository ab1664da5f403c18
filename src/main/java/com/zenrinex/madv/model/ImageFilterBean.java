package com.zenrinex.madv.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One colour filter. uuid is the filter id the renderers take (0 = no filter). The filters are the
 * parameters of photo sub-mode 0 in the mode parameter tree, so their names follow the language.
 */
public class ImageFilterBean {

    public int uuid;
    public String name;
    /** Icon URIs; empty when the filter has no icon. */
    public String iconPNGUri1 = "";
    public String iconPNGUri2 = "";

    private static List<ImageFilterBean> sFilters;
    private static SettingTreeNode sFiltersSource;

    /**
     * Rebuilt when the parameter tree was reloaded (language change).
     */
    public static synchronized List<ImageFilterBean> getImageFilters() {
        SettingTreeNode source = MVCameraDevice.getCameraModeParameters(1, 0);
        if (sFilters == null || source != sFiltersSource) {
            List<ImageFilterBean> filters = new ArrayList<>();
            if (source != null) {
                for (SettingTreeNode node : source.subOptions) {
                    ImageFilterBean filter = new ImageFilterBean();
                    filter.uuid = node.msgID;
                    filter.name = node.name;
                    filters.add(filter);
                }
            }
            sFilters = filters;
            sFiltersSource = source;
        }
        return sFilters;
    }

    public static ImageFilterBean findImageFilterByID(int filterID) {
        for (ImageFilterBean filter : getImageFilters()) {
            if (filter.uuid == filterID) {
                return filter;
            }
        }
        return null;
    }
}
