/*
 * Stand-in for the maker's commons module (ch.schiller.commons), which is not available here.
 */
package ch.schiller.commons;

import java.util.Collection;

public final class Strings {

    private Strings() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    /**
     * Fills the text with the pad character up to the given length; a longer text is kept whole.
     */
    public static String padRight(String text, int length, char pad) {
        StringBuilder builder = new StringBuilder(text);
        while (builder.length() < length) {
            builder.append(pad);
        }
        return builder.toString();
    }

    public static String join(Collection<String> parts, String separator) {
        return String.join(separator, parts);
    }
}
