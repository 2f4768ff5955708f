/*
 * Fetches and parses RSS with SAX. read(URL) opens the connection with timeouts and passes the
 * stream to read(InputStream), which runs an RssHandler over it and returns the filled feed.
 */
package com.pridalor.nm.helper.saxrssreader;

import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Reads an RSS 2.0 feed with SAX. Blocking: call it off the main thread.
 */
public class RssReader {

    /**
     * Used for both the connect timeout and the read timeout, 30 seconds each.
     */
    private static final int TIMEOUT_MS = 30000;

    public static RssFeed read(URL url) throws SAXException, IOException {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // try-with-resources closes the stream whether parsing succeeds or throws, and the finally
        // block then releases the HTTP connection.
        try (InputStream stream = connection.getInputStream()) {
            return read(stream);
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    public static RssFeed read(InputStream stream) throws SAXException, IOException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Without namespace awareness, prefixed names arrive whole in qName; RssHandler strips
            // the prefix itself.
            factory.setNamespaceAware(false);
            SAXParser parser = factory.newSAXParser();
            RssHandler handler = new RssHandler();
            parser.parse(stream, handler);
            return handler.getResult();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }
}
