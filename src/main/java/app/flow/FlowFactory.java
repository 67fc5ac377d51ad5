/*
 * Offers one shared instance whose create returns a new DefaultConsumer per call.
 */
package app.flow;

public final class FlowFactory
{
    public static final FlowFactory instance = new FlowFactory();

    public final Consumer create()
    {
        return new DefaultConsumer();
    }
}
