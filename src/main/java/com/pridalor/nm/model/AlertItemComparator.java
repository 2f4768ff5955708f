package com.pridalor.nm.model;

import java.util.Comparator;

/**
 * Pinned alerts first, then newest first; the "more alerts" row always last. Equal dates fall
 * back to the higher alert id first.
 */
public class AlertItemComparator implements Comparator<AlertItem> {
    @Override
    public int compare(AlertItem alert, AlertItem alertToCompare) {
        if (alert.moreAlertsItem != alertToCompare.moreAlertsItem)
            return alert.moreAlertsItem ? 1 : -1;
        if (alert.moreAlertsItem)
            return 0;

        if (alert.isPinToTopInApp() != alertToCompare.isPinToTopInApp())
            return alert.isPinToTopInApp() ? -1 : 1;

        int result = alertToCompare.getCreateDate().compareTo(alert.getCreateDate());
        if (result == 0)
            result = Integer.compare(alertToCompare.alertId, alert.alertId);
        return result;
    }
}
