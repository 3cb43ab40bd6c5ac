/*
 * Holds the test suite's localized strings: when the class loads, NLS.initializeMessages fills
 * each public static String field from the bundle entry whose key matches the field's name.
 */
package com.valtano.transform.testsuite;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.valtano.transform.testsuite.messages"; //$NON-NLS-1$
	
	public static String TestCaseNodeImpl_AcceptTestCaseValues;
	public static String TestCaseNodeImpl_Actual;
	public static String TestCaseNodeImpl_Expected;
	public static String TestCaseValueNodeImpl_noValue;

	static {
		// initialize resource bundles
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}

}
