package unnamed;

/**
 * Type of a log item.
 */
public enum LogType {
    log
}
