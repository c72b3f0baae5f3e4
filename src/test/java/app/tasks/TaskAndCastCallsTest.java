/*
 * Checks that a TaskCompletionSource completes only once, with either a result or a non-null
 * exception. A second setResult or setException throws IllegalStateException, while the try
 * variants return false and keep the first outcome. Also checks that StringCaster passes strings
 * and null through and throws ClassCastException for other types.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.ui.StringCaster;

import org.junit.Test;

public class TaskAndCastCallsTest {

    @Test
    public void aTaskCompletesOnce() {
        // The source is taken from a new Task, so each Task exposes its own source.
        TaskCompletionSource source = new Task<String>().source;
        source.setResult("done");
        assertTrue(source.complete);
        assertEquals("done", source.result);
        assertEquals("Task is already complete", assertThrows(IllegalStateException.class, () -> source.setResult("again")).getMessage());
        assertEquals("Task is already complete", assertThrows(IllegalStateException.class, () -> source.setException(new Exception())).getMessage());
        // The try variants report a refusal by returning false rather than throwing.
        assertFalse(source.trySetResult("again"));
        assertFalse(source.trySetException(new Exception()));
        assertEquals("done", source.result);
    }

    @Test
    public void anExceptionCompletesTheTaskAndIsKeptButMustNotBeNull() {
        TaskCompletionSource source = new TaskCompletionSource();
        // Null is rejected before the task completes, so the source stays open, as the next
        // assertion shows.
        assertEquals("Exception must not be null", assertThrows(NullPointerException.class, () -> source.setException(null)).getMessage());
        assertEquals("Exception must not be null", assertThrows(NullPointerException.class, () -> source.trySetException(null)).getMessage());
        assertFalse(source.complete);
        Exception failure = new Exception("failed");
        assertTrue(source.trySetException(failure));
        // A failure also blocks a later result; result stays null while exception holds the same
        // object.
        assertFalse(source.trySetResult("late"));
        assertNull(source.result);
        assertSame(failure, source.exception);

        TaskCompletionSource failed = new TaskCompletionSource();
        failed.setException(failure);
        assertSame(failure, failed.exception);
    }

    @Test
    public void stringCasterHandsOnStringsAndRefusesAnythingElse() {
        assertEquals("text", StringCaster.INSTANCE.apply("text"));
        assertNull(StringCaster.INSTANCE.apply(null));
        assertThrows(ClassCastException.class, () -> StringCaster.INSTANCE.apply(42));
    }
}
