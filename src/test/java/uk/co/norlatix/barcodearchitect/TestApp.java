/*
 * Resets process-wide state at each simulated app start, before the test body runs.
 */
package uk.co.norlatix.barcodearchitect;

import android.app.Application;

import androidx.core.content.FileProvider;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The tests' Application (see robolectric.properties). Settings and FileProvider keep static state
 * that outlives a test, so each test starts as a fresh app start would: the settings read from its
 * new preferences, and no cached file folders of an earlier test.
 */
public class TestApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Makes the shared Settings read this test's empty preferences; the next line empties
        // FileProvider's private static cache, which it finds by reflection.
        Settings.getInstance().reload(this);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }
}
