/*
 * Lock set kept as a bit vector of 16 longs, one bit per lock. The IntegerDomain turns each lock
 * object into a dense integer ID, which selects word ID >> 6 and bit ID % 64, so IDs 0 to 1023
 * fit. Adding locks sets bits and widens the minIndexUsed..maxIndexUsed word range that
 * intersect(BitVectorLockset) scans. Both intersect methods narrow this vector in place and return
 * a value that is non-zero exactly when some lock survives. The nested JUnit class checks bit
 * counting and that intersecting with the same locks changes nothing.
 */
package rtv.lockset.vector;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Enclosed;

@RunWith(Enclosed.class)
public class BitVectorLockset
{
    private static final int WORD_BYTE_SIZE = 8;

    private static final int WORD_BIT_SIZE = WORD_BYTE_SIZE * 8;

    /**
     * Since 2^6 = 64 bits per word, shifting by 6 divides an ID by 64; for example, ID 130 lands
     * in word 2 at bit 2.
     */
    private static final int WORD_BIT_SHIFT_FACTOR = 6;

    private static final int VECTOR_ELEMENTS = 16;

    /**
     * Scratch copy used by intersect(List); because it is static, every instance shares this one
     * array.
     */
    private static final long[] TEMP_VECTOR = new long[VECTOR_ELEMENTS];

    public static final IntegerDomain INT_DOMAIN = new IntegerDomain();

    IntegerDomain integerDomain;

    long[] lockVector;

    /**
     * The range starts at min 16 and max 0, so an empty lockset has min > max and the loop in
     * intersect(BitVectorLockset) does nothing and returns 0.
     */
    int minIndexUsed;
    int maxIndexUsed;

    public BitVectorLockset()
    {
        this(BitVectorLockset.INT_DOMAIN);
    }

    public BitVectorLockset(IntegerDomain anIntegerDomain)
    {
        this.minIndexUsed = VECTOR_ELEMENTS;
        this.maxIndexUsed = 0;

        this.lockVector = new long[VECTOR_ELEMENTS];
        this.integerDomain = anIntegerDomain;
    }

    public BitVectorLockset(List<Object> aLockSet, IntegerDomain anIntegerDomain)
    {
        this(anIntegerDomain);
        this.addLocks(aLockSet);
    }

    public long intersect(BitVectorLockset aBitVectorLockset)
    {
        long result = 0;

        // Only words in this set's recorded range are ANDed; words outside it are already zero,
        // because every add updates the range. The result ORs the surviving words together, so it
        // serves only as a non-empty flag.
        for (int i = this.minIndexUsed;
                i <= this.maxIndexUsed;
                i++)
        {
            long value = aBitVectorLockset.lockVector[i] &
                    this.lockVector[i];
            result |= value;
            this.lockVector[i] = value;
        }

        return result;
    }

    public long intersect(List<Object> aListOfLocks)
    {
        // An empty list zeroes every word and returns 0, leaving minIndexUsed and maxIndexUsed
        // unchanged.
        if (aListOfLocks.size() == 0)
        {
            for (int i = 0;
                    i < this.lockVector.length;
                    i++)
            {
                this.lockVector[i] = 0;
            }

            return 0;
        }
        else if (this.minIndexUsed == 0 &&
                this.maxIndexUsed == 0 &&
                this.lockVector[0] == 0)
        {
            // Reached when every added lock fell in word 0 and that word is now zero, so no lock
            // can survive.
            return 0;
        }

        // Moves the current bits into TEMP_VECTOR and zeroes this vector, so only locks found in
        // the list get set back.
        for (int i = 0;
                i < TEMP_VECTOR.length;
                i++)
        {
            TEMP_VECTOR[i] = this.lockVector[i];
            this.lockVector[i] = 0;
        }

        long result = 0;

        for (Object lock : aListOfLocks)
        {
            // A lock not yet in the domain gets registered with a new ID, and since its bit is not
            // in TEMP_VECTOR it is skipped. A null lock gets ID -1, hence index -1, and the array
            // access throws ArrayIndexOutOfBoundsException.
            int lockID = this.integerDomain.addObject(lock);
            int index = lockID >> WORD_BIT_SHIFT_FACTOR;
            long value = (1L) << (lockID % WORD_BIT_SIZE);

            if ((value & TEMP_VECTOR[index]) == value)
            {
                this.lockVector[index] |= value;
                result |= value;
            }
        }
        return result;
    }

