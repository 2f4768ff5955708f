package com.pridalor.nm.view.adapter;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.pridalor.nm.model.Banner;
import com.pridalor.nm.model.Files;
import com.pridalor.nm.view.BannerImageFragment;

import java.util.ArrayList;

/**
 * One BannerImageFragment page per banner of the main view carousel. Every page shows the same
 * size of its banner (the file at filesIndex, chosen by the main view to fit the free space) at
 * the given width and height, and the banner container takes that height.
 */
public class ImageViewPagerAdapter extends FragmentStatePagerAdapter {

    private RelativeLayout bannersContainer;
    private ArrayList<Banner> banners = new ArrayList<>();
    private int bannerHeight;
    private int bannerWidth;
    private int filesIndex;

    public ImageViewPagerAdapter(FragmentManager fragmentManager, RelativeLayout bannersContainer) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.bannersContainer = bannersContainer;
    }

    /**
     * Replaces the pages; the banner container is resized to height.
     */
    public void setBannersList(ArrayList<Banner> banners, int height, int width, int filesIndex) {
        this.banners = banners != null ? banners : new ArrayList<Banner>();
        this.bannerHeight = height;
        this.bannerWidth = width;
        this.filesIndex = filesIndex;

        if (bannersContainer != null && height > 0) {
            ViewGroup.LayoutParams params = bannersContainer.getLayoutParams();
            if (params != null) {
                params.height = height;
                bannersContainer.setLayoutParams(params);
            }
        }

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        Banner banner = banners.get(position);
        return BannerImageFragment.newInstance(getFile(banner), banner.mUrl, banner.mExt, bannerWidth, bannerHeight);
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    /**
     * New banners replace every page, so no old page is kept.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    /**
     * The file at filesIndex; a banner with fewer sizes shows its last one, one without files
     * nothing.
     */
    private String getFile(Banner banner) {
        if (banner.mFiles == null || banner.mFiles.isEmpty()) {
            return "";
        }
        int index = Math.max(0, Math.min(filesIndex, banner.mFiles.size() - 1));
        Files file = banner.mFiles.get(index);
        return file.mFile != null ? file.mFile : "";
    }
}
