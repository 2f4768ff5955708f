/*
 * Plain holder for one parsed item: a setter and getter per field, plus the back-reference to the
 * channel that addRssItem sets.
 */
package com.pridalor.nm.helper.saxrssreader;

/**
 * One <item> of an RSS 2.0 channel. Fields the feed leaves out stay null.
 */
public class RssItem {

    /**
     * Set by RssFeed.addRssItem when the item is stored; null before that.
     */
    private RssFeed feed;
    private String title;
    private String link;
    private String description;
    /**
     * Text of the "content:encoded" element, which in RSS feeds usually carries the full HTML
     * body.
     */
    private String content;
    private String pubDate;
    private String guid;
    /**
     * First image URL found in the item's enclosure, media content or thumbnail attributes.
     */
    private String imageUrl;

    public RssFeed getFeed() {
        return feed;
    }

    public void setFeed(RssFeed feed) {
        this.feed = feed;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Lists that show items through toString, such as an ArrayAdapter, show the title; this
     * returns null when the item has no title.
     */
    @Override
    public String toString() {
        return title;
    }
}
