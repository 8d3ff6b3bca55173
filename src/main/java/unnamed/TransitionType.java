package unnamed;

/**
 * Transition of a log item, named as the rules name their triggers.
 */
public enum TransitionType {
    on_entry,
    on_exit
}
