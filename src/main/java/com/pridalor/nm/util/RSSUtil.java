package com.pridalor.nm.util;

import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.helper.saxrssreader.RssFeed;
import com.pridalor.nm.helper.saxrssreader.RssItem;
import com.pridalor.nm.listeners.RSSListener;
import com.pridalor.nm.model.NewsFeedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds feed URLs and fetched items. RSSUtilAsyncTask reads and writes these package-private
 * fields directly.
 */
public class RSSUtil {

    public List<String> urls;

    List<NewsFeedItem> newsFeedItems;
    List<RssFeed> rssFeeds;
    List<List<RssItem>> rssItemsList;

    RSSListener myRSSListener = null;
    int refreshIntervalInSec = 0;

    public RSSUtil() {
        init();
    }

    public RSSUtil(RSSListener listener) {
        init();
        // Assigned after init(), because init() resets myRSSListener to null.
        myRSSListener = listener;
    }

    private void init() {

        newsFeedItems = new ArrayList<NewsFeedItem>();
        rssFeeds = new ArrayList<RssFeed>();
        rssItemsList = new ArrayList<List<RssItem>>();

        myRSSListener = null;
        refreshIntervalInSec = 0;
    }

    /**
     * Set refresh interval
     *
     * @param sec Refresh interval in seconds
     */
    public void setRefreshIntervalInSec(int sec) {
        // A value of 0 or less turns off automatic refetching after each pass.
        refreshIntervalInSec = sec;
    }

    /**
     * Set the listener
     *
     * @param listener RSS listener
     */
    public void setRSSListener(final RSSListener listener) {
        this.myRSSListener = listener;
    }

    public void addNewsFeeds(final FragmentActivity activity, final List<String> urls) {
        // Copied, so later changes to the caller's list do not alter what the background task
        // iterates.
        this.urls = new ArrayList<String>(urls);
        getNewsFeed(activity);
    }

    /**
     * Update all news feeds. All news feeds need to be added by calling addNewsFeeds()
     * function before calling this function
     */
    public void getNewsFeed(final FragmentActivity activity) {
        // Each call starts a new task, and that task clears rssItemsList first.
        new RSSUtilAsyncTask(activity, this).execute();
    }


}
