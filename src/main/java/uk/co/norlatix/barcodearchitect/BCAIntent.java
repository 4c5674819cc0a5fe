/*
 * Holds the intent action and extra name strings that belong to this package. The private
 * constructor keeps the class a holder of constants with no instances.
 */
package uk.co.norlatix.barcodearchitect;

public final class BCAIntent {
    public static final String ACTION_SHOW = "uk.co.norlatix.barcodearchitect.intent.ACTION_SHOW";
    private static final String BCA_PACKAGE = "uk.co.norlatix.barcodearchitect";
    public static final String ACTION_CREATE = "uk.co.norlatix.barcodearchitect.intent.ACTION_CREATE";
    public static final String ACTION_OPEN = "uk.co.norlatix.barcodearchitect.intent.ACTION_OPEN";
    public static final String EXTRA_FORMAT = "uk.co.norlatix.barcodearchitect.intent.extra.FORMAT";
    private BCAIntent() {
        // ensure no instances are ever created.
    }
}  // End class
