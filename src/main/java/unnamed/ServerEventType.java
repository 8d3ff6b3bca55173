package unnamed;

/**
 * Server event of a log item.
 */
public enum ServerEventType {
    notify_server
}
