package com.valtano.base;

/**
 * An event of a recorded SAX stream or of the pull engine's streams. SAX events (numbers 2 to 10,
 * see SAXEventRecorder) carry their names in parameters 0 to 2 (namespace, local name, qualified
 * name; prefix and URI for prefix mappings) and their attributes in parameter 3. Pull engine
 * events carry the number of their stream and the level of nesting they belong to.
 */
public class Event implements Cloneable
{
    public static final byte START_ELEMENT = 6;
    public static final byte END_ELEMENT   = 7;
    public static final byte CHARS         = 8;

    /** Start of a stream */
    public static final byte COMMIT        = 20;

    /** End of a stream */
    public static final byte ROLLBACK      = 21;

    public static final byte SUSPEND       = 22;
    public static final byte RELEASE       = 23;
    public static final byte DISCARD       = 24;
    public static final byte END_OF_TUPLE  = 25;

    /** Events made and cloned since the statistics were reset */
    public static int _created;
    public static int _clones;

    public int _event;
    public short _stream;
    public short _level;
    public boolean _attribute;

    /** The sequence number of the event's creation */
    public int _timestamp;

    protected Object[] _parms;
    protected String _chars;

    public Event(byte event, short stream)
    {
        this(event, stream, (short)0);
    }

    public Event(byte event, short stream, short level)
    {
        _event = event;
        _stream = stream;
        _level = level;
        _timestamp = _created++;
    }

    public Event(byte event, short stream, short level, String p0, String p1, String p2)
    {
        this(event, stream, level, p0, p1, p2, null);
    }

    public Event(byte event, short stream, short level, String p0, String p1, String p2, Object p3)
    {
        this(event, stream, level);
        _parms = new Object[] { p0, p1, p2, p3 };
    }

    public static void resetStatistics()
    {
        _created = 0;
        _clones = 0;
    }

    @Override
    public Object clone()
    {
        try
        {
            _clones++;
            return super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    public Object getParm(int index)
    {
        return _parms == null ? null : _parms[index];
    }

    public void setNames(String namespace, String localName, String qName)
    {
        if (_parms == null)
            _parms = new Object[4];
        _parms[0] = namespace;
        _parms[1] = localName;
        _parms[2] = qName;
    }

    public String getLocalName()
    {
        return (String)getParm(1);
    }

    public String getCharsAsString()
    {
        return _chars;
    }

    public void setChars(String chars)
    {
        _chars = chars;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("Event(").append(_event).append(',').append(_stream)
            .append(',').append(_level);
        if (_chars != null)
            sb.append(",\"").append(_chars).append('"');
        else if (_parms != null)
            sb.append(",[").append(_parms[0]).append(',').append(_parms[1]).append(',').append(_parms[2]).append(']');
        return sb.append(_attribute ? ",attr)" : ")").toString(); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
