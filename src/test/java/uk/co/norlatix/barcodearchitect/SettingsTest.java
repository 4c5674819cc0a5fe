/*
 * Checks that Settings and the settings screen agree: reload writes every PREF_ key with the value
 * the code uses as its default, and list values stored as strings are parsed. Each test gets fresh
 * preferences, and TestApp reloads the shared instance, so edits made here do not carry into other
 * tests.
 */
package uk.co.norlatix.barcodearchitect;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Typeface;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

    /**
     * Collects instance fields by name through reflection. Static constants and the mLoaded flag
     * are left out, so a never-loaded instance and a loaded one compare by their settings alone.
     */
    private static Map<String, Object> fields(Settings s) throws IllegalAccessException {
        Map<String, Object> values = new HashMap<>();
        for (Field f : Settings.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !f.getName().equals("mLoaded")) {
                f.setAccessible(true);
                values.put(f.getName(), f.get(s));
            }
        }
        return values;
    }

    @Test
    public void settingsScreenStoresEveryKeyWithTheDefaultThatSettingsReads() throws Exception {
        // A new Settings holds the code's defaults; reload has written the settings screen's.
        Constructor<Settings> fresh = Settings.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        Map<String, Object> defaults = fields(fresh.newInstance());
        Set<String> keys = new HashSet<>();
        for (Field f : Settings.class.getDeclaredFields()) {
            if (f.getName().startsWith("PREF_")) {
                f.setAccessible(true);
                keys.add((String) f.get(null));
            }
        }
        settings.reload(app);
        // There are 20 PREF_ constants, and the stored keys must be exactly these: a key the
        // screen writes but Settings never declares, or the reverse, fails the test.
        assertEquals(20, keys.size());
        assertEquals(keys, PreferenceManager.getDefaultSharedPreferences(app).getAll().keySet());
        // The loaded values equal the constructor's, so each XML default matches the code's
        // default.
        assertEquals(defaults, fields(settings));
    }

    @Test
    public void listSettingsStoredAsStrings() {
        assertEquals(Arrays.asList(0, Typeface.MONOSPACE, Typeface.NORMAL), read(settings));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("filequality", "2").putString("descriptionfont", "6").commit();
        settings.reload(app);
        // One font entry sets both face and style: "6" gives sans serif bold, while the default
        // gives monospace normal.
        assertEquals(Arrays.asList(2, Typeface.SANS_SERIF, Typeface.BOLD), read(settings));
    }

    @Test
    public void valueThatIsNotANumberFallsBackToTheDefault() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("barcodesize", "large").commit();
        settings.reload(app);
        // A stored "large" cannot be parsed as a number, so the export size stays at its default
        // of 7.
        assertEquals(7, settings.getExportSize());
    }
}
