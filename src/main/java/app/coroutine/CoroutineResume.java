/*
 * Starts a block, either bound to a receiver or given as a continuation, by passing it through
 * o00OO0.b and then f. Any throwable raised while starting goes to resumeWithException. That path
 * first hands the failure, wrapped through n.OooO00o and o.OooO00o, to completion, and then
 * rethrows it unchecked, so both completion and the caller see the error.
 */
package app.coroutine;

import kotlinx.coroutines.internal.f;

import o00O.n;
import o00O.o;
import o00O.u;

import o00OO00o.j;

import o00OO0oo.s;

public abstract class CoroutineResume {
    public static final void resumeWithException(j completion, Throwable exception) {
        resumeAndRethrow(completion, exception);
    }

    private static final void resumeAndRethrow(j completion, Throwable exception) {
        try {
            n.a companion = n.OooO0o0;
            completion.OooO0o0(n.OooO00o(o.OooO00o(exception)));
            // Once completion has received the failure, the exception is thrown again. The catch
            // below rethrows it unchecked, so even a checked Throwable leaves without a throws
            // clause.
            throw exception;
        } catch (Throwable undeclared) {
            // sneakyThrow never returns normally; the throw keyword is there only to satisfy the
            // compiler.
            throw sneakyThrow(undeclared);
        }
    }

    public static void startCoroutineWithReceiverDefault(s block, Object receiver, j completion, o00OO0oo.o handler, int mask, Object ignored) {
        // Bit 4 of mask drops the handler: mask 4 or 5 passes null, mask 0 or 1 passes handler.
        // The last argument is never read.
        startCoroutineWithReceiver(block, receiver, completion, (mask & 4) != 0 ? null : handler);
    }

    public static final void startCoroutineCatching(j continuation, j completion) {
        try {
            j intercepted = o00OO0.b.OooO0O0(continuation);
            n.a companion = n.OooO0o0;
            f.OooO0OO(intercepted, n.OooO00o(u.OooO00o), null, 2, null);
        } catch (Throwable exception) {
            resumeWithException(completion, exception);
        }
    }

    public static final void startCoroutineWithReceiver(s block, Object receiver, j completion, o00OO0oo.o handler) {
        try {
            // The block is bound to receiver and completion before the result goes to f.OooO0O0
            // with handler. A throw from either step reaches resumeWithException.
            j intercepted = o00OO0.b.OooO0O0(o00OO0.b.OooO00o(block, receiver, completion));
            n.a companion = n.OooO0o0;
            f.OooO0O0(intercepted, n.OooO00o(u.OooO00o), handler);
        } catch (Throwable exception) {
            resumeWithException(completion, exception);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so no ClassCastException occurs and the original
        // throwable object is thrown unchanged.
        throw (T) thrown;
    }
}
