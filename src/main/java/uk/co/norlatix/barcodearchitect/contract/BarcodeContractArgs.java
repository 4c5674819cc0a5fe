package uk.co.norlatix.barcodearchitect.contract;

/**
 * Extends custom content details by a particular
 * barcode id and override standard barcode content.
 */
public class BarcodeContractArgs extends CustomContentArgs {
    /**
     * setUpIntent puts this into the intent only when it is above 0.
     */
    public final int rowId;

    //additional optional passables
    public String format;
    public String text;
    public String title;

    public BarcodeContractArgs(int rowId, boolean clearActivity){
        this.rowId = rowId;
        //pass
        this.clearActivity = clearActivity;
    }

    /**
     * The title is not counted. Only format, text or the inherited flag mark the call as custom
     * content.
     */
    @Override
    public boolean getHasCustomContent(){
        //if any change set
        return hasCustomContent || format != null || text != null;
    }
}
