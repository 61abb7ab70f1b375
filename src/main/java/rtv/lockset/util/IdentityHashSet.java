/*
 * Set whose elements are compared by reference rather than by equals(), backed by a synchronized
 * IdentityHashMap that maps each element to itself. Membership, adding and removal go straight to
 * the map, and iteration walks its key set, so removing through the iterator removes from the set.
 * The intersect methods narrow this set in place to the elements the argument also holds by
 * identity. When exactly one side is empty they take a shortcut that empties this set by swapping
 * in a new map through initialize().
 */
package rtv.lockset.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class IdentityHashSet<E> extends AbstractSet<E> implements Set<E>
{
    /**
     * Replaced rather than cleared by initialize(), so an iterator or view taken earlier keeps
     * reading the old map.
     */
    protected Map<E, E> map;

    public IdentityHashSet()
    {
        this.initialize();
    }

    public IdentityHashSet(Collection<E> aCollection)
    {
        this();
        this.addAll(aCollection);
    }

    protected void initialize()
    {
        this.map = Collections.synchronizedMap(new IdentityHashMap<E, E>());
    }

    @Override
    public int size()
    {
        return this.map.size();
    }

    @Override
    public boolean contains(Object anObject)
    {
        return this.map.containsKey(anObject);
    }

    @Override
    public Iterator<E> iterator()
    {
        return this.map.keySet().iterator();
    }

    /**
     * True only when exactly one side is empty. With both sides empty it gives false, so intersect
     * then runs its loop over nothing and returns false.
     */
    public boolean isIntersectionWithEmptyCollection(Collection<E> aCollection)
    {
        if (this.size() == 0 && aCollection.size() > 0)
        {
            return true;
        }
        if (aCollection.size() == 0 && this.size() > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the shortcut fired. Otherwise the argument is copied into an identity
     * set so each membership test compares by reference, and members of this set missing from the
     * copy are removed. For example, {a, b} intersected with [b, c] leaves {b} and returns false.
     */
    public boolean intersect(Collection<E> aCollection)
    {
        if (this.isIntersectionWithEmptyCollection(aCollection))
        {
            if (this.size() > 0)
            {
                this.initialize();
            }
            return true;
        }

        IdentityHashSet<E> hashedCollection = new IdentityHashSet<E>(aCollection);

        for (Iterator<E> setIterator = this.map.keySet().iterator();
                setIterator.hasNext();)
        {
            E setElement = setIterator.next();

            if (!hashedCollection.contains(setElement))
            {
                setIterator.remove();
            }
        }

        return false;
    }

    /**
     * Same steps as the Collection overload, but it tests membership on the argument directly
     * instead of copying it.
     */
    public boolean intersect(IdentityHashSet<E> anIdentityHashSet)
    {
        if (this.isIntersectionWithEmptyCollection(anIdentityHashSet))
        {
            if (this.size() > 0)
            {
                this.initialize();
            }
            return true;
        }

        for (Iterator<E> setIterator = this.map.keySet().iterator();
                setIterator.hasNext();)
        {
            E setElement = setIterator.next();

            if (!anIdentityHashSet.contains(setElement))
            {
                setIterator.remove();
            }
        }

        return false;
    }

    @Override
    public boolean remove(Object anObject)
    {
        if (this.map.remove(anObject) != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public void clear()
    {
        // Empties the current map in place, unlike initialize(), which swaps in a new one.
        this.map.entrySet().clear();
    }

    @Override
    public boolean add(E anElement)
    {
        if (this.map.put(anElement, anElement) == null)
        {
            return true;
        }
        return false;
    }

    @Override
    public String toString()
    {
        return this.map.keySet().toString();
    }

    @Override
    public int hashCode()
    {
        if (this.map == null)
        {
            return 0;
        }
        return this.map.hashCode();
    }

    @Override
    public boolean equals(Object anotherObject)
    {
        if (anotherObject != null)
        {
            if (this == anotherObject)
            {
                return true;
            }
            // Requires an exact class match, so an IdentityHashSet never equals a
            // MarkerIdentityHashSet holding the same elements.
            if (anotherObject.getClass() == this.getClass())
            {
                IdentityHashSet otherIdentityHashSet =
                        (IdentityHashSet) anotherObject;
                if (this.map == otherIdentityHashSet.map)
                {
                    return true;
                }
                return this.map.equals(otherIdentityHashSet.map);
            }
        }
        return false;
    }
}
