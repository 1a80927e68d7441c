/*
 * Starts Kotlin coroutines from Java by intercepting a continuation and resuming it with Unit
 * through the cancellable resume path. If starting throws, the failure goes to a completion
 * continuation and is then rethrown to the caller unchecked. The $default variant fills in the
 * optional cancellation callback.
 */
package app.coroutines;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public abstract class CoroutineStarter {
    private static final void resumeWithException(Continuation completion, Throwable e) {
        try {
            Result.Companion companion = Result.Companion;
            completion.resumeWith(Result.constructorImpl(ResultKt.createFailure(e)));
            // The exception is thrown again after the completion has received it, so the caller
            // fails too. The catch below passes it on unchecked.
            throw e;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public static final void startCoroutine(Continuation continuation, Continuation fatalCompletion) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(continuation);
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith$default(intercepted, Result.constructorImpl(Unit.INSTANCE), null, 2, null);
        } catch (Throwable e) {
            resumeWithException(fatalCompletion, e);
        }
    }

    public static final void startCoroutineUndispatched(Function2 block, Object receiver, Continuation completion, Function1 onCancellation) {
        try {
            // The block is first wrapped into a coroutine bound to the receiver and the
            // completion. It is then intercepted and resumed with Unit, with onCancellation passed
            // on.
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Result.constructorImpl(Unit.INSTANCE), onCancellation);
        } catch (Throwable e) {
            resumeWithException(completion, e);
        }
    }

    public static void startCoroutineUndispatched$default(Function2 block, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object unused) {
        // When bit 4 of the mask is set, onCancellation is replaced with null before delegating.
        if ((mask & 4) != 0) {
            onCancellation = null;
        }
        startCoroutineUndispatched(block, receiver, completion, onCancellation);
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
