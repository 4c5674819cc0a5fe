package uk.co.norlatix.barcodearchitect.contract;

import androidx.annotation.NonNull;

/**
 * Helper class to hold batch data outside of intents
 */
public final class BarcodeBatchData {
    /**
     * Process-wide static holder that starts empty.
     */
    private static String _data = "";

    /**
     * Prevent construct
     */
    private BarcodeBatchData() {}

    /**
     * Passing true reads the value and then resets it to the empty string.
     */
    public static String getData(boolean consume) {
        String local = _data;
        if (consume){
            setData("");
        }
        return local;
    }

    public static void setData(@NonNull String value) {
        _data = value;
    }
}
