/*
 * Carries optional share text for the batch contract; null means none.
 */
package uk.co.norlatix.barcodearchitect.contract;

public class BarcodeBatchContractArgs {
    public final String shareData;

    public BarcodeBatchContractArgs(String data){
        this.shareData = data;
    }
}
