package com.elderex.sdk.dto;

/**
 * One interval per weekday; a day without one is absent.
 */
public class Week {
    public Interval mon;
    public Interval tue;
    public Interval wed;
    public Interval thu;
    public Interval fri;
    public Interval sat;
    public Interval sun;
}
