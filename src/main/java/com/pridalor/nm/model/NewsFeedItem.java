package com.pridalor.nm.model;

/**
 * One news entry of RSSUtil. The feed items themselves are kept as RssItem; this type only names
 * the list RSSUtil keeps for them.
 */
public class NewsFeedItem {
}
