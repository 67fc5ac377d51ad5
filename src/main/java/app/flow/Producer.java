/*
 * Declares one method that produces a value for a tag, given a coroutine continuation.
 */
package app.flow;

import kotlin.coroutines.Continuation;

public interface Producer
{
    public Object produce(Object tag, Continuation continuation);
}
