// Stand-in for the Adjust SDK (AdjustEvent); no attribution service.
package com.adjust.sdk;

public class AdjustEvent {
    final String eventToken;
    String revenue = "";

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = " revenue " + revenue + " " + currency;
    }
}
