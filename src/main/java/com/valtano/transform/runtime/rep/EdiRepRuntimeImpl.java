/*
 * Holds the EDI settings of one map representation and turns them into parser and writer
 * configurations for the runtime. The settings are delimiter strings, a standard selector
 * (_ediType) and segment-exclusion flags. setEdiType loads a preset of delimiters for the chosen
 * type. buildConfiguration turns the fields into an EdifactConfiguration or an X12Configuration,
 * which _configsCache keeps per root element and which getReader passes to an EdiSaxReaderAdapter
 * and getWriter to an EdiSaxWriterAdapter; build drops the cached entry. The remaining helpers
 * classify segment names, find loop segments, build element names and format control numbers,
 * while doExport and doImportProperties persist the settings across format versions.
 */
package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.edi.EdiRepNode;
import com.valtano.transform.rep.edi.EdiSaxReaderAdapter;
import com.valtano.transform.rep.edi.EdiSaxWriterAdapter;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.util.Serializer;
import com.valtano.util.Util;

import java.io.IOException;
import java.text.ParseException;
import java.util.Properties;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.config.EdiRepConfig;
import org.talend.transform.io.config.EdiType;
import org.talend.transform.io.config.RepConfigBase;
import org.talend.transform.io.edi.EdiConfiguration;
import org.talend.transform.io.edi.edifact.EdifactConfiguration;
import org.talend.transform.io.edi.model.EdiSchemaToModel;
import org.talend.transform.io.edi.x12.X12Configuration;
import org.xml.sax.XMLReader;

/**
 * EDI representation runtime that also acts as the configuration builder for its own cache, so the
 * cache and buildConfiguration read the same delimiter and flag fields.
 */
