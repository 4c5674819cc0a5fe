/*
 * Flags shared by launch contracts: whether custom content overrides a stored barcode, and whether
 * the launched activity stays out of history; both factories set the two flags together.
 */
package uk.co.norlatix.barcodearchitect.contract;

public class CustomContentArgs {
    /**
     * add custom content to the call override any barcode id
     */
    protected boolean hasCustomContent = false;

    /**
     * clears selected tasks
     */
    public boolean clearActivity = false;

    /**
     * Subclasses override this to add their own signals for custom content.
     */
    public boolean getHasCustomContent() {
        return hasCustomContent;
    }

    public static CustomContentArgs WithCustomContent() {
        CustomContentArgs args = new CustomContentArgs();
        args.hasCustomContent = true;
        args.clearActivity = true;
        return args;
    }

    public static CustomContentArgs WithOutCustomContent() {
        CustomContentArgs args = new CustomContentArgs();
        args.hasCustomContent = false;
        args.clearActivity = false;
        return args;
    }
}
