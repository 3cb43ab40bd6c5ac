package com.valtano.transform.runtime.func;

/**
 * Holds the names of an element and whether it starts or ends
 */
public class IoReadDummyContainer
{
	/**
	 * Pass this as the start flag when the container marks an element start. False marks the
	 * element end.
	 */
	public static final boolean	START	= true;

	public String				_localName;
	public String				_qName;
	public String				_uri;

	public boolean _start;
	
	public IoReadDummyContainer(String uri, String localName, String qName, boolean start) {
		_localName = localName;
		_qName = qName;
		_uri = uri;
		_start = start;
	}

	public String toString()
	{
		return _uri + " " + _localName + " " + _qName + " start: " + _start;
	}
}
