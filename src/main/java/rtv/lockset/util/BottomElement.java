package rtv.lockset.util;

/**
 * Blank class that provides {@code BottomElement.INSTANCE} as a special bottom element.
 */
public class BottomElement
{
    /**
     * The single shared instance, so identity-based sets recognise it by reference.
     */
    public static final BottomElement INSTANCE = new BottomElement();

    @Override
    public String toString()
    {
        return "_";
    }
}
