/*
 * Fetches every URL held in the RSSUtil's urls list on a background thread and appends each parsed
 * item list to that object's shared rssItemsList. After each successful feed, it hands the whole
 * cumulative list to the listener on the UI thread. When the pass ends and a positive interval is
 * set, it schedules RSSUtil.getNewsFeed again, which starts a fresh task, forming a polling loop.
 * The urls list must already be set through addNewsFeeds before a task runs.
 */
package com.pridalor.nm.util;

import android.os.AsyncTask;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.helper.saxrssreader.RssItem;
import com.pridalor.nm.helper.saxrssreader.RssReader;

import java.net.URL;
import java.util.ArrayList;

class RSSUtilAsyncTask extends AsyncTask<Object, Void, Void> {
    RSSUtil rssUtil;
    FragmentActivity activity;

    public RSSUtilAsyncTask(final FragmentActivity activity, RSSUtil rssUtil) {
        this.rssUtil = rssUtil;
        // Clearing here, before the new pass starts, means each pass's list holds only the feeds
        // fetched in that pass.
        this.rssUtil.rssItemsList.clear();

        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Object... params) {
        for (String u : rssUtil.urls) {
            try {
                ArrayList<RssItem> rssItems = null;
                URL url = new URL(u);

                rssItems = RssReader.read(url).getRssItems();

                rssUtil.rssItemsList.add(rssItems);

                if ( rssUtil.myRSSListener != null && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rssUtil.myRSSListener.onNewFeed(rssUtil.rssItemsList);
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The Handler is created in onPostExecute on the main thread, so the rerun starts from
        // there; an interval of 30 gives a delay of 30000 ms.
        if (rssUtil.refreshIntervalInSec > 0) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rssUtil.getNewsFeed(activity);
                }
            }, rssUtil.refreshIntervalInSec * 1000);
        }
    }
}
