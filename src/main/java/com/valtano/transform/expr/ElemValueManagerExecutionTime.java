/*
 * Records element values and offsets during execution in two hash maps keyed by element path; each
 * put overwrites any earlier entry for the same path, and the get methods read them back.
 */
package com.valtano.transform.expr;

import com.valtano.util.Util;

import java.util.HashMap;
import java.util.Map;

public class ElemValueManagerExecutionTime
{
    protected Map<String, Object> _values = new HashMap<String, Object>();

    protected Map<String, Long> _offsets = new HashMap<String, Long>();

    protected ElemValueManager _elemValueManager;

    public ElemValueManagerExecutionTime(ElemValueManager elemValueManager)
    {
    }

    public void putElemValue(String elemPath, Object value)
    {
        _values.put(elemPath, value);
    }

    public void putElemOffset(String elemPath, long offset)
    {
        _offsets.put(elemPath, offset);
    }

    /**
     * Return the recorded value of the element; only data type 2 is
     * supported.
     */
    public Object getElemValue(int type, String elemPath)
    {
        Object ret;
        // Values are stored untyped, so the type only decides whether a lookup is allowed. Any
        // type other than 2 reaches the default branch and yields null.
        switch (type)
        {
            case 2 :
                ret = _values.get(elemPath);
                break;

            default :
                Util.impossible("Data type not implemented: " + type);
                ret = null;
        }

        return ret;
    }

    public long getElemOffset(String elemPath)
    {
        // The containsKey check keeps a missing path from unboxing a null Long. Callers get -1
        // instead, which marks "no offset recorded".
        if (_offsets.containsKey(elemPath))
        {
            return _offsets.get(elemPath);
        }

        return -1;
    }
}
