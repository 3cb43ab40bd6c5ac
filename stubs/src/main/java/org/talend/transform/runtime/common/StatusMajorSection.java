// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.common;

import java.util.List;

/**
 * A section holding sections (an EDI interchange or functional group), with its envelope data
 * and counts of rejected sections.
 */
public interface StatusMajorSection extends StatusSection {

    List<StatusSection> getSections();

    List<String> getAdditionalIdentifiers();

    String getSender();

    String getSenderQualifier();

    String getReceiver();

    String getReceiverQualifier();

    String getControlNumber();

    int getChildSectionCount();

    int getRejectStructureValidationCount();

    int getRejectOtherValidationCount();

    int getRejectValidationGroupFilterCount();

    SeverityLevel getOverallSeverityLevel();
}