    /**
     * An ID of 1024 or more gives a word index past 15, and the array access throws.
     */
    public void addLock(Object aLock)
    {
        int lockID = this.integerDomain.addObject(aLock);
        int index = lockID >> WORD_BIT_SHIFT_FACTOR;
        this.lockVector[index] |= (1L) << (lockID % WORD_BIT_SIZE);
        if (this.maxIndexUsed < index)
        {
            this.maxIndexUsed = index;
        }
        if (this.minIndexUsed > index)
        {
            this.minIndexUsed = index;    
        }
    }

    public void addLocks(List<Object> locks)
    {
        for (Object lock : locks)
        {
            int lockID = this.integerDomain.addObject(lock);
            int index = lockID >> WORD_BIT_SHIFT_FACTOR;
            this.lockVector[index] |= (1L) << (lockID % WORD_BIT_SIZE);
            if (this.maxIndexUsed < index)
            {
                this.maxIndexUsed = index;
            }
            if (this.minIndexUsed > index)
            {
                this.minIndexUsed = index;    
            }
        }
    }

    public int locksInVector()
    {
        int bitsInVector = 0;

        for (int i = 0;
                i < this.lockVector.length;
                i++)
        {
            long bitBucket = this.lockVector[i]; // Copy stores.
            int bitsInBucket = 0;

            // Each pass clears the lowest set bit, so the loop runs once per set bit; for example,
            // 0b1011 takes three passes.
            while (bitBucket != 0)
            {
                bitBucket &= (bitBucket - 1);
                bitsInBucket++;
            }

            bitsInVector += bitsInBucket;
        }

        return bitsInVector;
    }

    public static class BitVectorLocksetTest
    {
        static int TEST_SIZE = 64;
        List<Object> integers;
        IntegerDomain domain;
        BitVectorLockset lockset;

        @Before
        public void setUp()
        {
            this.domain = new IntegerDomain();
            // A fresh domain per test means the 64 Integers get IDs 0 to 63 and fill all of word
            // 0.
            this.lockset = new BitVectorLockset(domain);
            this.integers = new ArrayList<Object>(TEST_SIZE);

            for (int i = 0;
                    i < TEST_SIZE;
                    i++)
            {
                Integer integer = new Integer(i);
                this.integers.add(integer);
                this.lockset.addLock(integer);
            }
        }

        @Test
        public void testLockCount()
        {
            Assert.assertSame(TEST_SIZE,
                    this.lockset.locksInVector());

            // 31 more distinct Integers take IDs 64 to 94 in word 1, giving 95 bits. assertSame on
            // these boxed ints holds because values up to 127 come from the Integer cache.
            for (int i = TEST_SIZE;
                    i < TEST_SIZE + 31;
                    i++)
            {
                Integer integer = new Integer(i);
                this.integers.add(integer);
                this.lockset.addLock(integer);
            }

            Assert.assertSame(TEST_SIZE + 31,
                    this.lockset.locksInVector());

            this.lockset = new BitVectorLockset(this.domain);

            Assert.assertSame(0,
                    this.lockset.locksInVector());
        }

        @Test
        public void testIntersectionIdentity()
        {
            long[] lockVector = this.lockset.lockVector.clone();
            long result = this.lockset.intersect(this.integers);
            Assert.assertTrue(result != 0);
            Assert.assertArrayEquals(lockVector, this.lockset.lockVector);

            // Built from the same Integer instances, so the domain returns the same IDs and the
            // AND keeps every bit.
            BitVectorLockset anotherLockset = new BitVectorLockset(this.integers, domain);
            result = this.lockset.intersect(anotherLockset);
            Assert.assertTrue(result != 0);
            Assert.assertArrayEquals(lockVector, this.lockset.lockVector);
        }
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        StringBuffer vc = new StringBuffer();
        sb.append("[");
        // Prints one character per bit, word 0's lowest bit first, 1024 characters in all; an
        // empty set prints [].
        if (this.locksInVector() > 0)
        {
            for (int i = 0;
                    i < this.lockVector.length;
                    i++)
            {
                for (int bit = 0;
                        bit < WORD_BIT_SIZE;
                        bit++)
                {
                    if (((1L << bit) & this.lockVector[i]) == 0)
                    {
                        vc.append("_");
                    }
                    else
                    {
                        vc.append("L");
                    }
                }
            }
            sb.append(vc);
        }
        sb.append("]");
        return sb.toString();
    }
}
