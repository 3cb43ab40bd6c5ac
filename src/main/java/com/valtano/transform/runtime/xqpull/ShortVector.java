/*
 * Growable array of shorts indexed by level, where a slot never written reads as the initial
 * value. Every accessor goes through get, which grows the array first, so set, incr, decr and
 * reset accept any non-negative index.
 */
package com.valtano.transform.runtime.xqpull;

public final class ShortVector implements Cloneable {
    static final int increment = 10;
    short[] vector = new short[increment];
    short _initial_value;

    public ShortVector(int initial_value) {
        for (short i = 0; i < vector.length; i++)
            vector[i] = (short) initial_value;
        _initial_value = (short) initial_value;
    }

    public int size() {
        return vector.length;
    }

    public short get(short index) {
        if (index >= vector.length) {
            // Grows to the next multiple of increment past index; for example index 25 gives 10 *
            // (25 / 10 + 1) = 30 slots, and the new slots get the initial value.
            short[] v = new short[increment * (short) Math.floor((index / increment + 1))];
            for (short i = 0; i < vector.length; i++)
                v[i] = vector[i];
            for (short i = (short) vector.length; i < v.length; i++)
                v[i] = _initial_value;
            vector = v;
        }
        return vector[index];
    }

    public void reset(short index) {
        get(index);
        vector[index] = _initial_value;
    }

    public void set(short index, short value) {
        get(index);
        vector[index] = value;
    }

    /**
     * Returns the value before incrementing, so a result of 0 means the slot was at zero.
     */
    public short incr(short index) {
        short value = get(index);
        set(index, (short) (value + 1));
        return value;
    }

    /**
     * Unlike incr, returns the value after decrementing.
     */
    public short decr(short index) {
        short value = (short) (get(index) - 1);
        set(index, value);
        return value;
    }

    public Object clone() {
        try {
            ShortVector v = (ShortVector) super.clone();
            // The copy gets its own array, so later changes to one do not show in the other.
            v.vector = new short[vector.length];
            for (short i = 0; i < v.vector.length; i++)
                v.vector[i] = vector[i];
            return v;
        }
        catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }
}
