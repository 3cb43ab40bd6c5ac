package com.valtano.transform.runtime;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of help ids for status items.
 * 
 */
public class StatusItemHelp {

	private static final Logger _log = LoggerFactory.getLogger(StatusItemHelp.class);

	public static String HELP_ENCODINGS = "tdm_character_encoding"; //$NON-NLS-1$

	/**
	 * Map of status item number to help id
	 */
	protected static Map<Integer, String> _statusItemToHelp = new HashMap<Integer, String>();

	static {
		// Registered at class load, so the encoding help is present before any lookup.
		addHelp(24, HELP_ENCODINGS);
	}

	/**
	 * Looks up help using a status item number.
	 */
	public static String lookupHelp(int itemNumber) {
		// Returns null for an item number with no registered help.
		Integer i = new Integer(itemNumber);
		return _statusItemToHelp.get(i);
	}

	/**
	 * Registers a help id for a status item number.
	 */
	public static void addHelp(int itemNumber, String helpString) {

		Integer i = new Integer(itemNumber);

		// Registering a number again replaces its earlier help id.
		_statusItemToHelp.put(i, helpString);
	}

}
