/*
 * Forwards to b; a(int) ignores any result of b.a and returns its argument.
 */
package kotlin.q0;

public final class a extends c {
    public static int a(int value) {
        b.a(value);
        return value;
    }

    public static boolean a(char c) {
        return b.a(c);
    }
}
