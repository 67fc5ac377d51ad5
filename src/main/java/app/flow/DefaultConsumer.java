/*
 * Hands values between Kotlin coroutines by tag. produce returns the value last emitted under a
 * tag at once, or parks the caller's continuation. emit records the value, resumes every parked
 * caller for that tag with it, and then resumes the emitter.
 */
package app.flow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public class DefaultConsumer implements Consumer
{
    private final Map<Object, Object> values = new HashMap<>();
    private final Map<Object, List<Continuation>> waiting = new HashMap<>();

    /**
     * Returns the value last emitted under the tag, or suspends until the next emit under it.
     */
    @Override
    public Object produce(Object tag, Continuation continuation)
    {
        if(values.containsKey(tag))
            return values.get(tag);

        waiting.computeIfAbsent(tag, key -> new ArrayList<>()).add(continuation);
        // This marker tells the Kotlin caller that the call suspended; the continuation stored
        // above resumes it later.
        return IntrinsicsKt.getCOROUTINE_SUSPENDED();
    }

    @Override
    public void emit(Object value, Continuation continuation, Object tag)
    {
        values.put(tag, value);

        List<Continuation> resumed = waiting.remove(tag);
        if(resumed != null)
            for(Continuation waiter : resumed)
                waiter.resumeWith(value);

        if(continuation != null)
            continuation.resumeWith(Unit.INSTANCE);
    }
}
