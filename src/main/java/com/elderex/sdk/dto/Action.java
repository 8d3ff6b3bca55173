package com.elderex.sdk.dto;

/**
 * A rule's action: the user payload (JSON text) and the URLs to open or notify.
 */
public class Action {
    public String notify_user;
    public String open_url;
    public String open_pbk;
    public String notify_server;
}
