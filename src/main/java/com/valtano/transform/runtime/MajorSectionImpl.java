/*
 * Wraps a StatusMajorSection in a mutable runtime section that holds sender and receiver
 * identification with their qualifiers, a control number, additional identifiers, reject counts
 * and a numeric overall severity. The constructor copies each value from the source and converts
 * its child sections into a tree: children that are themselves StatusMajorSection become nested
 * MajorSectionImpl objects, and all others become plain SectionImpl. doExport writes the
 * superclass's data first and then this class's fields under the key constants below, turning
 * every count into a string. toString and appendSectionSubclass render the same tree as text,
 * passing depth plus one to each child.
 */
package com.valtano.transform.runtime;

import com.valtano.base.ImportExportContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.osgi.util.NLS;
import org.talend.transform.runtime.api.Section;
import org.talend.transform.runtime.common.StatusMajorSection;

public class MajorSectionImpl extends SectionImpl implements
        MajorSectionInternal
{
    /**
     * May be null, either because the source returned null or because the setter was given null;
     * addAdditionalIdentifier creates the list on demand, and doExport leaves the key out when the
     * list is null or empty.
     */
    protected List<String>                _additionalIdentifiers;
    protected String                      _senderQualifier;
    protected String                      _sender;
    protected String                      _receiverQualifier;
    protected String                      _receiver;
    protected String                      _controlNumber;
    /**
     * These four counts have no setters in this class, so they keep the values the constructor
     * read from the source section.
     */
    protected int                         _childSectionCount;
    protected int                         _rejectStructureValidationCount;
    protected int                         _rejectOtherValidationCount;
    protected int                         _rejectValidationGroupFilterCount;
    /**
     * Holds the number of the source's severity level, not the level object, so setOverallSeverity
     * and export work with plain ints.
     */
    protected int                         _overallSeverity;
    /**
     * Non-null after construction, but setSections can replace it with null; addSection and
     * appendSectionSubclass both handle that case.
     */
    protected List<Section>               _sections;
    protected int                         _segmentCount;

    // Names used as keys when exporting
    public static final String            ADDITIONAL_IDENTIFIERS            = "additionalIdentifiers";
    public static final String            SENDER_QUALIFIER                  = "senderQualifier";
    public static final String            SENDER                            = "sender";
    public static final String            RECEIVER_QUALIFIER                = "receiverQualifier";
    public static final String            RECEIVER                          = "receiver";
    public static final String            CONTROL_NUMBER                    = "controlNumber";
    public static final String            CHILD_SECTION_COUNT               = "childSectionCount";
    public static final String            REJECT_STRUCTURE_VALIDATION_COUNT = "rejectStructureValidationCount";
    public static final String            REJECT_OTHER_VALIDATION_COUNT     = "rejectOtherValidationCount";
    public static final String            REJECT_VALIDATION_GROUP_FILTER_COUNT = "rejectValidationGroupFilterCount";
    public static final String            OVERALL_SEVERITY                  = "overallSeverity";
    public static final String            SECTIONS                          = "sections";

    /**
     * The superclass constructor handles the shared section data first; this constructor then
     * reads each scalar field from the source and builds the child sections recursively.
     */
    public MajorSectionImpl(StatusMajorSection x12MajorSection) {
        super(x12MajorSection);

        _additionalIdentifiers = x12MajorSection.getAdditionalIdentifiers();
        _senderQualifier = x12MajorSection.getSenderQualifier();
        _sender = x12MajorSection.getSender();
        _receiverQualifier = x12MajorSection.getReceiverQualifier();
        _receiver = x12MajorSection.getReceiver();
        _controlNumber = x12MajorSection.getControlNumber();
        _childSectionCount = x12MajorSection.getChildSectionCount();
        _rejectStructureValidationCount = x12MajorSection.getRejectStructureValidationCount();
        _rejectOtherValidationCount = x12MajorSection.getRejectOtherValidationCount();
        _rejectValidationGroupFilterCount = x12MajorSection.getRejectValidationGroupFilterCount();
        // Requires the source to report a non-null severity level. For example, a level whose
        // getNumValue returns 2 is stored as 2 and later exported as the string "2".
        _overallSeverity = x12MajorSection.getOverallSeverityLevel()
                .getNumValue();
        // The list is created before the null check, so a source without sections still yields an
        // empty list rather than null.
        _sections = new ArrayList<Section>();
        if (x12MajorSection.getSections() == null)
            return;

        // A child that is itself a StatusMajorSection becomes a nested MajorSectionImpl, which
        // converts its own children the same way; any other child becomes a plain SectionImpl. The
        // children keep their source order.
        x12MajorSection.getSections().forEach(s -> {
            Section section;
            if (s instanceof StatusMajorSection) {
                section = new MajorSectionImpl((StatusMajorSection) s);
            } else {
                section = new SectionImpl(s);
            }
            _sections.add(section);
        });
    }
    
    public List<String> getAdditionalIdentifiers() {
        return _additionalIdentifiers;
    }

    public void setAdditionalIdentifiers(List<String> additionalIdentifiers) {
        this._additionalIdentifiers = additionalIdentifiers;
    }

    public String getSenderQualifier() {
        return _senderQualifier;
    }

    public void setSenderQualifier(String senderQualifier) {
        this._senderQualifier = senderQualifier;
    }

    public String getSender() {
        return _sender;
    }

    public void setSender(String sender) {
        this._sender = sender;
    }

    public String getReceiverQualifier() {
        return _receiverQualifier;
    }

    public void setReceiverQualifier(String receiverQualifier) {
        this._receiverQualifier = receiverQualifier;
    }

    public String getReceiver() {
        return _receiver;
    }

    public void setReceiver(String receiver) {
        this._receiver = receiver;
    }

    public String getControlNumber() {
        return _controlNumber;
    }

    public void setControlNumber(String controlNumber) {
        this._controlNumber = controlNumber;
    }

    public int getChildSectionCount() {
        return _childSectionCount;
    }

    public int getRejectStructureValidationCount() {
        return _rejectStructureValidationCount;
    }

    public int getRejectOtherValidationCount() {
        return _rejectOtherValidationCount;
    }

    public int getRejectValidationGroupFilterCount() {
        return _rejectValidationGroupFilterCount;
    }

    public int getOverallSeverity() {
        return _overallSeverity;
    }

    public void setOverallSeverity(int overallSeverity) {
        _overallSeverity = overallSeverity;
    }

    public List<Section> getSections() {
        return _sections;
    }

    public void setSections(List<Section> sections) {
        this._sections = sections;
    }

    /**
     * Creates the list on first use, so adding works even when the field was null from the source
     * or a setter; duplicates are kept.
     */
    public void addAdditionalIdentifier(String id) {
        if (_additionalIdentifiers == null) {
            _additionalIdentifiers = new ArrayList<String>();
        }
        _additionalIdentifiers.add(id);
    }

    /**
     * Accepts the internal section type but stores it as a Section. appendSectionSubclass later
     * casts each child to SectionImpl, so a child of another type would fail when the tree is
     * printed.
     */
    public void addSection(SectionInternal section) {
        if (_sections == null) {
            _sections = new ArrayList<Section>();
        }
        _sections.add(section);
    }

    public void executionTerminated() {
        // No implementation needed
    }

    /**
     * Superclass data is written first, then this class's keys in a fixed order. The
     * other-validation count is written before the structure count, so the order differs from the
     * field order. Any of the strings may be null here, and handling that is left to the context.
     */
    public void doExport(ImportExportContext context) throws IOException {
        super.doExport(context);
        if (_additionalIdentifiers != null && _additionalIdentifiers.size() > 0)
            context.exportListOfStrings(_additionalIdentifiers,
                    ADDITIONAL_IDENTIFIERS);
        context.exportString(_senderQualifier, SENDER_QUALIFIER);
        context.exportString(_sender, SENDER);
        context.exportString(_receiverQualifier, RECEIVER_QUALIFIER);
        context.exportString(_receiver, RECEIVER);
        context.exportString(_controlNumber, CONTROL_NUMBER);
        context.exportString(Integer.toString(_childSectionCount),
                CHILD_SECTION_COUNT);
        context.exportString(Integer.toString(_rejectOtherValidationCount),
                REJECT_OTHER_VALIDATION_COUNT);
        context.exportString(
                Integer.toString(_rejectStructureValidationCount),
                REJECT_STRUCTURE_VALIDATION_COUNT);
        context.exportString(
                Integer.toString(_rejectValidationGroupFilterCount),
                REJECT_VALIDATION_GROUP_FILTER_COUNT);
        context.exportString(Integer.toString(_overallSeverity),
                OVERALL_SEVERITY);
        context.exportList(_sections, SECTIONS);
    }

    /**
     * Renders the whole tree starting at depth 0, through the appendSection routine that calls
     * back into appendSectionSubclass.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        appendSection(sb, 0);
        return sb.toString();
    }

    /**
     * Appends the control number, sender and receiver, each only when it is non-null. A qualifier
     * follows its party in parentheses with no space, and it is printed even when the party itself
     * is null.
     */
    protected void appendSectionSubclass(StringBuffer sb, int depth) {
        if (_controlNumber != null) {
            sb.append(" " + NLS.bind(Messages.SectionImpl_0, _controlNumber));
        }

        if (_sender != null) {
            sb.append(" " + NLS.bind(Messages.SectionImpl_1, _sender));
        }
        if (_senderQualifier != null) {
            sb.append("(" + _senderQualifier + ")");
        }

        if (_receiver != null) {
            sb.append(" " + NLS.bind(Messages.SectionImpl_2, _receiver));
        }
        if (_receiverQualifier != null) {
            sb.append("(" + _receiverQualifier + ")");
        }

        sb.append("\n");

        // For example, with 3 child sections, 1 structure reject and no others, this gives
        // "Sections: 3 rej struct: 1 rej other: 0 rej filter: 0", followed by a blank line before
        // the children.
        sb.append("Sections: " + _childSectionCount + " rej struct: "
                + _rejectStructureValidationCount + " rej other: "
                + _rejectOtherValidationCount + " rej filter: "
                + _rejectValidationGroupFilterCount);

        sb.append("\n\n");

        if (_sections != null) {
            for (int len = _sections.size(), i = 0; i < len; i++) {
                // The cast relies on every child being a SectionImpl. The constructor only creates
                // such children, but setSections and addSection do not enforce it.
                SectionImpl section = (SectionImpl) _sections.get(i);
                section.appendSection(sb, depth + 1);
            }
        }
    }
}
