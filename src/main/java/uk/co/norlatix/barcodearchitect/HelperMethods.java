/*
 * Static helpers for repeating characters, searching arrays, checking numbers, converting dp to
 * pixels and formatting or parsing colours. Also splits and unquotes separated text, detects its
 * separator, and reads a stored row id as either an int or a long.
 */
package uk.co.norlatix.barcodearchitect;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;

public class HelperMethods {
    /**
     * Returns ch repeated num times; a num of zero or less gives an empty string.
     */
    public static String stringOfChar(char ch, int num) {
        final StringBuilder buffer = new StringBuilder();

        while (buffer.length() < num) {
            buffer.append(ch);
        }

        return buffer.toString();
    }

    public static boolean inArray(int needle, int[] haystack) {
        for (int eachInt : haystack) {
            if (eachInt == needle) {
                return true;
            }
        }
        return false;
    }

    public static boolean inArray(char needle, char[] haystack) {
        for (char eachChar : haystack) {
            if (eachChar == needle) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the whole string parses as a signed 64-bit number; null also gives false, since
     * Long.parseLong throws NumberFormatException for it.
     */
    public static boolean tryStrToInt64(String string) {
        try {
            Long.parseLong(string);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * True only when the single character parses as an int on its own, so a lone sign or letter
     * gives false.
     */
    public static boolean tryStrToInt(char val) {
        try {
            Integer.parseInt(String.valueOf(val));
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Adding 0.5 before the cast rounds positive results to the nearest pixel; for example, 3 dp
     * at density 1.5 is 4.5, plus 0.5 is 5.0, giving 5.
     */
    public static int dpToPX(Context context, int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Each channel is shown as two uppercase hex digits, so 0xFF336699 gives "R:33 G:66 B:99".
     */
    public static CharSequence getColorString(int color) {
        return "R:" +
                String.format("%02X", (Color.red(color) & 0xFF)) +
                " G:" +
                String.format("%02X", (Color.green(color) & 0xFF)) +
                " B:" +
                String.format("%02X", (Color.blue(color) & 0xFF));
    }

    public static CharSequence getHexColorString(int color) {
        //Color is stored as ARGB, mask off the alpha byte to keep only the RGB part
        return String.format("%06X", (color & 0xFFFFFF));
    }

    /**
     * Pads with zeros, then keeps six characters, or seven when a '#' is present. So "abc" becomes
     * "abc000" and parses as "#ABC000". Null input or any value parseColor rejects falls through
     * to black.
     */
    public static int getHexColor(String value) {
        String output;
        try {
            if (!value.contains("#")) {
                output = (value + "000000").substring(0, 6);
            } else {
                output = (value + "000000").substring(0, 7);
            }

            if (!output.contains("#")) {
                return Color.parseColor("#" + output.toUpperCase(new Locale("en")));
            } else {
                return Color.parseColor(output.toUpperCase(new Locale("en")));
            }
        } catch (Exception e) {
        }
        return Color.BLACK;
    }

    /**
     * The lookahead accepts a separator only when an even number of quotes follows it to the end
     * of the string. So a,"b,c",d gives a, "b,c" and d, with the quotes kept.
     */
    public static String[] split(String vals, char separator) {
        //Split on the separator only where it is outside of quote marks
        String[] values = vals.split(java.util.regex.Pattern.quote(String.valueOf(separator)) + "(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
        // split drops trailing empty pieces, so input made only of separators, such as ",,",
        // yields nothing; the whole input is then returned as the single value.
        if (values.length == 0) {
            String[] retVal = new String[1];
            retVal[0] = vals;
            values = retVal;
        }
        return values;
    }

    public static LinkedList<String> splitToLines(String text) {
        // Only the system line separator ends a line, so any other line ending stays inside the
        // text of a line.
        String nl = System.getProperty("line.separator");

        String[] lines;
        if (text == null || nl == null) {
            lines = new String[0];
        } else {
            lines = text.split(nl);
        }
        // Null text, or text made only of separators, leaves no lines; the result then holds one
        // element, the original text, which is null for null input.
        if (lines.length == 0) {
            lines = new String[1];
            lines[0] = text;
        }

        LinkedList<String> objects = new LinkedList<>();
        Collections.addAll(objects, lines);
        return objects;
    }

    /**
     * Candidates are checked in a fixed order (comma, tab, pipe, semicolon), so text holding both
     * a tab and a comma gets the comma.
     */
    public static char findSeparator(String vals, char defaultSeparator) {
        if (vals == null) {
            return defaultSeparator;
        } else if (vals.indexOf(',') != -1) {
            return ',';
        } else if (vals.indexOf('\t') != -1) {
            return '\t';
        } else if (vals.indexOf('|') != -1) {
            return '|';
        } else if (vals.indexOf(';') != -1) {
            return ';';
        } else {
            return defaultSeparator;
        }
    }

    /**
     * Trims first, so surrounding whitespace is removed even when no quotes are present; null is
     * returned unchanged.
     */
    public static String stripQuotes(String str) {
        if (str != null) {
            str = str.trim();
        }

        // Remove quotes
        if (str != null && str.length() > 1 && str.startsWith("\"") && str.endsWith("\"")) {
            // The outer pair is removed before doubled quotes are collapsed, e.g. "a""b" becomes
            // a"b and "" becomes empty. A lone quote is kept as it is.
            str = str.substring(1);
            str = str.substring(0, str.length() - 1);
            str = str.replace("\"\"", "\"");
        } else if (str != null && str.length() > 1 && str.startsWith("'") && str.endsWith("'")) {
            // Single-quoted values follow the same steps, with doubled single quotes collapsed.
            str = str.substring(1);
            str = str.substring(0, str.length() - 1);
            str = str.replace("''", "'");
        }
        return str;
    }

    public static boolean isAndroidM_Api23_OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The id may be stored as an int or a long. Bundle.getInt returns the default 0 when the key
     * holds a long, so a result of zero or less falls back to the long value, narrowed to int.
     */
    public static int getRowId(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return 0;
        }

        int rowId = savedInstanceState.getInt("_id", 0);
        if (rowId > 0) {
            return rowId;
        }
        return Long.valueOf(savedInstanceState.getLong("_id", 0)).intValue();
    }

    /**
     * Same int-then-long lookup for preferences; a null prefs or key gives 0.
     */
    public static int getRowId(SharedPreferences prefs, final String key) {
        if (prefs == null || key == null) {
            return 0;
        }

        int rowId = prefs.getInt(key, 0);
        if (rowId > 0) {
            return rowId;
        }
        return Long.valueOf(prefs.getLong(key, 0)).intValue();
    }
}
