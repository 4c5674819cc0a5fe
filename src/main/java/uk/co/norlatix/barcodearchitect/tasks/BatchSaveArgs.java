/*
 * Inputs passed unchanged, in order, to BatchSaveHelper's constructor.
 */
package uk.co.norlatix.barcodearchitect.tasks;

public class BatchSaveArgs {
    public String raw_data;
    public int barcode_type;
    public String csv_text;
    public int csv_format;
    public boolean cal_digit;
}
