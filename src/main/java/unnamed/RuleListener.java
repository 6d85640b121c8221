/*
 * A single callback that carries a new rule's fields as typed, before any check of the patterns.
 */
package unnamed;

/**
 * Told by ProgramDialog when the user adds a rule; id is the app's package name.
 */
public interface RuleListener {
    void onRuleAdded(String id, String name, String titleRegex, String textRegex);
}
