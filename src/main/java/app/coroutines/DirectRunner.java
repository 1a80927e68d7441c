/*
 * Runs a suspending block directly on the calling thread. runDirect invokes the block with a
 * receiver and a probed completion, and hands the immediate result or the exception to that
 * completion. callUnconfined invokes the block with a scope coroutine as its continuation. It then
 * completes the scope and returns a value or the suspension marker, or throws the cause.
 */
package app.coroutines;

import kotlin.Result;
import kotlin.ResultKt;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.coroutines.jvm.internal.DebugProbesKt;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.TypeIntrinsics;

import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.JobSupportKt;

import kotlinx.coroutines.internal.ScopeCoroutine;
import kotlinx.coroutines.internal.ThreadContextKt;

public abstract class DirectRunner {
    public static final void runDirect(Function2 block, Object receiver, Continuation completion) {
        Continuation probedCompletion = DebugProbesKt.probeCoroutineCreated(completion);
        Object result;
        try {
            CoroutineContext context = completion.getContext();
            // The completion's context is installed on this thread for the call and restored in
            // finally, even when the block throws.
            Object object = ThreadContextKt.updateThreadContext(context, null);
            try {
                result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(receiver, probedCompletion);
            } finally {
                ThreadContextKt.restoreThreadContext(context, object);
            }
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            probedCompletion.resumeWith(Result.constructorImpl(ResultKt.createFailure(e)));
            return;
        }
        // When the block suspends, it resumes the completion later itself, so only a direct result
        // is passed on here.
        if (result != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            probedCompletion.resumeWith(Result.constructorImpl(result));
        }
    }

    public static final Object callUnconfined(ScopeCoroutine scope, Object receiver, Function2 block) {
        try {
            Object outcome;
            Object result;
            try {
                outcome = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(receiver, scope);
            } catch (Throwable e) {
                // A throw from the block becomes an exceptional outcome, so the scope still
                // completes with it.
                outcome = new CompletedExceptionally(e, false, 2, null);
            }
            if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                result = IntrinsicsKt.getCOROUTINE_SUSPENDED();
            } else {
                Object state = scope.makeCompletingOnce$kotlinx_coroutines_core(outcome);
                // If the scope must wait for children, the caller sees a suspension. An
                // exceptional state rethrows its cause. Otherwise the state is unboxed, so a block
                // returning 5 yields 5.
                if (state == JobSupportKt.COMPLETING_WAITING_CHILDREN) {
                    result = IntrinsicsKt.getCOROUTINE_SUSPENDED();
                } else if (state instanceof CompletedExceptionally) {
                    throw ((CompletedExceptionally) state).cause;
                } else {
                    result = JobSupportKt.unboxState(state);
                }
            }
            return result;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
