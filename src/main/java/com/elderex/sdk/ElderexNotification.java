/*
 * Holds the title, short text, icon and optional web page and passbook URLs shown for a geofence
 * event; the geofence manager builds one per rule from the rule action's payload and URL
 * templates.
 */
package com.elderex.sdk;

import org.json.JSONObject;

public class ElderexNotification {

    /**
     * Defaults apply with the no-argument constructor; the payload constructor overrides only the
     * short text.
     */
    private String title = "ELDEREX";

    private String shortText = "New geofence";

    private int iconResId = android.R.drawable.ic_dialog_map;

    private String webPageUrl;
    private String passbookUrl;
    public String title() {
        return title;
    }

    public final void setShortText(String infotext) {
        shortText = infotext;
    }


    public  String shortText() {
        return shortText;
    }

    public final int getIconResId() {
        return iconResId;
    }

    /**
     * Web page URL attached to this notification.
     */
    public final String getWebPageUrl() {
        return webPageUrl;
    }

    public final void setWebPageUrl(String webPageUrl) {
        this.webPageUrl = webPageUrl;
    }

    /**
     * Passbook URL attached to this notification.
     */
    public final String getPassbookUrl() {
        return passbookUrl;
    }

    public final void setPassbookUrl(String passbookUrl) {
        this.passbookUrl = passbookUrl;
    }

    public ElderexNotification() {

    }

    public ElderexNotification(JSONObject payload, String webPageUrl, String passbookUrl) {
       // A payload without alertBody sets shortText to null rather than keeping the default.
       shortText = payload.optString("alertBody",null);
        this.webPageUrl = webPageUrl;
        this.passbookUrl = passbookUrl;
    }

}
