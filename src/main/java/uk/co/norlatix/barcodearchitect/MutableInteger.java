/*
 * Wraps an int that can be read, replaced or increased in place, so code sharing one instance sees
 * each other's changes.
 */
package uk.co.norlatix.barcodearchitect;

public class MutableInteger {
    private int mInteger;

    public MutableInteger(int value) {
        this.mInteger = value;
    }

    public int getInteger() {
        return this.mInteger;
    }

    public void setInteger(int num) {
        this.mInteger = num;
    }

    public void inc(int num) {
        this.mInteger += num;
    }

    public void inc() {
        this.mInteger++;
    }
}
