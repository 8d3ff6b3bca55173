package com.elderex.sdk.dto;

/**
 * Opening hours: the week's opening intervals and its breaks.
 */
public class Schedule {
    public Week week;
    public Week breaks;
}
