// Stand-in for the platform's resource (i18n) manager: returns the given default text.
package kd.bos.dataentity.resource;

public class ResManager {

    /** Returns the text itself; with arguments, the text is formatted with them (String.format placeholders). */
    public static String loadKDString(String text, String resId, String system, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (java.util.IllegalFormatException e) {
            return text;
        }
    }
}
