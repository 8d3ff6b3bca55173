package com.elderex.sdk.dto;

/**
 * A rule's conditions, each kept as the text sent.
 */
public class Rule {
    public String trigger;
    public String min_events;
    public String max_events;
    public String min_group_events;
    public String max_group_events;
    public String latch_time;
    public String proximity;
}
