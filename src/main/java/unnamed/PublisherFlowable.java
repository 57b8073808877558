package unnamed;

/**
 * Forwards each subscriber unchanged to the wrapped source.
 */
public final class PublisherFlowable<T> extends b60<T>
{
    final q11<? extends T> source;

    public PublisherFlowable(q11<? extends T> source)
    {
        this.source = source;
    }

    @Override
    protected void h6(r11<? super T> downstream)
    {
        source.o(downstream);
    }
}
