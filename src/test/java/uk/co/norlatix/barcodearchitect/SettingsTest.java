package uk.co.norlatix.barcodearchitect;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Typeface;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Settings reads list settings, which the settings screen stores as strings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Settings settings = Settings.getInstance();

    @After
    public void restoreDefaultSettings() {
        // The settings cache outlives this test: leave it at the defaults for the tests after it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        PreferenceManager.setDefaultValues(app, R.xml.settings, true);
        Settings.getInstance().reload(app);
    }

    private static Object[] read(Settings s) {
        return new Object[]{s.getFileQuality(), s.getFileType(), s.getListAction(), s.getExportSize(),
                s.getUseColorPicker(), s.getListSortOrder(), s.getDateField(), s.getDescriptionFont(),
                s.getDescriptionFontStyle(), s.getMSICheckDigit(), s.getExportPostfix(),
                s.getITFUnevenCharPadding(), s.getFormTheme()};
    }

    @Test
    public void listSettingsStoredAsStrings() {
        settings.reload(app);
        assertEquals(Arrays.asList(0, "PNG", "Edit", 7, 0, 0, "last_used", Typeface.MONOSPACE, Typeface.NORMAL,
                0, "", 0, 0), Arrays.asList(read(settings)));

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("filequality", "2").putString("filetype", "SVG").putString("listaction", "View")
                .putString("barcodesize", "3").putString("usecolorpicker", "1").putString("listsortorder", "6")
                .putString("descriptionfont", "6").putString("msicheckdigit", "5").putString("exportpostfix", "3")
                .putString("itfunevencharpadding", "1").putString("formtheme", "1").commit();
        settings.reload(app);
        assertEquals(Arrays.asList(2, "SVG", "View", 3, 1, 6, "last_change", Typeface.SANS_SERIF, Typeface.BOLD,
                5, "-export", 1, 1), Arrays.asList(read(settings)));
    }

    @Test
    public void valueThatIsNotANumberFallsBackToTheDefault() {
        settings.reload(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("listsortorder", "newest").putString("barcodesize", "").putInt("formtheme", 1).commit();
        settings.reload(app);
        assertEquals(0, settings.getListSortOrder());
        assertEquals(7, settings.getExportSize());
        assertEquals(0, settings.getFormTheme());
    }
}
