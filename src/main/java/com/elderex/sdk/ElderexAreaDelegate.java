package com.elderex.sdk;

import android.location.Location;

import java.net.URL;

/**
 * Callbacks an app hands to an area manager.
 */
public interface ElderexAreaDelegate {

    /** The current position changed. */
    void positionChanged(Location location);

    /**
     * Asked instead of the server when automatic server notification is off.
     * @return true to let the rule's alert fire
     */
    boolean notifyServer(URL url);

    /** An area was entered. */
    void areaEntered(ElderexArea area);

    /** An area was exited. */
    void areaExited(ElderexArea area);

    /** A rule fired for the event. */
    void ruleFiredForEvent(ElderexEvent event);

    /** The user is to be notified of the event; called when automatic user notification is off. */
    void notifyUserForEvent(ElderexEvent event);
}
