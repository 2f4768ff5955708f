package com.pridalor.nm.model;

import java.util.ArrayList;

/**
 * One row of the media grid: its media cards and the category headers shown above them. Both
 * lists stay null until the grid builder fills them.
 */
public class MediasItem {

    public ArrayList<MediaItem> mediasArray;
    public ArrayList<MediaCategoryItem> mediaCategories;

    public MediasItem() {
        mediasArray = null;
        mediaCategories = null;
    }

    /**
     * Copy with new lists that share the items, so the filter can clear and refill the copy's
     * lists without touching the original row. The copy always has a category list.
     */
    public MediasItem(MediasItem original) {
        mediasArray = original.mediasArray != null ? new ArrayList<>(original.mediasArray) : null;
        mediaCategories = original.mediaCategories != null ? new ArrayList<>(original.mediaCategories) : new ArrayList<MediaCategoryItem>();
    }
}
