/*
 * Feeds SharingHandlerActivity the intents other apps send it and checks which screen it opens and
 * what that screen shows. share starts the handler, waits until it has started another activity
 * for a result, and returns that intent after checking its target class. batchText then builds the
 * batch screen from that intent and reads its text field. A single barcode line goes to the
 * editor; other text, and files that are shared or viewed, go to the batch screen.
 */
package uk.co.norlatix.barcodearchitect.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.norlatix.barcodearchitect.TestSupport.waitFor;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

import uk.co.norlatix.barcodearchitect.R;

@RunWith(RobolectricTestRunner.class)
public class SharingHandlerTest {

    /** Starts the sharing screen with the intent and returns the screen it opened. */
    private static Intent share(Intent intent, Class<?> expected) throws Exception {
        SharingHandlerActivity handler = Robolectric.buildActivity(SharingHandlerActivity.class, intent).setup().get();
        // Polls, because the handler may start its next screen only after it has read the shared
        // content.
        waitFor(() -> shadowOf(handler).peekNextStartedActivityForResult() != null);
        // getNext removes the intent that peek only looked at, so each call to share sees a new
        // start.
        Intent started = shadowOf(handler).getNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    private static String batchText(Intent started) {
        BarcodeBatchActivity batch = Robolectric.buildActivity(BarcodeBatchActivity.class, started).setup().get();
        return ((EditText) batch.findViewById(R.id.csv_edit)).getText().toString();
    }

    @Test
    public void oneSharedLineOpensTheEditor() throws Exception {
        // The surrounding newlines are stripped, so one line remains and it opens the editor
        // instead of the batch screen.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "\n5012345678900\n");
        Intent started = share(send, BarcodeEditActivity.class);
        assertEquals("5012345678900", started.getStringExtra(Intent.EXTRA_TEXT));

        BarcodeEditActivity edit = Robolectric.buildActivity(BarcodeEditActivity.class, started).setup().get();
        assertEquals("5012345678900", ((EditText) edit.findViewById(R.id.barcode_edit)).getText().toString());
    }

    @Test
    public void sharedBatchTextOpensTheBatchScreen() throws Exception {
        // A line with a "|" field separator and a text with two lines both go to the batch screen,
        // and the text reaches it unchanged.
        String[] texts = {"5012345678900|Tea", "5012345678900\n4006381333931\n"};
        for (String text : texts) {
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
            assertEquals(text, batchText(share(send, BarcodeBatchActivity.class)));
        }
    }

    @Test
    public void sharedOrViewedFileOpensTheBatchScreen() throws Exception {
        String text = "5012345678900\n\n4006381333931\n";
        // The resolver in this test returns the bytes registered for this URI, standing in for a
        // file shared by another app.
        Uri content = Uri.parse("content://com.example.files/codes.csv");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(content, new ByteArrayInputStream(text.getBytes()));
        // Covers both a file sent as a stream and a file opened with ACTION_VIEW, built from the
        // same text.
        Intent[] intents = {
                new Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, content),
                new Intent(Intent.ACTION_VIEW).setDataAndType(BatchImportTest.fileUri(RuntimeEnvironment.getApplication(), text), "text/csv"),
        };
        for (Intent intent : intents) {
            // When the text comes from a file, the blank line between the two codes is dropped.
            assertEquals("5012345678900\n4006381333931\n", batchText(share(intent, BarcodeBatchActivity.class)));
        }
    }
}
