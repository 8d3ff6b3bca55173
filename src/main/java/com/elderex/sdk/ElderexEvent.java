package com.elderex.sdk;

/**
 * An entry into or an exit from an area, with the notification its rule may show.
 */
public abstract class ElderexEvent {

    private final int mEventKind;
    private final ElderexArea mArea;
    private final ElderexNotification mNotification;

    protected ElderexEvent(int eventKind, ElderexArea area, ElderexNotification notification) {
        mEventKind = eventKind;
        mArea = area;
        mNotification = notification;
    }

    /** 1 entry, 2 exit */
    public int eventKind() {
        return mEventKind;
    }

    public ElderexArea area() {
        return mArea;
    }

    public ElderexNotification notification() {
        return mNotification;
    }
}
