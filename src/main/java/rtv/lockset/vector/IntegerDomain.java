package rtv.lockset.vector;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Enclosed;

/**
 * Integer domain of objects, compared by identity as in {@link IdentityHashMap} but held weakly.
 */
@RunWith(Enclosed.class)
public class IntegerDomain
{
    /**
     * Keys are compared by reference and hold their objects weakly, so an added object stays
     * mapped until clear() or until it is garbage collected.
     */
    private Map<IdentityKey, Integer> hashMap =
            new HashMap<IdentityKey, Integer>();

    /**
     * Receives the keys whose objects were collected, so that their mappings can be removed.
     */
    private final ReferenceQueue<Object> collectedKeys = new ReferenceQueue<Object>();

    private int domainSize = 0;

    /**
     * Returns the object's dense ID, equal to the number of distinct objects added before it; for
     * example, the third new object gets 2. Re-adding an object returns its existing ID. Null
     * returns -1 and is not stored.
     */
    public int addObject(Object anObject)
    {
        if (anObject == null)
        {
            return -1;
        }

        this.removeCollectedKeys();
        IdentityKey key = new IdentityKey(anObject, this.collectedKeys);
        if (!this.hashMap.containsKey(key))
        {
            int index = this.domainSize;
            this.hashMap.put(key, index);
            this.domainSize++;
            return index;
        }

        return this.hashMap.get(key);
    }

    private void removeCollectedKeys()
    {
        for (Reference<?> key = this.collectedKeys.poll(); key != null; key = this.collectedKeys.poll())
        {
            this.hashMap.remove(key);
        }
    }

    /**
     * Removes the mappings but keeps domainSize. IDs issued afterwards continue past the old ones,
     * and previously added objects get new IDs if added again.
     */
    public void clear()
    {
        this.hashMap.clear();
    }

    /**
     * Number of IDs ever issued, whereas load() counts current mappings. The two differ after
     * clear() and after added objects are collected.
     */
    public int size()
    {
        return this.domainSize;
    }

    public int load()
    {
        // A collected object's key may not be queued yet, so only keys still holding one count.
        int load = 0;
        for (IdentityKey key : this.hashMap.keySet())
        {
            if (key.get() != null)
            {
                load++;
            }
        }
        return load;
    }

    /**
     * Weak reference to an added object that compares by the object's identity. A key whose object
     * was collected equals only itself.
     */
    private static class IdentityKey extends WeakReference<Object>
    {
        private final int hashCode;

        IdentityKey(Object anObject, ReferenceQueue<Object> aQueue)
        {
            super(anObject, aQueue);
            this.hashCode = System.identityHashCode(anObject);
        }

        @Override
        public int hashCode()
        {
            return this.hashCode;
        }

        @Override
        public boolean equals(Object anotherObject)
        {
            Object referent = this.get();
            return (anotherObject == this) || ((referent != null) && (anotherObject instanceof IdentityKey)
                    && (referent == ((IdentityKey) anotherObject).get()));
        }

        @Override
        public String toString()
        {
            return String.valueOf(this.get());
        }
    }

    public static class IntegerDomainTest
    {
        @Test
        public void testAdd() throws Exception
        {
            IntegerDomain d = new IntegerDomain();
            int i;
            Object[] o = new Object[10];
            /*
             * Test baseline density -- the index of an object is its
             * position among the unique insertions.
             */

            for (i = 0; i < o.length; i++)
            {
                o[i] = new Object();
            }
            // Insertions across the board
            int index = 0;
            // Ten new objects must get IDs 0..9 in insertion order.
            for (i = 0; i < o.length; i++)
            {
                index = d.addObject(o[i]);
                Assert.assertTrue(index == i);
            }
            Assert.assertEquals(index, o.length - 1);
        }

        /*
         * Test sameness -- given a valid ordering of indices into the integer
         * domain for a set of objects, then indicies should be the same for
         * duplicate additions, even after GC passes.
         */
        @Test
        public void testSameness() throws Exception
        {
            int i = 0, index = 0, size = 1024;
            IntegerDomain d = new IntegerDomain();
            Object[] o = new Object[size];

            for (i = 0; i < o.length; i++)
            {
                o[i] = new Object();
            }
            // Insertions across the board
            index = 0;
            for (i = 0; i < o.length; i++)
            {
                index = d.addObject(o[i]);
                Assert.assertTrue(index == i);
            }
            // Forcing collections must not change the IDs of objects still referenced from the
            // array.
            System.gc();
            System.gc();
            // Insertions across the board
            index = 0;
            for (i = 0; i < o.length; i++)
            {
                index = d.addObject(o[i]);
                Assert.assertTrue(index == i);
            }
        }

        /*
         * Test monotonicity -- each new addition should get a greater index
         * than the previous addition.
         */
        @Test
        public void testMonotonicity() throws Exception
        {
            int i = 0, index = 0;
            IntegerDomain d = new IntegerDomain();
            Object[] o = new Object[10];
            for (i = 0; i < o.length; i++)
            {
                o[i] = new Object();
            }
            // Insertions across the board
            index = 0;
            for (i = 0; i < o.length; i++)
            {
                index = d.addObject(o[i]);
                Assert.assertTrue(index > (i - 1));
            }
            // Replacing the array entries with new objects means the next ten IDs continue at
            // 10..19.
            for (i = 0; i < o.length; i++)
            {
                o[i] = new Object();
            }

            // Insertions across the board
            index = 0;
            for (i = 0; i < o.length; i++)
            {
                int previous_index = index;
                index = d.addObject(o[i]);
                Assert.assertTrue(index > previous_index);
            }
            // The last ID is 19, which is above the array length of 10.
            Assert.assertTrue(index > o.length);
        }

        /*
         * Test weakness -- provided an ordering of objects who were subsequently
         * GC, GC should have removed all associated object indices in the
         * IntegerDomain.
         */
        @Test
        public void testWeakness() throws Exception
        {
            int i = 0, index = 0, size = 10;

            IntegerDomain d = new IntegerDomain();
            Object[] o = new Object[size];

            for (i = 0; i < o.length; i++)
            {
                o[i] = new Object();
            }

            // Insertions across the board
            index = 0;
            for (i = 0; i < o.length; i++)
            {
                index = d.addObject(o[i]);
                Assert.assertTrue(index > (i - 1));
            }

            for (i = 0; i < o.length; i++)
            {
                o[i] = new Object();
            }

            System.gc();
            System.gc();

            Assert.assertTrue(d.size() > d.load());

            // Insertions across the board
            index = 0;
            for (i = 0; i < o.length; i++)
            {
                int previous_index = index;
                index = d.addObject(o[i]);
                Assert.assertTrue(index > previous_index);
            }

            o = null;

            System.gc();
            System.gc();

            Assert.assertTrue(d.load() < size);
        }
    }

    @Override
    public String toString()
    {
        // Prints the number of issued IDs followed by the current mappings.
        StringBuffer sb = new StringBuffer();
        sb.append("D(");
        sb.append(this.domainSize);
        sb.append(")");
        sb.append(this.hashMap.toString());
        return sb.toString();
    }
}
