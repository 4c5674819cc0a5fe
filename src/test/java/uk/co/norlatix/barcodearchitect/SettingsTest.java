package uk.co.norlatix.barcodearchitect;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Typeface;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * Settings reads list settings, which the settings screen stores as strings. The other list
 * settings are covered by the tests of what they change.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Settings settings = Settings.getInstance();

    private static List<Object> read(Settings s) {
        return Arrays.asList(s.getFileQuality(), s.getDescriptionFont(), s.getDescriptionFontStyle());
    }

    @Test
    public void listSettingsStoredAsStrings() {
        assertEquals(Arrays.asList(0, Typeface.MONOSPACE, Typeface.NORMAL), read(settings));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("filequality", "2").putString("descriptionfont", "6").commit();
        settings.reload(app);
        assertEquals(Arrays.asList(2, Typeface.SANS_SERIF, Typeface.BOLD), read(settings));
    }

    @Test
    public void valueThatIsNotANumberFallsBackToTheDefault() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("barcodesize", "large").commit();
        settings.reload(app);
        assertEquals(7, settings.getExportSize());
    }
}
