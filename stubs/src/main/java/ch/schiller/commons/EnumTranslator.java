/*
 * Stand-in for the maker's commons module (ch.schiller.commons), which is not available here.
 */
package ch.schiller.commons;

/**
 * Translates enum constants through the {@code messages} bundle of the enum's package, with the
 * key {@code <EnumSimpleName>.<CONSTANT>}.
 */
public final class EnumTranslator {

    private EnumTranslator() {
    }

    /**
     * Gives the constant's name where the bundle has no entry.
     */
    public static String translate(Enum<?> value) {
        Class<?> type = value.getDeclaringClass();
        String text = I18N.lookup(type.getPackageName(), type.getSimpleName() + "." + value.name());
        return text != null ? text : value.name();
    }
}
