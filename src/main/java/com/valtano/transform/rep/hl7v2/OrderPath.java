/*
 * Position in the loop tree as a list of (sequence, occurs) coordinates from the root down,
 * compared element by element so that start and end paths of segments and loops can be ordered.
 */
package com.valtano.transform.rep.hl7v2;

import java.util.ArrayList;

public class OrderPath extends ArrayList<OrderPath.OrderCoord> implements Comparable<OrderPath>
{
    class OrderCoord implements Comparable<OrderCoord>
    {
        private final int _sequence;
        private final int _occurs;

        public OrderCoord(int sequence, int occurs)
        {
            _sequence = sequence;
            _occurs = occurs;

        }

        /**
         * Orders by sequence first, then by occurrence count.
         */
        @Override
        public int compareTo(OrderCoord o)
        {
            if (_sequence < o.getSequence())
                return -1;
            if (_sequence > o.getSequence())
                return 1;
            if (_occurs < o.getOccurs())
                return -1;
            if (_occurs > o.getOccurs())
                return 1;

            return 0;
        }

        public int getSequence()
        {
            return _sequence;
        }

        public int getOccurs()
        {
            return _occurs;
        }
    }

    @Override
    public int compareTo(OrderPath o)
    {        
        int i;
        // Lexicographic: the first differing coordinate decides; if one path is a prefix of the
        // other the shorter sorts first, e.g. /1/2 < /1/2/0.
        for (i = 0; i < size() && i < o.size(); i++)
        {
            int d = get(i).compareTo(o.get(i));
            if (d != 0)
            {
                return d;
            }
        }

        if (i < size())
            return 1;
        if (i < o.size())
            return -1;
        
        return 0;
    }

    public void add(int sequence, int occurs)
    {
        add(new OrderCoord(sequence, occurs));
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        for (OrderCoord p: this)
        {
            sb.append("/");         
            sb.append(p._sequence);

            // Occurrence count is shown only when positive, so /1/2[3] means sequence 2 with
            // occurs 3.
            if (p._occurs > 0)
            {
                sb.append("[");
                sb.append(p._occurs);
                sb.append("]");
            }
        }

        return sb.toString();
    }
}
