/*
 * Gathers string helpers under one class name by forwarding: each method hands its arguments,
 * unchanged and in order, to a same-named method of w, v, t, u, r, s, o_2 or the superclass y.
 * Most methods return that result as is. Overloads with the same name do not share a target, so
 * the parameter list decides where a call goes; a, for example, reaches w, v, t, o_2, r and s.
 * Several overloads end in an int and an Object that are passed along untouched, and only the
 * target method gives them meaning.
 */
package kotlin.q0;

import java.io.IOException;
import java.util.List;

public final class n_2 extends y {
    /**
     * The three int-returning a overloads differ only in the type of their second parameter (char,
     * String or char array). All three go to w.a with index, flag, flags and obj in the same
     * order.
     */
    public static int a(CharSequence charSequence, char c, int index, boolean flag, int flags, Object obj) {
        return w.a(charSequence, c, index, flag, flags, obj);
    }

    public static int a(CharSequence charSequence, String str, int index, boolean flag, int flags, Object obj) {
        return w.a(charSequence, str, index, flag, flags, obj);
    }

    public static int a(CharSequence charSequence, char[] chars, int index, boolean flag, int flags, Object obj) {
        return w.a(charSequence, chars, index, flag, flags, obj);
    }

    /**
     * This is the only overload routed to t; its boxed Double result is passed on as is.
     */
    public static Double a(String str) {
        return t.a(str);
    }

    public static String a(CharSequence charSequence, int index) {
        return v.a(charSequence, index);
    }

    public static String a(String str, char c, String other) {
        return w.a(str, c, other);
    }

    public static String a(String str, char c, String other, int flags, Object obj) {
        return w.a(str, c, other, flags, obj);
    }

    public static String a(String str, int index, char c) {
        return w.a(str, index, c);
    }

    public static String a(String str, CharSequence charSequence) {
        return w.a(str, charSequence);
    }

    /**
     * Unlike the other String-returning a overloads, this one goes to o_2 rather than w, even
     * though it also ends in the int and Object pair.
     */
    public static String a(String str, String other, int flags, Object obj) {
        return o_2.a(str, other, flags, obj);
    }

    public static String a(String str, String first, String second, int flags, Object obj) {
        return w.a(str, first, second, flags, obj);
    }

    public static String a(String str, char... chars) {
        return w.a(str, chars);
    }

    /**
     * Calls r.a on sb, then returns the same sb reference rather than anything r.a gives back, so
     * the caller can keep working on the builder it passed in.
     */
    public static StringBuilder a(StringBuilder sb) {
        r.a(sb);
        return sb;
    }

    /**
     * The result from w.a is passed on as a raw List, so assigning it to a List of a specific
     * element type compiles only with an unchecked warning.
     */
    public static List a(CharSequence charSequence, char[] chars, boolean flag, int index, int flags, Object obj) {
        return w.a(charSequence, chars, flag, index, flags, obj);
    }

    public static List a(CharSequence charSequence, String[] strings, boolean flag, int index, int flags, Object obj) {
        return w.a(charSequence, strings, flag, index, flags, obj);
    }

    /**
     * Returns nothing. Any IOException from s.a propagates to the caller unchanged, and the throws
     * clause makes callers handle or declare it.
     */
    public static <T> void a(Appendable appendable, T element, kotlin.j0.c.b<? super T, ? extends CharSequence> transform)
            throws IOException {
        s.a(appendable, element, transform);
    }

    public static boolean a(CharSequence charSequence) {
        return v.a(charSequence);
    }

    public static boolean a(CharSequence charSequence, char c, boolean flag, int flags, Object obj) {
        return w.a(charSequence, c, flag, flags, obj);
    }

    public static boolean a(CharSequence charSequence, CharSequence other, int index, boolean flag) {
        return w.a(charSequence, other, index, flag);
    }

    public static boolean a(CharSequence charSequence, CharSequence other, boolean flag) {
        return w.a(charSequence, other, flag);
    }

