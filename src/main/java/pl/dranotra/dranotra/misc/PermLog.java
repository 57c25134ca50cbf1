/*
 * Appends one line of text to a file, creating missing parent folders first. Write failures are
 * logged and swallowed, so callers never see an exception.
 */
package pl.dranotra.dranotra.misc;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends lines to a log file that is kept between runs.
 */
public class PermLog {
    private static final String TAG = "PermLog";

    public static void append(File file, String text) {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();
        // The true flag opens the file in append mode, so content from earlier runs is kept.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(text);
            writer.write("\n");
        } catch (IOException e) {
            Log.w(TAG, "append: can't write " + file, e);
        }
    }
}
