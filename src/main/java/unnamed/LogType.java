package unnamed;

/**
 * Type of a log item. LogItem's integer constructor takes its ordinal.
 */
public enum LogType {
    log
}
