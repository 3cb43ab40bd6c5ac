/*
 * Buffers every tuple of its own stream with one sort key per order-by stream, taken from CHARS
 * events on those streams, until a ROLLBACK on its own stream ends collection. It then sorts the
 * buffered tuples in place by key and returns a COMMIT. Later calls replay each tuple's events
 * followed by an END_OF_TUPLE, then return ROLLBACK on every call after the last tuple. During
 * collection, events of unrelated streams pass through, and order-by events other than CHARS are
 * consumed.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

import java.util.Vector;

final class Sort extends Iterator {
    static final boolean trace = false;

    static final int initial_buffer_size = 100;

    final short[] _orderby_streams;

    /**
     * Bit i set sorts key i ascending; bit i clear sorts it descending.
     */
    final int _mode;

    Vector<Event>[] tuples;

    /**
     * keys[i] belongs to tuples[i]; slot size is the tuple still being collected.
     */
    String[][] keys;

    int size;

    int position;

    /**
     * position is the tuple being replayed, and event_no the index of its next event.
     */
    int event_no;

    boolean sorting;

    public Sort(short stream, short[] orderby_streams, int mode, Iterator input) {
        super(stream, input);
        _orderby_streams = orderby_streams;
        _mode = mode;
    }

    private int compare(String[] x, String[] y) {
        // Keys are compared left to right, with m shifted so its low bit matches key i; for
        // example _mode 2 sorts key 0 descending and key 1 ascending.
        int m = _mode;
        for (int i = 0; i < x.length; i++, m >>= 1) {
            if (!x[i].equals(y[i]))
                return (m % 2 == 1) ? x[i].compareTo(y[i]) : y[i].compareTo(x[i]);
        }
        return 0;
    }

    private int partition(int low, int high) {
        // Hoare partition around the first key: afterwards no entry in low..j sorts after the
        // pivot and no entry in j+1..high sorts before it. Keys and tuples are swapped together so
        // they stay paired.
        String[] pivot = keys[low];
        int i = low - 1;
        int j = high + 1;
        while (i < j) {
            do
                i++;
            while (compare(keys[i], pivot) < 0);
            do
                j --;
            while (compare(keys[j], pivot) > 0);
            if (i < j) {
                {
                    String[] s = keys[i];
                    keys[i] = keys[j];
                    keys[j] = s;
                }
                {
                    Vector<Event> k = tuples[i];
                    tuples[i] = tuples[j];
                    tuples[j] = k;
                }
            }
        }
        return j;
    }

    private void quicksort(int low, int high) {
        while (low < high) {
            int p = partition(low, high);
            // Recursing on the smaller side and looping on the larger keeps the recursion depth
            // logarithmic in size.
            if (p - low < high - p) {
                quicksort(low, p);
                low = p + 1;
            } else {
                quicksort(p + 1, high);
                high = p;
            }
        }
    }

    /**
     * Returns the index of stream in _orderby_streams, or -1 if it is not an order-by stream.
     */
    short get_orderby_stream(short stream) {
        for (short i = 0; i < _orderby_streams.length; i++)
            if (_orderby_streams[i] == stream)
                return i;
        return (short) -1;
    }

    public void open() {
        tuples = new Vector[initial_buffer_size];
        keys = new String[initial_buffer_size][];
        for (int i = 0; i < tuples.length; i++) {
            tuples[i] = new Vector<>();
            keys[i] = new String[_orderby_streams.length];
        }
        size = 0;
        sorting = true;
        _input.open();
    }

    private void trace() {
        System.out.println("\n------------------------------------------------");
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < tuples[i].size(); j++)
                System.out.println(tuples[i].get(j));
            for (int j = 0; j < keys[i].length; j++)
                System.out.print("    " + keys[i][j]);
            System.out.println("\n---------------------");
        }
    }

    public Event next() {
        _context.next_calls ++;
        if (sorting) {
            collect: while (true) {
                Event t = _input.next();
                short s = get_orderby_stream(t._stream);
                if (t._stream != _stream && s < 0)
                    return t;
                if (t._stream == _stream && t._event == Event.COMMIT)
                    continue;
                // ROLLBACK on its own stream is taken as the end of input: sort, add the buffered
                // event counts to memory_used, and switch to replay.
                if (t._stream == _stream && t._event == Event.ROLLBACK) {
                    sorting = false;
                    if (size > 0)
                        quicksort(0, size - 1);
                    for (int i = 0; i < tuples.length; i++)
                        if (tuples[i] != null)
                            _context.memory_used += tuples[i].size();
                    position = 0;
                    event_no = 0;
                    return new Event(Event.COMMIT, _stream);
                }
                // When every slot is used, both arrays are doubled before anything is written to
                // slot size, and the new slots are filled.
                if (size == tuples.length) {
                    Vector[] v = new Vector[2 * size];
                    for (int i = 0; i < size; i++)
                        v[i] = tuples[i];
                    tuples = v;
                    {
                        String[][] w = new String[2 * size][];
                        for (int i = 0; i < size; i++)
                            w[i] = keys[i];
                        keys = w;
                    }
                    for (int i = size; i < tuples.length; i++) {
                        tuples[i] = new Vector<>();
                        keys[i] = new String[_orderby_streams.length];
                    }
                }
                if (t._stream == _stream) {
                    if (t._event == Event.END_OF_TUPLE) {
                        // A tuple missing any order-by key is dropped
                        for (int i = 0; i < _orderby_streams.length; i++)
                            if (keys[size][i] == null) {
                                tuples[size].clear();
                                keys[size] = new String[_orderby_streams.length];
                                continue collect;
                            }
                        size++;
                    }
                    else
                        tuples[size].add(t);
                }
                else if (t._event == Event.CHARS) {
                    String c = t.getCharsAsString();
                    // When an order-by stream gives several texts for one tuple, an ascending key
                    // keeps the smallest and a descending key the largest, so the tuple sorts by
                    // its extreme value.
                    if (keys[size][s] == null || ((_mode >> s) % 2 == 1 && keys[size][s].compareTo(c) > 0) || ((_mode >> s) % 2 == 0 && keys[size][s].compareTo(c) < 0))
                        keys[size][s] = c;
                }
            }
        }
        else {
            // After collection no input is read again.
            if (size <= 0)
                return new Event(Event.ROLLBACK, _stream);
            if (position < size && event_no < tuples[position].size())
                return tuples[position].get(event_no++);
            if (position < size) {
                event_no = 0;
                position++;
                return new Event(Event.END_OF_TUPLE, _stream);
            }
            return new Event(Event.ROLLBACK, _stream);
        }
    }

    public String toString() {
        String s = new String("[");
        for (int i = 0; i < _orderby_streams.length; i++)
            s += " " + _orderby_streams[i];
        return "Sort(" + _stream + "," + s + " ]," + _mode + ")";
    }
}
