// Stand-in for the maker's IO library (org.talend.transform.io.edi), which can't be had; written from this project's callers.
package org.talend.transform.io.edi.x12;

import org.talend.transform.io.edi.EdiConfiguration;

/**
 * X12 settings. The writer makes the SE, GE and IEA segments that a document lacks, with their
 * counts and control numbers, unless they are excluded here.
 */
public class X12Configuration extends EdiConfiguration<X12Configuration> {

    public boolean _trackSections;

    public boolean _excludeInterchangeEnd;

    public boolean _excludeGroupEnd;

    public boolean _excludeMessageEnd;

    /** X12 dates are CCYYMMDD and times HHMM[SS[d..]] unless their element says otherwise. */
    @Override
    protected int getDefaultDateFormat(int dateType) {
        return dateType == 32 ? 402 : 301;
    }

    public X12Configuration setTrackSections(boolean trackSections) {
        _trackSections = trackSections;
        return this;
    }

    public X12Configuration setExcludeGeneratedInterchangeEndSegment(boolean exclude) {
        _excludeInterchangeEnd = exclude;
        return this;
    }

    public X12Configuration setExcludeGeneratedFunctionalGroupEndSegment(boolean exclude) {
        _excludeGroupEnd = exclude;
        return this;
    }

    public X12Configuration setExcludeGeneratedMessageEndSegment(boolean exclude) {
        _excludeMessageEnd = exclude;
        return this;
    }
}
