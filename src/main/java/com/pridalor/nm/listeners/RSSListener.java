package com.pridalor.nm.listeners;

import com.pridalor.nm.helper.saxrssreader.RssItem;

import java.util.List;

/**
 * Told after each feed is read; the list holds the items of every feed read so far, one list per
 * feed.
 */
public interface RSSListener {
    void onNewFeed(List<List<RssItem>> feeds);
}
