/*
 * Turns SAX callbacks into an RssFeed. The item field switches between channel mode (null) and
 * item mode, and endElement routes each element's trimmed text either to the current item or to
 * the channel. Text is gathered per element in a buffer that is restarted at every start tag and
 * end tag. Image URLs come from attributes at start tags rather than from text. getResult hands
 * out the single feed this handler fills.
 */
package com.pridalor.nm.helper.saxrssreader;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for RSS 2.0: fills the channel fields until the first <item>, then one RssItem per
 * <item>. Element names are matched on their local part, so "content:encoded" and "media:content"
 * work with or without namespace awareness.
 */
class RssHandler extends DefaultHandler {

    private final RssFeed feed = new RssFeed();
    /**
     * Non-null only between an item's start tag and end tag, so this is what decides whether a
     * title or link belongs to the item or to the channel.
     */
    private RssItem item;
    /**
     * Because the buffer is restarted at each start and end tag, an element with children keeps
     * only the text after its last child.
     */
    private StringBuilder text;

    RssFeed getResult() {
        return feed;
    }

    /**
     * Example: "media:content" becomes "content". A namespace-unaware parser leaves localName
     * empty, so the qName is used and its prefix is cut.
     */
    private static String localName(String localName, String qName) {
        String name = (localName != null && !localName.isEmpty()) ? localName : qName;
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = localName(localName, qName);
        text = new StringBuilder();
        if ("item".equalsIgnoreCase(name)) {
            item = new RssItem();
        } else if (item != null && ("enclosure".equals(name) || "content".equals(name) || "thumbnail".equals(name))) {
            String url = attributes.getValue("url");
            String type = attributes.getValue("type");
            if (url != null && item.getImageUrl() == null && (type == null || type.startsWith("image"))) {
                item.setImageUrl(url);
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (text != null) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = localName(localName, qName);
        // Trimmed, so whitespace and line breaks around the element's text are dropped; it is ""
        // when no text was seen.
        String value = text != null ? text.toString().trim() : "";
        if (item != null) {
            switch (name) {
                case "item":
                    // The finished item joins the feed in document order, and item goes back to
                    // null so later elements fill the channel.
                    feed.addRssItem(item);
                    item = null;
                    break;
                case "title":
                    item.setTitle(value);
                    break;
                case "link":
                    item.setLink(value);
                    break;
                case "description":
                    item.setDescription(value);
                    break;
                // The local name of "content:encoded", after the prefix is cut.
                case "encoded":
                    item.setContent(value);
                    break;
                case "pubDate":
                    item.setPubDate(value);
                    break;
                case "guid":
                    item.setGuid(value);
                    break;
                default:
                    break;
            }
        } else {
            switch (name) {
                case "title":
                    // Only the first title is kept. A later element with the same name outside any
                    // item, such as the title inside the channel's image, does not overwrite it.
                    if (feed.getTitle() == null) feed.setTitle(value);
                    break;
                case "link":
                    // Empty values are skipped. A self-closing "atom:link" has the local name
                    // "link" but no text, so it leaves the channel link free for a real one.
                    if (feed.getLink() == null && !value.isEmpty()) feed.setLink(value);
                    break;
                case "description":
                    if (feed.getDescription() == null) feed.setDescription(value);
                    break;
                default:
                    break;
            }
        }
        text = new StringBuilder();
    }
}
