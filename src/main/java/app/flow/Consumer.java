/*
 * Declares a producer that also accepts emitted values, each with a continuation and tag.
 */
package app.flow;

import kotlin.coroutines.Continuation;

public interface Consumer extends Producer
{
    @Override
    public Object produce(Object tag, Continuation continuation);

    public void emit(Object value, Continuation continuation, Object tag);
}
