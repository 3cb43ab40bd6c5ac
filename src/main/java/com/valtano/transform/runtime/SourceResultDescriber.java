/*
 * Maps a javax.xml.transform source or result class to a localized text that names the
 * representations it can carry.
 */
package com.valtano.transform.runtime;

import com.valtano.transform.NodeTypeNumbers;

import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.osgi.util.NLS;
import org.talend.transform.runtime.api.JavaObjectResult;
import org.talend.transform.runtime.api.JavaObjectSource;

public class SourceResultDescriber {

	/**
	 * Describes the kinds of data a source or result class can carry
	 */
	public static String getDescription(Class sourceClass) {
		// The checks run in order and isAssignableFrom also matches subclasses, so a class fitting
		// more than one kind gets the text of the first check it passes.
		if (StreamSource.class.isAssignableFrom(sourceClass) || StreamResult.class.isAssignableFrom(sourceClass))
			return NLS.bind(Messages.SourceDescriber_0, NodeTypeNumbers.REP_NAME_FLAT, NodeTypeNumbers.REP_NAME_XML);

		if (SAXSource.class.isAssignableFrom(sourceClass) || SAXResult.class.isAssignableFrom(sourceClass))
			return NLS.bind(Messages.SourceDescriber_1, NodeTypeNumbers.REP_NAME_XML);

		if (JavaObjectSource.class.isAssignableFrom(sourceClass) || JavaObjectResult.class.isAssignableFrom(sourceClass))
			return NLS.bind(Messages.SourceDescriber_2, NodeTypeNumbers.REP_NAME_JAVA, NodeTypeNumbers.REP_NAME_MAP);

		// Any other class, including other Source or Result types, gets the fallback message.
		return Messages.SourceDescriber_3;
	}

}
