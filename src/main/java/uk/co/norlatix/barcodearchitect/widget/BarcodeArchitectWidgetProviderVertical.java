/*
 * Registers a second widget provider that inherits every behaviour unchanged.
 */
package uk.co.norlatix.barcodearchitect.widget;

public class BarcodeArchitectWidgetProviderVertical extends BarcodeArchitectWidgetProvider {

}
