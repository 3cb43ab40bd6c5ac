/*
 * A growable array indexed by short that grows on demand in steps of 10, so reading or writing any
 * index extends it; size() reports the capacity, not a count of stored elements.
 */
package com.valtano.transform.runtime.xqpull;

public class GVector<T>
        implements Cloneable {

    static final int increment = 10;

    T vector[];

    public GVector() {
        vector = (T[]) new Object[increment];
        for (short i = 0; i < vector.length; i++) {
            vector[i] = null;
        }
    }

    public int size() {
        return vector.length;
    }

    /**
     * An out-of-range read grows the array to the next multiple of 10 above n and returns null.
     * Example: get(23) grows a 10-slot vector to (23 / 10 + 1) * 10 = 30 slots.
     */
    public T get(short n) {
        if (n >= vector.length) {
            Object v[] = new Object[(short) Math.floor(n / increment + 1) *
                                    increment];
            for (short i = 0; i < vector.length; i++) {
                v[i] = vector[i];
            }
            for (short i = (short) vector.length; i < v.length; i++) {
                v[i] = null;
            }
            vector = (T[]) v;
        }
        return vector[n];
    }

    public void set(short n, T value) {
        get(n); // vector increases if needed
        vector[n] = value;
    }

    /**
     * The clone gets its own array, so a set on one does not affect the other, but the elements
     * themselves are shared.
     */
    public Object clone() {
        try {
            GVector v = (GVector) super.clone();
            v.vector = new Object[vector.length];
            for (short i = 0; i < v.vector.length; i++) {
                v.vector[i] = vector[i];
            }
            return v;
        } catch (CloneNotSupportedException e) {
            // this shouldn't happen, since we are Cloneable
            throw new Error(e);
        }
    }
}
