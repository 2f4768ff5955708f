/*
 * Holds a parsed channel. The parser fills it through the package-private setters and addRssItem;
 * callers read it through the public getters.
 */
package com.pridalor.nm.helper.saxrssreader;

import java.util.ArrayList;

/**
 * An RSS 2.0 channel: its title, link and description, and its items in feed order.
 */
public class RssFeed {

    private String title;
    private String link;
    private String description;
    /**
     * Items in the order they were added. The getter hands out this same list, so changes made to
     * it by a caller change the feed.
     */
    private final ArrayList<RssItem> rssItems = new ArrayList<>();

    /**
     * Sets the item's back-reference to this feed before storing it, so each added item's getFeed
     * returns its channel.
     */
    void addRssItem(RssItem item) {
        item.setFeed(this);
        rssItems.add(item);
    }

    public ArrayList<RssItem> getRssItems() {
        return rssItems;
    }

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }
}
