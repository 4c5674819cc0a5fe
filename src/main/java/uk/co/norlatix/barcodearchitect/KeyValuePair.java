/*
 * Holds a key and a value of two generic types, both fixed at construction and read through
 * getters.
 */
package uk.co.norlatix.barcodearchitect;

public class KeyValuePair<Key, Value> {
    private final Key mKey;
    private final Value mValue;

    public KeyValuePair(Key key, Value value) {
        mKey = key;
        mValue = value;
    }

    public Key getKey() {
        return mKey;
    }

    public Value getValue() {
        return mValue;
    }
}
