/*
 * Holds one export, share or copy request: the barcode row, the action code and the chosen size
 * option.
 */
package uk.co.norlatix.barcodearchitect.activity;

public class ExportOrShareAction {
    public final int rowID;
    public final int action;
    public int option;

    public ExportOrShareAction(int rowID, int action, int option){
        this.rowID = rowID;
        this.action = action;
        this.option = option;
    }

    /**
     * Copy to clipboard counts as sharing.
     */
    public boolean isSharing(){
        return this.action == BaseActivity.SHARE_ID  || this.action == BaseActivity.COPY_CLIP_ID;
    }

    public boolean isValid(){
        // Valid only for SHARE_ID, EXPORT_ID or COPY_CLIP_ID with an option from 0 to 5.
        switch(this.action){
            case BaseActivity.SHARE_ID:
            case BaseActivity.EXPORT_ID:
            case BaseActivity.COPY_CLIP_ID:break;
            default: return false;
        }
        return (this.option >= 0) && (this.option < 6);
    }
}
