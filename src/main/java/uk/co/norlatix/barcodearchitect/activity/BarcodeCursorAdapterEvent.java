/*
 * Asks the owner whether the row with a given id is checked.
 */
package uk.co.norlatix.barcodearchitect.activity;

interface BarcodeCursorAdapterEvent {
    boolean onGetCheckedStateEvent(int id);
}
