package unnamed;

/**
 * Category of a log item: a rule trigger or an action on an area.
 */
public enum LogCategory {
    trigger,
    action
}
