/*
 * Shared Function that casts its argument to String and throws a ClassCastException for any other
 * non-null type.
 */
package app.ui;

import java.util.function.Function;

public final class StringCaster implements Function {
    public static final StringCaster INSTANCE = new StringCaster();

    /**
     * Hidden constructor.
     */
    private StringCaster() {}

    @Override
    public final Object apply( Object o) {
        return (String) o;
    }
}
