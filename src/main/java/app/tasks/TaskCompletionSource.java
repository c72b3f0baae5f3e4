/*
 * Records one outcome, either a result or an exception, at most once. The complete flag, the
 * result and the exception are written only while holding lock, and each completing method
 * notifies the notifier after it releases the lock. setResult and setException throw an
 * IllegalStateException if the source is already complete. trySetResult and trySetException return
 * false in that case and change nothing.
 */
package app.tasks;

import androidx.core.util.Preconditions;

import javax.annotation.concurrent.GuardedBy;

public final class TaskCompletionSource {

    public final Object lock = new Object();
    public final  CompletionNotifier notifier = new CompletionNotifier();

    @GuardedBy("lock")
    public boolean complete;
    @GuardedBy("lock")
    public Object result;
    @GuardedBy("lock")
    public Exception exception;

    public final void setException( Exception exception ) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized ( lock ) {
            Preconditions.checkState(!complete, "Task is already complete");
            complete = true;
            this.exception = exception;
        }
        // Notification happens outside the lock, so the notifier never runs while this source's
        // lock is held.
        this.notifier.notifyCompletion( this );
    }

    /**
     * A null result is accepted here, unlike the exception setters, which reject null.
     */
    public final void setResult(Object result) {
        synchronized ( lock ) {
            Preconditions.checkState(!complete, "Task is already complete");
            this.complete = true;
            this.result = result;
        }
        this.notifier.notifyCompletion( this );
    }

    public final boolean trySetException( Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized ( lock ) {
            if ( complete ) { return false; }
            complete = true;
            this.exception = exception;
        }
        this.notifier.notifyCompletion( this );
        return true;
    }

    public final boolean trySetResult(Object result) {
        synchronized ( lock ) {
            if ( complete ) { return false; }
            complete = true;
            this.result = result;
        }
        this.notifier.notifyCompletion( this );
        return true;
    }
}
