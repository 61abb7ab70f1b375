/*
 * Identity set in which BottomElement.INSTANCE marks a set built from an empty collection. The
 * collection constructor stores that marker instead of storing nothing. The overridden intersect
 * methods empty this set whenever the argument holds the marker. The intersectPreservingBottom
 * methods fall back to the plain identity intersection, where the marker counts as an ordinary
 * element.
 */
package rtv.lockset.util;

import java.util.Collection;
import java.util.Iterator;

/**
 * Extends the {@link IdentityHashSet}, adding a special bottom element marker.
 */
public class MarkerIdentityHashSet extends IdentityHashSet<Object>
{
    public MarkerIdentityHashSet()
    {
        super();
    }

    /**
     * An empty collection yields {BottomElement.INSTANCE}, which has size 1, not an empty set.
     */
    public MarkerIdentityHashSet(Collection<Object> aCollection)
    {
        this();
        
        if(aCollection.isEmpty())
        {
            this.add(BottomElement.INSTANCE);
        }
        else
        {
            this.addAll(aCollection);
        }
    }
    
    /**
     * If both this set and the argument hold the marker, the marker is kept here, whereas
     * intersect would drop everything.
     */
    public boolean intersectPreservingBottom(Collection<Object> aCollection)
    {
        return super.intersect(aCollection);
    }

    @Override
    public boolean intersect(Collection<Object> aCollection)
    {
        if (this.isIntersectionWithEmptyCollection(aCollection))
        {
            if (this.size() > 0)
            {
                this.initialize();
            }
            return true;
        }

        // The marker-aware constructor makes the copy hold the marker when the argument is empty
        // or already contains it. For example, an empty set with an empty argument passes the
        // shortcut, because both sides are empty, then empties here and returns true.
        MarkerIdentityHashSet hashedCollection = new MarkerIdentityHashSet(aCollection);

        if (hashedCollection.contains(BottomElement.INSTANCE))
        {
            this.initialize();
            return true;
        }
        
        for (Iterator<Object> setIterator = this.map.keySet().iterator();
                setIterator.hasNext();)
        {
            Object setElement = setIterator.next();

            if (!hashedCollection.contains(setElement))
            {
                setIterator.remove();
            }
        }

        return false;
    }

    @Override
    public boolean intersect(IdentityHashSet<Object> anIdentityHashSet)
    {
        // An empty argument set is not turned into the marker here. Only a marker actually present
        // in the argument triggers the emptying, and an empty this set then returns true without a
        // new map.
        if (this.isIntersectionWithEmptyCollection(anIdentityHashSet) ||
                anIdentityHashSet.contains(BottomElement.INSTANCE))
        {
            if (this.size() > 0)
            {
                this.initialize();
            }
            return true;
        }
        
        for (Iterator<Object> setIterator = this.map.keySet().iterator();
                setIterator.hasNext();)
        {
            Object setElement = setIterator.next();

            if (!anIdentityHashSet.contains(setElement))
            {
                setIterator.remove();
            }
        }

        return false;
    }
    
    public boolean intersectPreservingBottom(IdentityHashSet<Object> anIdentityHashSet)
    {
        return super.intersect(anIdentityHashSet);
    }
}
