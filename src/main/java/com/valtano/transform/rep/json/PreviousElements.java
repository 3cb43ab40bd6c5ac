/*
 * Remembers, for each nesting depth, which element ended there last, so a writer can tell whether
 * a new start repeats that element. Recording an end at some depth first discards every entry
 * deeper than that depth.
 */
package com.valtano.transform.rep.json;

import com.valtano.base.LoggerSupport;
import com.valtano.utillog.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class PreviousElements<E>
{
	private static final Log _log = LoggerSupport.makeLogger();
	/**
	 * Element to depth, kept in insertion order, which decides the winner when several entries
	 * share a depth.
	 */
	private LinkedHashMap<E, Integer> _mapElemToDepth;
	
	public  PreviousElements() {
		_mapElemToDepth = new LinkedHashMap<E, Integer>();
	}
	
	/**
	 * Putting an element that is already a key updates its depth but keeps its original position
	 * in the map.
	 */
	public void setEndElemAt(E elemNode, Integer targetDepth) 
	{
		if (_log.isDebugEnabled())
		{
			_log.debug("@" + targetDepth + ": " + "END "+elemNode);
		}
		flushEndElemFrom(targetDepth);
		_mapElemToDepth.put(elemNode, targetDepth);
	}

	/**
	 * Removes entries deeper than targetDepth and returns the element at that depth, or null; e.g.
	 * {A=0, B=1, C=2} with target 1 removes C and returns B.
	 */
	public E flushEndElemFrom(int targetDepth)
	{
		E targetElem = null;
		// Flush all deeper levels
		Collection<E> elemsToRemove = new ArrayList<E>();
		for (Map.Entry<E, Integer> entry : _mapElemToDepth.entrySet())
		{
			E elem = entry.getKey();
			Integer elemDepth = entry.getValue();
			if (elemDepth > targetDepth)
			{
				elemsToRemove.add(elem);
				continue;
			}
			if (elemDepth.equals(targetDepth))
			{
				targetElem = elem;
			}
		}
		// Entries are gathered first and removed after the loop, because removing them during the
		// entrySet iteration would throw ConcurrentModificationException.
		_mapElemToDepth.keySet().removeAll(elemsToRemove);
		if (_log.isDebugEnabled())
		{
			_log.debug("From " + targetDepth + ": " + "FLUSH "+elemsToRemove);
			_log.debug("@" + targetDepth + ": " + "GET "+targetElem);
		}
		return targetElem;
		
		
	}
	
	@Override
	public String toString() {
		int size = _mapElemToDepth.size();
		return size + " " + _mapElemToDepth;
	}
	
}
