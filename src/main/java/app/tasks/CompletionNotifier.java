package app.tasks;

public final class CompletionNotifier<TResult> {

    public final Object lock = new Object();

    /**
     * Taking the lock waits until any thread holding it lets go.
     */
    public final void notifyCompletion(TaskCompletionSource completionSource) {
        // Only acquires and releases the lock.
        synchronized ( lock ) {
        }
    }
}