    public static boolean a(CharSequence charSequence, CharSequence other, boolean flag, int flags, Object obj) {
        return w.a(charSequence, other, flag, flags, obj);
    }

    public static boolean a(String str, String other, boolean flag, int flags, Object obj) {
        return v.a(str, other, flag, flags, obj);
    }

    public static int b(CharSequence charSequence, char c, int index, boolean flag, int flags, Object obj) {
        return w.b(charSequence, c, index, flag, flags, obj);
    }

    public static int b(CharSequence charSequence, String str, int index, boolean flag, int flags, Object obj) {
        return w.b(charSequence, str, index, flag, flags, obj);
    }

    public static int b(CharSequence charSequence, char[] chars, int index, boolean flag, int flags, Object obj) {
        return w.b(charSequence, chars, index, flag, flags, obj);
    }

    /**
     * b(String) and c(String) both reach u, and return a boxed Integer and a boxed Long
     * respectively.
     */
    public static Integer b(String str) {
        return u.b(str);
    }

    public static String b(String str, CharSequence charSequence) {
        return w.b(str, charSequence);
    }

    public static String b(String str, String first, String second) {
        return w.b(str, first, second);
    }

    public static String b(String str, String first, String second, int flags, Object obj) {
        return w.b(str, first, second, flags, obj);
    }

    /**
     * Forwards to the superclass y. With the same parameters, this static method hides y's own b,
     * so n_2.b(charSequence, index) resolves here; the same holds for c, d, e and i below.
     */
    public static List<String> b(CharSequence charSequence, int index) {
        return y.b(charSequence, index);
    }

    public static boolean b(CharSequence charSequence, char c, boolean flag, int flags, Object obj) {
        return w.b(charSequence, c, flag, flags, obj);
    }

    public static boolean b(String str, String other, boolean flag) {
        return v.b(str, other, flag);
    }

    public static boolean b(String str, String other, boolean flag, int flags, Object obj) {
        return v.b(str, other, flag, flags, obj);
    }

    public static int c(CharSequence charSequence) {
        return w.c(charSequence);
    }

    public static Long c(String str) {
        return u.c(str);
    }

    public static String c(String str, int index) {
        return y.c(str, index);
    }

    public static String c(String str, CharSequence charSequence) {
        return w.c(str, charSequence);
    }

    public static String c(String str, String first, String second, int flags, Object obj) {
        return w.c(str, first, second, flags, obj);
    }

    public static boolean c(CharSequence charSequence, char c, boolean flag, int flags, Object obj) {
        return w.c(charSequence, c, flag, flags, obj);
    }

    public static boolean c(CharSequence charSequence, CharSequence other, boolean flag, int flags, Object obj) {
        return w.c(charSequence, other, flag, flags, obj);
    }

    public static boolean c(String str, String other, boolean flag) {
        return v.c(str, other, flag);
    }

    public static String d(String str, int index) {
        return y.d(str, index);
    }

    /**
     * Returns a kotlin.p0.g_2, the sequence type that kotlin.p0.j_2 creates and accepts, so the
     * result can be passed straight to j_2's helpers.
     */
    public static kotlin.p0.g_2<String> d(CharSequence charSequence) {
        return w.d(charSequence);
    }

    public static String e(String str, int index) {
        return y.e(str, index);
    }

    /**
     * f, g and h share one shape, a CharSequence in and a CharSequence out, and differ only in
     * which w method they reach.
     */
    public static CharSequence f(CharSequence charSequence) {
        return w.f(charSequence);
    }

    public static CharSequence g(CharSequence charSequence) {
        return w.g(charSequence);
    }

    public static CharSequence h(CharSequence charSequence) {
        return w.h(charSequence);
    }

    /**
     * Returns a primitive char that comes directly from the superclass method y.i, not through w.
     */
    public static char i(CharSequence charSequence) {
        return y.i(charSequence);
    }
}
