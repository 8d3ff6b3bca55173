package com.elderex.sdk.dto;

/**
 * Opening and closing times in seconds after midnight.
 */
public class Interval {
    public int open;
    public int close;
}
