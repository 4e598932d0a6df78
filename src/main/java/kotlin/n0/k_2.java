/*
 * Gives static access under the class name k_2 to methods of its superclass n_2: each method
 * passes its arguments unchanged to the n_2 method with the same name and parameter types and
 * returns that result. Any behaviour, range check or exception therefore comes from n_2. Because
 * the signatures match, these methods hide n_2's, so a call through k_2 lands here first.
 */
package kotlin.n0;

public final class k_2 extends n_2 {
    public static int a(int value, int minimumValue) {
        return n_2.a(value, minimumValue);
    }

    public static int a(int value, int first, int second) {
        return n_2.a(value, first, second);
    }

    public static long a(long first, long second) {
        return n_2.a(first, second);
    }

    public static e_2 a(e_2 progression, int value) {
        return n_2.a(progression, value);
    }

    public static int b(int first, int second) {
        return n_2.b(first, second);
    }

    public static long b(long first, long second) {
        return n_2.b(first, second);
    }

    public static e_2 c(int first, int second) {
        return n_2.c(first, second);
    }

    public static j_2 c(long first, long second) {
        return n_2.c(first, second);
    }

    public static g_2 d(int first, int second) {
        return n_2.d(first, second);
    }
}
