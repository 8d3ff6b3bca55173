package com.elderex.sdk.dto;

/**
 * A rule and the action it triggers.
 */
public class RuleAction {
    public String id;
    public Rule rule;
    public Action action;
}
