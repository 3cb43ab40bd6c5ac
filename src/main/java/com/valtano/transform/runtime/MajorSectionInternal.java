/*
 * Extends the public MajorSection and internal SectionInternal views with a setter for additional
 * identifiers and read access to the counts and the numeric severity.
 */
package com.valtano.transform.runtime;

import java.util.List;

import org.talend.transform.runtime.api.MajorSection;

public interface MajorSectionInternal extends MajorSection, SectionInternal
{

    public void setAdditionalIdentifiers(List<String> additionalIdentifiers);

    public int getChildSectionCount();

    public int getRejectStructureValidationCount();

    public int getRejectOtherValidationCount();

    public int getRejectValidationGroupFilterCount();

    public int getOverallSeverity();
}
