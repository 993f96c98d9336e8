/*
 * Stand-in for the maker's commons module (ch.schiller.commons), which is not available here.
 */
package ch.schiller.commons;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Translates keys through the resource bundle {@code messages} of the owner's package.
 */
public final class I18N {

    private I18N() {
    }

    /**
     * Looks the key up in the owner's package bundle and formats it with the arguments. A missing
     * bundle or key gives the key itself.
     */
    public static String translate(Class<?> owner, String key, Object... args) {
        String pattern = lookup(owner.getPackageName(), key);
        if (pattern == null) {
            return key;
        }
        return args.length == 0 ? pattern : new MessageFormat(pattern, Locale.getDefault()).format(args);
    }

    static String lookup(String packageName, String key) {
        try {
            return ResourceBundle.getBundle(packageName + ".messages").getString(key);
        } catch (MissingResourceException ex) {
            return null;
        }
    }
}
