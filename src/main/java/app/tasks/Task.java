/*
 * Pairs each task with its own TaskCompletionSource, created along with the instance.
 */
package app.tasks;

public class Task<TResult> {
    public final TaskCompletionSource source = new TaskCompletionSource();
}
