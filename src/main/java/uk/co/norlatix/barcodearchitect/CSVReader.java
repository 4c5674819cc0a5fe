/*
 * Reads text named by a Uri into a StringBuilder, dropping blank lines and ending each kept line
 * with the platform line separator. readText chooses the source from the Uri. Content Uris go
 * through the ContentResolver, other Uris with a scheme that do not start with "/" are opened as
 * URLs, and the rest are opened as local file paths. readStream then reads line by line, adds each
 * kept line to the caller's MutableInteger and reports progress. Both methods log an I/O error and
 * return null.
 */
package uk.co.norlatix.barcodearchitect;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class CSVReader {

    public StringBuilder readText(ContentResolver resolver, Uri uri, MutableInteger lineCount, ProgressCallback progressCallback) {
        StringBuilder text;
        File file;
        InputStream is;

        try {
            if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("content")) {

                is = resolver.openInputStream(uri);
                text = readStream(is, lineCount, progressCallback);
                is.close();
                return text;

            } else //noinspection ConstantConditions
                if (uri.getScheme() != null && !uri.toString().startsWith("/")) {
                is = new URL(uri.toString()).openStream();
                return readStream(is, lineCount, progressCallback);
            } else {
                file = new File(uri.toString());
                is = new FileInputStream(file);
                return readStream(is, lineCount, progressCallback);
            }
        } catch (MalformedURLException e) {
            Log.d("CSVReader.readText", "MalformedURLException Error reading file " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log.d("CSVReader.readText", "IOException Error reading file " + e.getMessage());
        }
        return null;
    }

    private StringBuilder readStream(InputStream is, MutableInteger lineCount, ProgressCallback progressCallback) {
        try {
            String line;
            StringBuilder text = new StringBuilder();

            int lines = 0;
            // try-with-resources closes the reader, and through it the wrapped stream, on every
            // path, including the URL and file branches.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                while ((line = reader.readLine()) != null) {
                    lines += 1;
                    // The total line count is unknown while reading, so progress is reported every
                    // 50 lines as lines out of lines + 1, for example 100 of 101. A false return
                    // stops reading and keeps the text read so far.
                    if (progressCallback != null && lines % 50 == 0) {
                        // Checking progress and advance count
                        if (!progressCallback.updateProgress(lines, lines + 1)) {
                            // failed progress update implies user canceled
                            break;
                        }
                    }
                    // Blank lines still count toward progress, but they are kept out of the text
                    // and of lineCount.
                    if (line.trim().length() == 0) continue;
                    text.append(line);
                    text.append(System.getProperty("line.separator")); // better than \n
                    lineCount.inc();
                }
                // Final report once reading stops, whether it reached the end or was cancelled.
                if (progressCallback != null) progressCallback.updateProgress(lines, lines + 1);
            }
            return text;
        } catch (MalformedURLException e) {
            Log.d("CSVReader.readText", "MalformedURLException Error reading file " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log.d("CSVReader.readText", "IOException Error reading file " + e.getMessage());
        }
        return null;
    }
}