public class EdiRepRuntimeImpl extends AdapterRepRuntimeImpl
        implements RepRuntime, AdapterRepConfigurationBuilder<EdiConfiguration> {

    private static final Logger _log =
            LoggerFactory.getLogger(EdiRepRuntimeImpl.class);

    /**
     * The delimiter fields are one-character strings that may hold escaped newlines; a null value
     * makes buildConfiguration fall back to a per-standard default character.
     */
    protected String _segmentDelim;

    protected String _elemDelim;

    protected String _subElemDelim;

    protected String _subComponentDelim;

    protected String _repetitionDelim;

    /**
     * Only the TYPE_TRANSACTION preset sets this field, and only the EDIFACT configuration reads
     * it.
     */
    protected String _decimalChar;

    // This is the release character in EDI to allow the specification of any
    // character in the data.
    protected String _releaseChar;

    /**
     * Read only when building the EDIFACT configuration; the TYPE_TRANSACTION preset resets it to
     * false.
     */
    protected boolean _edifactIncludeUna;

    /**
     * UNB, UNG and UNH exclusions reach only the EDIFACT configuration. The UNZ, UNE and UNT flags
     * are also reused for X12 as the exclusions of the generated interchange, functional group and
     * message end segments.
     */
    protected boolean _excludeEdifactUnb;
    protected boolean _excludeEdifactUnz;
    protected boolean _excludeEdifactUng;
    protected boolean _excludeEdifactUne;
    protected boolean _excludeEdifactUnh;
    protected boolean _excludeEdifactUnt;

    // Really -- this is which standard to use.
    protected int _ediType;

    /**
     * These constants serve two roles: values 1 to 3 are used as _ediType, where toEdiType maps 1
     * to EDIFACT and 2 to X12, and values 1 to 6 are used as the name kind passed to fixName.
     */
    public static final int TYPE_TRANSACTION = 1;

    public static final int TYPE_SEGMENT = 2;

    public static final int TYPE_LOOP = 3;

    public static final int TYPE_ELEM = 4;

    public static final int TYPE_SUBELEM = 5;

    public static final int TYPE_SUBCOMPONENT = 6;

    /**
     * Passed to the reader adapter and to the X12 configuration; the EDIFACT configuration does
     * not receive it.
     */
    private boolean _trackSections;

    /**
     * Cache of built configurations, handed this object as its AdapterRepConfigurationBuilder;
     * build removes a root element's entry from it.
     */
    private AdapterConfigurationCache<EdiConfiguration> _configsCache =
            new AdapterConfigurationCache<>(this);

    // Use an explicit <LOOP> element.
    public static final boolean EXPLICIT_LOOP = true;

    /**
     * Written by doExport; doImportProperties treats an imported value of 1 or more as meaning
     * every EDI property was exported.
     */
    private static final int CURRENT_VERSION = 1;

    /**
     * Starts with the TYPE_SEGMENT preset, so a new instance has X12-style delimiters until
     * setEdiType or an import changes them.
     */
    public EdiRepRuntimeImpl(BaseTypeNode repTypeNode) {
        super(repTypeNode);
        // Save the RepTypeNode since it provides useful access to lots of stuff
        setRepType((RepTypeNode) repTypeNode.findType(NodeTypeNumbers.REP_EDI));
        setEdiType(TYPE_SEGMENT);
    }

    /**
     * Because this always returns true, getRepConfig reports outputInvisibleElements as false.
     */
    @Override
    public boolean isOutputOnlyVisibleElements() {
        return true;
    }

    @Override
    public boolean requiresFullMapValidation() {
        return true;
    }

    @Override
    public String getNamespaceUri() {
        return EdiRepNode.REP_NAMESPACE_EDI;
    }

    public int getEdiType() {
        return _ediType;
    }

    /**
     * Each preset overwrites only the fields its case names and leaves the rest as they were. Call
     * it before setting individual delimiters, because a later call replaces them.
     */
    public void setEdiType(int type) {
        _ediType = type;
        switch (_ediType) {
            // This preset sets neither the release character nor the UNB, UNG and UNH flags. A
            // null release character later becomes '?' in buildConfiguration.
            case TYPE_TRANSACTION:
                _segmentDelim = "'";
                _elemDelim = "+";
                _subElemDelim = ":";
                _repetitionDelim = "^";
                _decimalChar = ".";
                _edifactIncludeUna = false;
                _excludeEdifactUnz = false;
                _excludeEdifactUne = false;
                _excludeEdifactUnt = false;
                break;
            case TYPE_SEGMENT:
                // This preset leaves the decimal character, release character and sub-component
                // delimiter untouched.
                _segmentDelim = "~";
                _elemDelim = "*";
                _subElemDelim = "\\";
                _repetitionDelim = "^";
                break;
            case TYPE_LOOP:
                // This preset sets all six delimiter kinds except the decimal character, but
                // buildConfiguration returns null for this type and toEdiType rejects it.
                _segmentDelim = "\r";
                _elemDelim = "|";
                _subElemDelim = "^";
                _subComponentDelim = "&";
                _repetitionDelim = "~";
                _releaseChar = "\\";
                break;
            default:
                break;
        }
    }

    public String getElemDelim() {
        return _elemDelim;
    }

    public void setElemDelim(String elemDelim) {
        _elemDelim = elemDelim;
    }

    public String getRepetitionDelim() {
        return _repetitionDelim;
    }

    public void setRepetitionDelim(String repetitionDelim) {
        _repetitionDelim = repetitionDelim;
    }

    public String getSegmentDelim() {
        return _segmentDelim;
    }

    public void setSegmentDelim(String segmentDelim) {
        _segmentDelim = segmentDelim;
    }

    public String getSubElemDelim() {
        return _subElemDelim;
    }

    public void setSubElemDelim(String subElemDelim) {
        _subElemDelim = subElemDelim;
    }

    public String getSubComponentDelim() {
        return _subComponentDelim;
    }

    public void setSubComponentDelim(String subComponentDelim) {
        _subComponentDelim = subComponentDelim;
    }

    public String getDecimalChar() {
        return _decimalChar;
    }

    public void setDecimalChar(String decimalChar) {
        _decimalChar = decimalChar;
    }

    public String getReleaseChar() {
        return _releaseChar;
    }

    public void setReleaseChar(String releaseChar) {
        _releaseChar = releaseChar;
    }

    @Override
    public boolean isNeedsRootElem() {
        return true;
    }

    @Override
    public boolean isProvidesDateConverter() {
        return true;
    }

    @Override
    public boolean isSupportsElemQualification() {
        return true;
    }

    /**
     * Builds a SAX reader over the EDI input: it derives the Avro read schema, fetches or builds
     * the configuration for this root element, and ensures the configuration carries a loop model.
     */
    @Override
    public XMLReader getReader(ExecutionStatusInternal results,
            MapExecutionContextInternal ec, IoRuntime ioRuntime, RuntimeElemNode rootElem) {
        try {
            Schema avroSchema = getReadSchema(rootElem, ec);
            // The final true marks the request as for reading, as opposed to false in getWriter.
            EdiConfiguration config =
                    _configsCache.getOrCreateConfiguration(avroSchema, rootElem, results, true);
            // The loop model is derived from the schema only when the cached configuration has
            // none, so later readers that reuse the same configuration skip this step.
            if (config.getLoop() == null) {
                config.setLoop(new EdiSchemaToModel().asLoop(avroSchema));
            }
            EdiSaxReaderAdapter saxReader = new EdiSaxReaderAdapter(rootElem, avroSchema, results,
                    ec, ioRuntime, config, isTrackSections());
            saxReader.setXmlNamespace(EdiRepNode.REP_NAMESPACE_EDI);
            // With no IoRuntime the prefix is empty rather than null.
            saxReader.setXmlNamespacePrefix(ioRuntime == null ? "" : ioRuntime.getNamespacePrefix(EdiRepNode.REP_NAMESPACE_EDI));
            return saxReader;
        } catch (Exception e) {
            // Any failure is recorded on the execution context's status, not on the results
            // argument, and the caller receives null instead of a reader.
            ec.getExecutionStatusInternal().addItem(64, 306, e);
            return null;
        }
    }

    @Override
    public RuntimeElemNode calcRecord(RuntimeElemNode elemNode) {
        // For edi the whole thing is the record element
        return elemNode;
    }

    /**
     * Chooses the configuration class from _ediType: TYPE_TRANSACTION gives EDIFACT and
     * TYPE_SEGMENT gives X12. Each delimiter goes through unescape with its own fallback
     * character.
     */
    @Override
    public EdiConfiguration buildConfiguration(Schema schema, ExecutionStatusInternal status, boolean forReading) {
        // For example, with the TYPE_TRANSACTION preset and no release character set, _releaseChar
        // is null and the release character becomes '?'.
        if (_ediType == EdiRepRuntimeImpl.TYPE_TRANSACTION) {
            return new EdifactConfiguration()
                        .setTrimInput(isTrimInput())
                        .setPadOutput(isPadOutput())
                        .setSegmentTerminator(unescape("SegmentTerminator", _segmentDelim, '\'', status))
                        .setElementSeparator(unescape("ElementSeparator", _elemDelim, '+', status))
                        .setComponentSeparator(unescape("ComponentSeparator", _subElemDelim, ':', status))
                        .setRepetitionSeparator(unescape("RepetitionSeparator", _repetitionDelim, '^', status))
                        .setDecimalPoint(unescape("DecimalPoint", _decimalChar, '.', status))
                        .setReleaseChar(unescape("ReleaseChar", _releaseChar, '?', status))
                        .setEmitUnaSegment(_edifactIncludeUna)
                        .setExcludeUnbSegment(_excludeEdifactUnb)
                        .setExcludeUnzSegment(_excludeEdifactUnz)
                        .setExcludeUngSegment(_excludeEdifactUng)
                        .setExcludeUneSegment(_excludeEdifactUne)
                        .setExcludeUnhSegment(_excludeEdifactUnh)
                        .setExcludeUntSegment(_excludeEdifactUnt);
        }
        // The X12 configuration takes no decimal or release character, and its repetition fallback
        // is '+' rather than the '^' used for EDIFACT.
        if (_ediType == EdiRepRuntimeImpl.TYPE_SEGMENT) {
            return new X12Configuration()
                    .setTrimInput(isTrimInput())
                    .setPadOutput(isPadOutput())
                    .setSegmentTerminator(unescape("SegmentTerminator", _segmentDelim, '~', status))
                    .setElementSeparator(unescape("ElementSeparator", _elemDelim, '*', status))
                    .setComponentSeparator(unescape("ComponentSeparator", _subElemDelim, ':', status))
                    .setRepetitionSeparator(unescape("RepetitionSeparator", _repetitionDelim, '+', status))
                    .setTrackSections(_trackSections)
                    .setExcludeGeneratedInterchangeEndSegment(_excludeEdifactUnz)
                    .setExcludeGeneratedFunctionalGroupEndSegment(_excludeEdifactUne)
                    .setExcludeGeneratedMessageEndSegment(_excludeEdifactUnt);
        }
        // Reached for TYPE_LOOP and any other value of _ediType.
        return null;
    }

    @Override
    public void build(MapExecutionContextInternal ec, RuntimeElemNode rootElem, IoRuntime ioRuntime) {
        // Forces the next getReader or getWriter for this root element to obtain a new
        // configuration built from the current field values.
        _configsCache.remove(rootElem);
    }

    /**
     * Converts a delimiter string to one character. Null returns the fallback silently; a value
     * that is not exactly one character long after newline unescaping adds a status item naming
     * the delimiter and also returns the fallback.
     */
    private char unescape(String delimName, String delim, char defaultDelim, ExecutionStatusInternal status) {
        if (delim == null) {
            return defaultDelim;
        }
        // Unescaping happens before the length check, so an escaped newline written as several
        // characters can still count as a single delimiter.
        delim = Util.unescapeNewline(delim);
        // For example, "~" gives '~', while "**" gives a status item with the text
        // "ElementSeparator delimiter, Value: **" and the fallback character.
        if (delim.isEmpty() || delim.length() > 1) {
            StatusItemInternal statusItem =
                    status.addItem(4, 605);
            statusItem.setText(delimName + " delimiter, Value: " + delim);
            return defaultDelim;
        }
        return delim.charAt(0);
    }

    /**
     * Builds the EDI writer: the schema comes from the record element of rootElem, while the
     * configuration is cached under rootElem itself.
     */
    @Override
    public Serializer getWriter(
            Properties props, MapExecutionContextInternal ec, IoRuntime runtime, RuntimeElemNode rootElem) {
        try {
            RuntimeElemNode recordElement = getRecordElemNode(rootElem, ec);
            Schema avroSchema = getWriteSchema(recordElement, ec);
            // The false argument marks the request as for writing; the status comes from the
            // execution context, as in the catch block.
            EdiConfiguration configuration =
                    _configsCache.getOrCreateConfiguration(avroSchema, rootElem, ec.getExecutionStatusInternal(), false);
            // Segments go on separate lines when the indent property is present
            boolean addNewLineForSegment = props != null && props.getProperty("indent") != null;
            return new EdiSaxWriterAdapter(avroSchema, ec.getExecutionStatusInternal(), ec, runtime,
                    configuration, addNewLineForSegment);
        } catch (Exception e) {
            ec.getExecutionStatusInternal().addItem(64, 306, e);
            return null;
        }
    }

    /**
     * A pure prefix test; a null name throws NullPointerException.
     */
    public boolean isLoop(String name) {
        if (name.startsWith(EdiRepNode.LOOP_PREFIX)) {
            return true;
        }
        return false;
    }

    public boolean isTransaction(String name) {
        if (name.startsWith(EdiRepNode.TRANSACTION_PREFIX)) {
            return true;
        }
        return false;
    }

    /**
     * Classifies a name as a segment purely by length, so "AB" and "ABC" match while "A" and
     * "ABCD" do not.
     */
    public boolean isSegment(String name) {
        int len = name.length();
        if ((len != 2) && (len != 3)) {
            return false;
        }
        return true;
    }

    /**
     * The current node is ignored; the result depends on the name alone.
     */
    public boolean isSegment(String name, RuntimeElemNode currentElemNode) {
        return isSegment(name);
    }

    /**
     * This and the next five boundary tests compare the name with the EDIFACT constant under
     * TYPE_TRANSACTION and the X12 constant under TYPE_SEGMENT, and return false for any other
     * type.
     */
    public boolean isInterchangeStartSegment(String name) {
        switch (_ediType) {
            case TYPE_TRANSACTION:
                if (name.equals(EdiRepNode.EDI_EDIFACT_INTERCHANGE_START)) {
                    return true;
                }
                return false;
            case TYPE_SEGMENT:
                if (name.equals(EdiRepNode.EDI_X12_INTERCHANGE_START)) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    public boolean isInterchangeEndSegment(String name) {
        switch (_ediType) {
            case TYPE_TRANSACTION:
                if (name.equals(EdiRepNode.EDI_EDIFACT_INTERCHANGE_END)) {
                    return true;
                }
                return false;
            case TYPE_SEGMENT:
                if (name.equals(EdiRepNode.EDI_X12_INTERCHANGE_END)) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    public boolean isGroupStartSegment(String name) {
        switch (_ediType) {
            case TYPE_TRANSACTION:
                if (name.equals(EdiRepNode.EDI_EDIFACT_GROUP_START)) {
                    return true;
                }
                return false;
            case TYPE_SEGMENT:
                if (name.equals(EdiRepNode.EDI_X12_GROUP_START)) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    public boolean isGroupEndSegment(String name) {
        switch (_ediType) {
            case TYPE_TRANSACTION:
                if (name.equals(EdiRepNode.EDI_EDIFACT_GROUP_END)) {
                    return true;
                }
                return false;
            case TYPE_SEGMENT:
                if (name.equals(EdiRepNode.EDI_X12_GROUP_END)) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    public boolean isSetStartSegment(String name) {
        switch (_ediType) {
            case TYPE_TRANSACTION:
                if (name.equals(EdiRepNode.EDI_EDIFACT_SET_START)) {
                    return true;
                }
                return false;
            case TYPE_SEGMENT:
                if (name.equals(EdiRepNode.EDI_X12_SET_START)) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    public boolean isSetEndSegment(String name) {
        switch (_ediType) {
            case TYPE_TRANSACTION:
                if (name.equals(EdiRepNode.EDI_EDIFACT_SET_END)) {
                    return true;
                }
                return false;
            case TYPE_SEGMENT:
                if (name.equals(EdiRepNode.EDI_X12_SET_END)) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * The start-control getters return the element number constant of the current standard and 0
     * when the type is neither TYPE_TRANSACTION nor TYPE_SEGMENT.
     */
    public int getInterchangeStartControlElement() {
        switch (_ediType) {
            case TYPE_TRANSACTION:
                return EdiRepNode.EDI_UNB_CONTROL_NUMBER_NUM;
            case TYPE_SEGMENT:
                return EdiRepNode.EDI_ISA13_CONTROL_NUMBER_NUM;
        }
        return 0;
    }

    public int getGroupStartControlElement() {
        switch (_ediType) {
            case TYPE_TRANSACTION:
                return EdiRepNode.EDI_UNG_CONTROL_NUMBER_NUM;
            case TYPE_SEGMENT:
                return EdiRepNode.EDI_GS06_CONTROL_NUMBER_NUM;
        }
        return 0;
    }

    public int getSetStartControlElement() {
        switch (_ediType) {
            case TYPE_TRANSACTION:
                return EdiRepNode.EDI_UNH_CONTROL_NUMBER_NUM;
            case TYPE_SEGMENT:
                return EdiRepNode.EDI_ST02_CONTROL_NUMBER_NUM;
        }
        return 0;
    }

    /**
     * The three end-control getters return the same value, 2, for both standards, and 0 otherwise.
     */
    public int getInterchangeEndControlElement() {
        switch (_ediType) {
            case TYPE_TRANSACTION:
            case TYPE_SEGMENT:
                return 2;
        }
        return 0;
    }

    public int getGroupEndControlElement() {
        switch (_ediType) {
            case TYPE_TRANSACTION:
            case TYPE_SEGMENT:
                return 2;
        }
        return 0;
    }

    public int getSetEndControlElement() {
        switch (_ediType) {
            case TYPE_TRANSACTION:
            case TYPE_SEGMENT:
                return 2;
        }
        return 0;
    }

    /**
     * EDIFACT and unknown types both give 0; only X12 defines a repetition element, and likewise a
     * sub-element element in the next method.
     */
    public int getRepetitionInterchangeElement() {
        switch (_ediType) {
            case TYPE_TRANSACTION:
                return 0;
            case TYPE_SEGMENT:
                return EdiRepNode.EDI_ISA11_REPETITION_DELIM_NUM;
        }
        return 0;
    }

    public int getSubElemInterchangeElement() {
        switch (_ediType) {
            case TYPE_TRANSACTION:
                return 0;
            case TYPE_SEGMENT:
                return EdiRepNode.EDI_ISA16_COMPONENT_SEPARATOR_NUM;
        }
        return 0;
    }

    /**
     * The three count getters return 1 for both standards and 0 for other types.
     */
    public int getInterchangeCountElement() {
        switch (_ediType) {
            case TYPE_TRANSACTION:
            case TYPE_SEGMENT:
                return 1;
        }
        return 0;
    }

    public int getGroupCountElement() {
        switch (_ediType) {
            case TYPE_TRANSACTION:
            case TYPE_SEGMENT:
                return 1;
        }
        return 0;
    }

    public int getSetCountElement() {
        switch (_ediType) {
            case TYPE_TRANSACTION:
            case TYPE_SEGMENT:
                return 1;
        }
        return 0;
    }

    // Formats the control number
    public String formatInterchangeControl(long control) {
        // EDIFACT gives the plain decimal form, so 42 becomes "42"; X12 goes through
        // RuntimeSupport.formatNumber with width 9 and pattern 000000000; any other type returns
        // null.
        switch (_ediType) {
            case TYPE_TRANSACTION:
                return Long.toString(control);
            case TYPE_SEGMENT:
                try {
                    return RuntimeSupport.formatNumber(9, "000000000", Long.toString(control));
                } catch (ParseException e) {
                    // Impossible
                    Util.impossible(e);
                    // If formatting ever reports a ParseException, the unformatted decimal string
                    // is used.
                    return Long.toString(control);
                }
        }
        return null;
    }

    /**
     * Same scheme as formatInterchangeControl, but the X12 form uses width 4 and pattern 0000.
     */
    public String formatSetControl(long control) {
        switch (_ediType) {
            case TYPE_TRANSACTION:
                return Long.toString(control);
            case TYPE_SEGMENT:
                try {
                    return RuntimeSupport.formatNumber(4, "0000", Long.toString(control));
                } catch (ParseException e) {
                    // Impossible
                    Util.impossible(e);
                    return Long.toString(control);
                }
        }
        return null;
    }

    /**
     * Scans the children of loopElem from index loopSegment and returns the first visible node
     * named matchElem, or null. Only TYPE_LOOP looks past one candidate, and only across optional
     * children; an EDI_ELEM_LOOP_OPT_FIRST_SEG loop returns its first examined child even when the
     * name differs.
     */
    protected RuntimeElemNode getMatchingLoopSegment(
            RuntimeElemNode loopElem, String matchElem, int loopSegment) {
        RuntimeElemNode child = null;

        int len = loopElem.getChildCount();
        for (int i = loopSegment; i < len; i++) {

            // A child with no visible node ends the search at once rather than being skipped.
            child = (RuntimeElemNode) loopElem.getChildAt(i).getFirstVisible();
            if (child == null) {
                return null;
            }
            if (child.getName().equals(matchElem)) {
                return child;
            }

            // For this element type the first visible child is taken as is
            if (loopElem.getEdiElemType() == ElemNode.EDI_ELEM_LOOP_OPT_FIRST_SEG) {
                return child;
            }

            // Only type 3 looks past the first segment
            if (_ediType != TYPE_LOOP) {
                return null;
            }

            // The first child may itself hold the matching segment
            if (i == 0 && child.getEdiElemType() == ElemNode.EDI_ELEM_LOOP) {
                // The index is 0 only when the scan starts at 0 (no explicit loop), so the
                // recursion descends into a nested loop that opens this one, keeping the same
                // start index.
                return getMatchingLoopSegment(child, matchElem, loopSegment);
            }

            // The second segment (and further) must be optional.
            // Otherwise, no match.
            if (child.getOccurMinTimes() >= 1) {
                // Example under TYPE_LOOP: with children A optional then B required, looking for B
                // checks A, continues because A is optional, and returns B; looking for C stops at
                // B because it is required and returns null.
                return null;
            }
        }

        return null;
    }

    /**
     * Returns the segment that makes loopElem match matchElem, or null. Only elements named with
     * the loop prefix qualify.
     */
    public RuntimeElemNode isMatchingLoop(RuntimeElemNode loopElem, String matchElem, boolean explicitLoop) {
        String loopname = loopElem.getName();
        if (!loopname.startsWith(EdiRepNode.LOOP_PREFIX)) {
            return null;
        }

        // With an explicit loop the first child is skipped
        int loopSegment = explicitLoop ? 1 : 0;

        // For example, an explicit loop with a single child fails here, since 1 < 2; a
        // non-explicit loop needs at least one child.
        if (loopElem.getChildCount() < loopSegment + 1) {
            return null;
        }

        return getMatchingLoopSegment(loopElem, matchElem, loopSegment);
    }

    /**
     * Bounded loop markers are recognised only for TYPE_SEGMENT; for other types both methods
     * return false.
     */
    public boolean isExplicitLoopStart(String elemName) {
        if ((_ediType == TYPE_SEGMENT) && elemName.equals(EdiRepNode.BOUNDED_LOOP_START_SEG)) {
            return true;
        }
        return false;
    }

    public boolean isExplicitLoopEnd(String elemName) {
        if ((_ediType == TYPE_SEGMENT) && elemName.equals(EdiRepNode.BOUNDED_LOOP_END_SEG)) {
            return true;
        }
        return false;
    }

    /**
     * The type argument is a name kind from the TYPE_ constants and is independent of _ediType.
     */
    public String fixName(int type, String segment, String name, String elemName) {
        switch (type) {
            case TYPE_TRANSACTION:
                return EdiRepNode.TRANSACTION_PREFIX + name;
            case TYPE_SEGMENT:
                return name;
            case TYPE_LOOP:
                return EdiRepNode.LOOP_PREFIX + name;
            case TYPE_ELEM:
                // For example, segment "ABC" and name "01" give "ABC01"; a sub-element named "2"
                // under element "ABC01" gives "ABC01-2".
                return segment + name;
            case TYPE_SUBELEM:
                return elemName + "-" + name;
            case TYPE_SUBCOMPONENT:
            default:
                // Sub-components and unknown kinds are reported through Util.impossible and yield
                // null.
                Util.impossible("Bad type " + type);
                return null;
        }
    }

    /**
     * Turns a sequence id into an element index; a null id gives 0. Non-numeric ids make
     * Integer.parseInt throw NumberFormatException.
     */
    public int getElemSequence(String sequenceId) {
        if (sequenceId == null) {
            return 0;
        }

        if (_ediType == TYPE_TRANSACTION) {
            // EDIFACT
            int seqIdLen = sequenceId.length();
            char trailingChar = sequenceId.charAt(seqIdLen - 1);
            // Under TYPE_TRANSACTION, "010" becomes "01" and parses to 1, "20" gives 2, and "0" is
            // kept whole because its length is 1. Under other types, "010" parses to 10.
            if (seqIdLen > 1 && trailingChar == '0') {
                // Strip off the trailing "0"
                sequenceId = sequenceId.substring(0, seqIdLen - 1);
            }
        }

        return Integer.parseInt(sequenceId);
    }

    /**
     * Sub-element ids follow exactly the same rule as element ids.
     */
    public int getSubElemSequence(String sequenceId) {
        return getElemSequence(sequenceId);
    }

    @Override
    public void doExport(ImportExportContext context) throws IOException {
        int version = CURRENT_VERSION;
        // The version goes out first because doImportProperties reads it first to decide which
        // properties exist.
        context.exportVersion(NodeTypeNumbers.REP_RUNTIME_EDI, version);

        context.exportPropString(getSegmentDelim(), EdiRepNode.SEGMENTDELIM);
        context.exportPropString(getElemDelim(), EdiRepNode.ELEMDELIM);
        context.exportPropString(getSubElemDelim(), EdiRepNode.SUBELEMDELIM);
        context.exportPropString(getSubComponentDelim(), EdiRepNode.SUBCOMPONENTDELIM);
        context.exportPropString(getRepetitionDelim(), EdiRepNode.REPETITIONDELIM);
        context.exportPropString(getDecimalChar(), EdiRepNode.DECIMALCHAR);
        context.exportPropString(getReleaseChar(), EdiRepNode.RELEASECHAR);
        context.exportPropInt(getEdiType(), EdiRepNode.EDITYPE);
        context.exportPropBoolean(isEdifactIncludeUna(), EdiRepNode.EDIFACTINCLUDEUNA);
        context.exportPropBoolean(isTrackSections(), EdiRepNode.TRACKSECTIONS);
        context.exportPropBoolean(isExcludeEdifactUnb(), EdiRepNode.EXCLUDEEDIFACTUNB);
        context.exportPropBoolean(isExcludeEdifactUnz(), EdiRepNode.EXCLUDEEDIFACTUNZ);
        context.exportPropBoolean(isExcludeEdifactUng(), EdiRepNode.EXCLUDEEDIFACTUNG);
        context.exportPropBoolean(isExcludeEdifactUne(), EdiRepNode.EXCLUDEEDIFACTUNE);
        context.exportPropBoolean(isExcludeEdifactUnh(), EdiRepNode.EXCLUDEEDIFACTUNH);
        context.exportPropBoolean(isExcludeEdifactUnt(), EdiRepNode.EXCLUDEEDIFACTUNT);

        // Base-class properties follow the EDI ones.
        super.doExport(context);
    }

    @Override
    public void doImportProperties(ImportExportContext context) throws IOException {
        // Reads two versions: this runtime's and the EDI representation node's. Data from before
        // this runtime exported a version reads as 0 here.
        int version = context.importVersion(NodeTypeNumbers.REP_RUNTIME_EDI, CURRENT_VERSION);
        // Get the version of the node to see what we have available
        int ediRepNodeVersion = context.importVersion(NodeTypeNumbers.REP_EDI, EdiRepNode.CURRENT_VERSION);

        // The type is read when either version is new enough. When both are old (node version 5 or
        // less and runtime version 0), the following block forces TYPE_SEGMENT instead.
        if ((ediRepNodeVersion >= 6) || (version >= 1)) {
            setEdiType(context.importPropInt(EdiRepNode.EDITYPE));
        }

        // Fixup old RepType value
        if ((ediRepNodeVersion <= 5) && (version == 0)) {
            // The edi type was not previously exported if the ediRep node
            // version was less 6
            setEdiType(EdiRepRuntimeImpl.TYPE_SEGMENT);
        }

        // This runs after the type is chosen, because setEdiType overwrites delimiters and would
        // otherwise replace the imported ones. With a node version of 4 or less and runtime
        // version 0, nothing here is read and the TYPE_SEGMENT preset stays.
        if ((ediRepNodeVersion >= 5) || (version >= 1)) {
            setSegmentDelim(context.importPropString(EdiRepNode.SEGMENTDELIM));
            setElemDelim(context.importPropString(EdiRepNode.ELEMDELIM));
            setSubElemDelim(context.importPropString(EdiRepNode.SUBELEMDELIM));
            setSubComponentDelim(context.importPropString(EdiRepNode.SUBCOMPONENTDELIM));
            setRepetitionDelim(context.importPropString(EdiRepNode.REPETITIONDELIM));
            setDecimalChar(context.importPropString(EdiRepNode.DECIMALCHAR));
            setReleaseChar(context.importPropString(EdiRepNode.RELEASECHAR));
            setEdifactIncludeUna(context.importPropBoolean(EdiRepNode.EDIFACTINCLUDEUNA));
            setTrackSections(context.importPropBoolean(EdiRepNode.TRACKSECTIONS));
            setExcludeEdifactUnb(context.importPropBoolean(EdiRepNode.EXCLUDEEDIFACTUNB));
            setExcludeEdifactUnz(context.importPropBoolean(EdiRepNode.EXCLUDEEDIFACTUNZ));
            setExcludeEdifactUng(context.importPropBoolean(EdiRepNode.EXCLUDEEDIFACTUNG));
            setExcludeEdifactUne(context.importPropBoolean(EdiRepNode.EXCLUDEEDIFACTUNE));
            setExcludeEdifactUnh(context.importPropBoolean(EdiRepNode.EXCLUDEEDIFACTUNH));
            setExcludeEdifactUnt(context.importPropBoolean(EdiRepNode.EXCLUDEEDIFACTUNT));
        }

        // Base-class properties are imported last, matching the order written by doExport.
        super.doImportProperties(context);
    }

    public boolean isEdifactIncludeUna() {
        return _edifactIncludeUna;
    }

    public void setEdifactIncludeUna(boolean _edifactIncludeUna) {
        this._edifactIncludeUna = _edifactIncludeUna;
    }

    public boolean isTrackSections() {
        return _trackSections;
    }

    public void setTrackSections(boolean trackSections) {
        this._trackSections = trackSections;
    }

    public boolean isExcludeEdifactUnb() {
        return _excludeEdifactUnb;
    }

    public void setExcludeEdifactUnb(boolean excludeEdifactUnb) {
        this._excludeEdifactUnb = excludeEdifactUnb;
    }

    public boolean isExcludeEdifactUnz() {
        return _excludeEdifactUnz;
    }

    public void setExcludeEdifactUnz(boolean excludeEdifactUnz) {
        this._excludeEdifactUnz = excludeEdifactUnz;
    }

    public boolean isExcludeEdifactUng() {
        return _excludeEdifactUng;
    }

    public void setExcludeEdifactUng(boolean excludeEdifactUng) {
        this._excludeEdifactUng = excludeEdifactUng;
    }

    public boolean isExcludeEdifactUne() {
        return _excludeEdifactUne;
    }

    public void setExcludeEdifactUne(boolean excludeEdifactUne) {
        this._excludeEdifactUne = excludeEdifactUne;
    }

    public boolean isExcludeEdifactUnh() {
        return _excludeEdifactUnh;
    }

    public void setExcludeEdifactUnh(boolean excludeEdifactUnh) {
        this._excludeEdifactUnh = excludeEdifactUnh;
    }

    public boolean isExcludeEdifactUnt() {
        return _excludeEdifactUnt;
    }

    public void setExcludeEdifactUnt(boolean excludeEdifactUnt) {
        this._excludeEdifactUnt = excludeEdifactUnt;
    }

    /**
     * Copies the current settings into an immutable EdiRepConfig. The EDI type goes through
     * toEdiType, so this throws IllegalArgumentException for TYPE_LOOP or any unmapped type.
     */
    @Override
    public RepConfigBase getRepConfig() {
        return EdiRepConfig.newBuilder()
                .setEncoding(getEncoding())
                .setTrimInput(isTrimInput())
                .setEdiType(toEdiType(getEdiType()))
                .setEdifactIncludeUna(isEdifactIncludeUna())
                .setSegmentDelimiter(getSegmentDelim())
                .setElementDelimiter(getElemDelim())
                .setSubElementDelimiter(getSubElemDelim())
                .setRepetitionDelimiter(getRepetitionDelim())
                .setReleaseChar(getReleaseChar())
                .setDecimalChar(getDecimalChar())
                .setEdifactIncludeUna(isEdifactIncludeUna())
                .setOutputInvisibleElements(!isOutputOnlyVisibleElements())
                .setPadOutput(isPadOutput())
                .setExcludeEdifactUnb(isExcludeEdifactUnb())
                .setExcludeEdifactUnz(isExcludeEdifactUnz())
                .setExcludeEdifactUng(isExcludeEdifactUng())
                .setExcludeEdifactUne(isExcludeEdifactUne())
                .setExcludeEdifactUnh(isExcludeEdifactUnh())
                .setExcludeEdifactUnt(isExcludeEdifactUnt())
                .build();
    }

    /**
     * Maps only TYPE_TRANSACTION to EDIFACT and TYPE_SEGMENT to X12; every other value is
     * rejected.
     */
    private EdiType toEdiType(int ediType) {
        switch (ediType) {
            case TYPE_TRANSACTION:
                return EdiType.EDIFACT;
            case TYPE_SEGMENT:
                return EdiType.X12;
            default:
                throw new IllegalArgumentException("Unsupported EDI type " + ediType);
        }
    }

}
