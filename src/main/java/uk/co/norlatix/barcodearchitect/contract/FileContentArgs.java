package uk.co.norlatix.barcodearchitect.contract;

import java.util.ArrayList;

public class FileContentArgs {
    public final String rootMineType;
    public final ArrayList<String> extraMineTypes = new ArrayList<>();

    public FileContentArgs() {
        this.rootMineType = "text/*";
        this.extraMineTypes.add("text/csv");
        this.extraMineTypes.add("text/plain");
        this.extraMineTypes.add("text/comma-separated-values");
    }
}
