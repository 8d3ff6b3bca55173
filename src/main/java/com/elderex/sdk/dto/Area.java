package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

/**
 * An area as the server sends it.
 */
public class Area {
    public String id;
    public String group_id;
    public String name;
    public String address;
    public Date start;
    public Date end;
    public Date updated_at;
    /** Timezone id, such as "Europe/Paris" */
    public String timezone;
    @SerializedName("opening_hours")
    public Schedule schedule;
    public List<RuleAction> rules_actions;
}
