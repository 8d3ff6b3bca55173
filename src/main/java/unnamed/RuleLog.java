package unnamed;

/**
 * Marker of a rule's log entry; ElderexArea.applyRule only constructs it.
 */
public class RuleLog {
}
