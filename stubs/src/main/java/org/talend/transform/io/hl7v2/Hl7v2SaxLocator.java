// Stand-in for the maker's IO library (org.talend.transform.io.hl7v2), which can't be had; written from this project's callers.
package org.talend.transform.io.hl7v2;

import org.xml.sax.Locator;

/** A locator that the HL7 v2 reader moves to each segment it emits. */
public interface Hl7v2SaxLocator extends Locator {

    void setLineNumber(int lineNumber);

    void setColumnNumber(int columnNumber);
}
