/*
 * Gathers sequence helpers under one class name by forwarding: each method passes its arguments
 * straight to k_2, m_2 or the superclass o_2 and returns that result unchanged. Values of type g_2
 * are created through m_2 or k_2, then given to o_2 along with a predicate or transform function,
 * and o_2 also turns them into an Iterable or List.
 */
package kotlin.p0;

import java.util.Iterator;
import java.util.List;

import kotlin.b0;

public final class j_2 extends o_2 {
    /**
     * a and b take the same block type but forward to different k_2 methods: a returns a plain
     * Iterator, while b returns a g_2 sequence.
     */
    public static <T> Iterator<T> a(kotlin.j0.c.c<? super i_2<? super T>, ? super kotlin.h0.c<? super b0>, ? extends Object> block) {
        return k_2.a(block);
    }

    public static <T> g_2<T> a() {
        return m_2.a();
    }

    public static <T> g_2<T> a(T seed, kotlin.j0.c.b<? super T, ? extends T> nextFunction) {
        return m_2.a(seed, nextFunction);
    }

    public static <T> g_2<T> a(Iterator<? extends T> it) {
        return m_2.a(it);
    }

    public static <T> g_2<T> a(kotlin.j0.c.a<? extends T> nextFunction, kotlin.j0.c.b<? super T, ? extends T> function) {
        return m_2.a(nextFunction, function);
    }

    public static <T> g_2<T> a(g_2<? extends T> sequence, kotlin.j0.c.b<? super T, Boolean> predicate) {
        return o_2.a(sequence, predicate);
    }

    public static <T> Iterable<T> b(g_2<? extends T> sequence) {
        return o_2.b(sequence);
    }

    public static <T> g_2<T> b(kotlin.j0.c.c<? super i_2<? super T>, ? super kotlin.h0.c<? super b0>, ? extends Object> block) {
        return k_2.b(block);
    }

    public static <T, R> g_2<R> c(g_2<? extends T> sequence, kotlin.j0.c.b<? super T, ? extends g_2<? extends R>> transform) {
        return o_2.c(sequence, transform);
    }

    /**
     * The one-argument d returns a List, while d with a transform returns a new g_2. Both forward
     * to o_2.d, and the parameter count decides which one is called.
     */
    public static <T> List<T> d(g_2<? extends T> sequence) {
        return o_2.d(sequence);
    }

    public static <T, R> g_2<R> d(g_2<? extends T> sequence, kotlin.j0.c.b<? super T, ? extends R> transform) {
        return o_2.d(sequence, transform);
    }

    public static <T, R> g_2<R> e(g_2<? extends T> sequence, kotlin.j0.c.b<? super T, ? extends R> transform) {
        return o_2.e(sequence, transform);
    }
}
