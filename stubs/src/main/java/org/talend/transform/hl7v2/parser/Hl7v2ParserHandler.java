// Stand-in for the maker's HL7 v2 parser (org.talend.transform.hl7v2.parser), which can't be had; written from this project's callers.
package org.talend.transform.hl7v2.parser;

/**
 * Events of {@link Hl7v2Parser}. Every field position gives startField/endField, also an empty
 * one; a repetition starts a field that repeats the last. Components (subcomponents) are started
 * only where the value has a component (subcomponent) separator, otherwise the characters are
 * the field's (component's). Positions are character offsets in the input.
 */
public interface Hl7v2ParserHandler {

    void startSegment(String segmentName, long pos);

    void startField(long pos, boolean repeatsLast);

    void startComponent(long pos);

    void startSubComponent(long pos);

    /** A value with its escape sequences resolved; parsedLength is its length in the input. */
    void characters(char[] ch, int start, int length, int parsedLength);

    void endSubComponent();

    void endComponent();

    void endField();

    void endSegment();
}
