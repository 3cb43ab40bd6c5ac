/*
 * Parses COBOL source with the LegStar Cob2Xsd parser into a list of CobolDataItem records, lets a
 * UI choose which records to import, and turns the chosen records into StructNode structures
 * through CobolStructReader. Parser settings such as code format and start and end columns live in
 * one Properties object, and each parse builds a new Cob2XsdConfig from it. getRecordList parses
 * the source and fills the name-to-item map that addRecordToImport reads. doImportSubclass parses
 * again and imports every record if neither getRecordList nor getRecordsToProcessList has run.
 * Parser errors go into the execution status at severity 4, and any item at that severity stops
 * the import.
 */
package com.valtano.transform.rep.cobol;

import com.legstar.cob2xsd.Cob2Xsd;
import com.legstar.cob2xsd.Cob2XsdConfig;
import com.legstar.cob2xsd.antlr.RecognizerException;
import com.legstar.cobol.model.CobolDataItem;
import com.valtano.transform.importing.EncodingImporter;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Imports COBOL structures from a COBOL file.
 * This imported structure can be used as an input to the Translate function
 * (and other format specific input functions) to parse the raw data from the
 * input source to a structured form.
 */
public class CobolImporter extends EncodingImporter
{
    private static final Logger _log = LoggerFactory.getLogger(CobolImporter.class);

    /**
     * Applied to the input source just before each parse. It is separate from the selected
     * encoding, which getEncoding returns and which is passed to CobolStructReader.
     */
    private String               _cobolSourceFileEncoding;

    /**
     * Holds the result of the last successful toModel call and is null until one succeeds, because
     * reset clears it.
     */
    protected List<CobolDataItem>         _cobolModel;
    /**
     * Holds the records passed to CobolStructReader.translate, in the order they were added.
     */
    protected List<CobolDataItem>         _cobolModelToProcess;
    /**
     * Built by getRecordList and keyed by COBOL name, so if two records share a name the later one
     * replaces the earlier.
     */
    protected Map<String, CobolDataItem>  _cobolNameToItem;

    /**
     * When set, UI was used to select and deselect nodes
     */
    protected boolean _seenUi;

    private boolean              _prettyCobolNames;
    private boolean              _enableReferences;

    /**
     * This is the context for the COBOL parser, starting from the default
     * Cob2Xsd configuration properties.
     */
    private Properties           _parserContext = Cob2XsdConfig.getDefaultConfigProps();

    /**
     * When set, a newline is treated as a record delimiter.
     */
    private boolean              _recordNl;

    private int                  _columnStart   = 7;

    private int                  _columnEnd     = 72;

    public CobolImporter()
    {
        super();

        // reset runs before the encoding is set, so a new importer starts with no model and an
        // empty selection.
        reset();

        // This is the default encoding for the machine the
        // importer is running on
        setSelectedEncoding(Util.getDefaultEncoding());
    }

    protected void reset()
    {
        _cobolModel = null;
        _cobolModelToProcess = new ArrayList();
    }

    public String getEncoding()
    {
        return getSelectedEncoding();
    }

    public boolean isRecordNl()
    {
        return _recordNl;
    }

    public void setRecordNl(boolean recordNl)
    {
        _recordNl = recordNl;
    }

    public void setFormatFree(boolean free)
    {
        // The enum name is stored as a string so that isFormatFree can read it back by comparing
        // names.
        String format = free
            ? Cob2XsdConfig.CodeFormat.FREE_FORMAT.name()
            : Cob2XsdConfig.CodeFormat.FIXED_FORMAT.name();

        _parserContext.put("codeFormat", format);
    }

    public boolean isFormatFree()
    {
        return Cob2XsdConfig.CodeFormat.FREE_FORMAT.name().equals(
            _parserContext.get("codeFormat"));
    }

    public Integer getColumnStart()
    {
        // Values are stored as strings, so this returns null if the key is absent and throws
        // NumberFormatException if the text is not a number.
        String s = (String) _parserContext
            .get("startColumn");
        return s == null ? null : Integer.valueOf(s);
    }

    public void setColumnStart(int columnStart)
    {
        _parserContext.put("startColumn",
            Integer.toString(columnStart));
    }

    public Integer getColumnEnd()
    {
        String s = (String) _parserContext
            .get("endColumn");
        return s == null ? null : Integer.valueOf(s);
    }

    public void setColumnEnd(int columnEnd)
    {
        _parserContext.put("endColumn",
            Integer.toString(columnEnd));
    }

    @Override
    public void setDirPath(String dirPath)
    {
        setupStructDirPath(dirPath);
    }

    public String getCobolSourceFileEncoding()
    {
        return _cobolSourceFileEncoding;
    }

    public void setCobolSourceFileEncoding(String cobolSourceFileEncoding)
    {
        _cobolSourceFileEncoding = cobolSourceFileEncoding;
    }

    public boolean isPrettyCobolNames()
    {
        return _prettyCobolNames;
    }

    public void setPrettyCobolNames(boolean prettyCobolNames)
    {
        _prettyCobolNames = prettyCobolNames;
    }

    public boolean isEnableReferences()
    {
        return _enableReferences;
    }

    public void setEnableReferences(boolean enableReferences)
    {
        _enableReferences = enableReferences;
    }

    // UI method
    public List getRecordList()
        throws IOException, RecognizerException, CoreException, SAXException
    {
        _seenUi = true;

        // A fresh config is built from the current context, so format or column changes made since
        // the last call take effect.
        parseCobol(new Cob2XsdConfig(_parserContext));
        // The earlier selection is dropped because the new parse may produce different records.
        _cobolModelToProcess.clear();
        _cobolNameToItem = new HashMap();
        List recordList = new ArrayList();

        // Can be null if parsing failed
        if (_cobolModel != null) {

            for (CobolDataItem item : _cobolModel) {
                String name = item.getCobolName();
                _cobolNameToItem.put(name, item);
                recordList.add(name);
            }

            return recordList;
        }
        return recordList;
    }

    public List getRecordsToProcessList()
    {
        _seenUi = true;
        List recordList = new ArrayList();

        for (CobolDataItem item : _cobolModelToProcess) {
            String name = item.getCobolName();
            recordList.add(name);
        }

        return recordList;
    }

    // UI method
    public void addRecordToImport(String recordName)
    {
        // Needs getRecordList to have run first, since that is where the map is created. The
        // contains check keeps each record in the list only once.
        CobolDataItem ci = _cobolNameToItem.get(recordName);
        if (_cobolModelToProcess.contains(ci)) {
            return;
        }
        _cobolModelToProcess.add(ci);
    }

    // UI method
    public void clearRecordsToImport()
    {
        _cobolModelToProcess.clear();
    }

    @Override
    public void undo()
    {
        // The parsed model is discarded only when undoing from the source state, and the
        // superclass undo runs afterwards.
        if (_state == STATE_SOURCE) {
            reset();
        }
        super.undo();
    }

    @SneakyThrows
    protected void parseCobol(Cob2XsdConfig config)
        throws org.eclipse.core.runtime.CoreException, IOException,
        SAXException
    {
        // With no input source, nothing is parsed and no status items are added, so the existing
        // model and the results stay as they were.
        if (_inputSource == null) {
            return;
        }

        _inputSource.setEncoding(getCobolSourceFileEncoding());
        Cob2Xsd cob2xsd = new Cob2Xsd(config);

        // If toModel throws, _cobolModel is not assigned and keeps its earlier value. That value
        // is null unless an earlier parse succeeded.
        try (BufferedReader reader = getReader(_inputSource)) {
            _cobolModel = cob2xsd.toModel(reader);
        }
        catch (RecognizerException rex) {
            // Errors are reported from the error history below
        }

        ExecutionStatusInternal results = (ExecutionStatusInternal) _executionStatus;

        // Each message in the parser's error history becomes its own status item at severity 4
        // with code 740, and this happens even when no exception was thrown.
        for (String msg : cob2xsd.getErrorHistory()) {
            StatusItemInternal si = results.addItem(4, 740);
            si.setText(msg);
            if (_log.isDebugEnabled()) {
                _log.debug(msg);
            }
        }
        if (_log.isDebugEnabled()) {
            _log.debug("COBOL model: " + _cobolModel);
        }
    }

    @Override
    public void doImportSubclass(IProgressMonitor pm)
        throws Exception
    {
        if (_executionStatus == null) {
            Util.impossible("COBOLImporter requires a results object");
        }
        ExecutionStatusInternal results = (ExecutionStatusInternal) _executionStatus;

        try {
            if (_log.isDebugEnabled()) {
                _log.debug("COBOL parser started using file: "
                    + _inputSource.getSystemId());
            }
            Cob2XsdConfig config = new Cob2XsdConfig(_parserContext);
            // Parse the file again
            parseCobol(config);

            // If parsing failed, there is nothing to do
            if (results.getOverallSeverity() >= 4) {
                return;
            }

            // Without UI selection, all parsed records are added to the list. The list is not
            // cleared here, so it grows each time this runs.
            if (!_seenUi) {
                _cobolModelToProcess.addAll(_cobolModel);
            }

            // The parser config is passed along so that the reader sees the same settings the
            // model was parsed with.
            CobolStructReader reader = new CobolStructReader(
                _editorApi.getRuntime(), getContainerResource(),
                _createdNodeDirAction, getEncoding(), isRecordNl(), config,
                isPrettyCobolNames(), isEnableReferences(),
                (ExecutionStatusInternal) getIStatus());

            List<StructNode> structNodes = reader.translate(_cobolModelToProcess);

            if (_log.isDebugEnabled()) {
                _log.debug("Structure nodes: " + structNodes);
            }

            for (StructNode structNode : structNodes) {
                // Each node is marked with modified(0) and then queued for a deferred GUI update
                // instead of being updated at once.
                structNode.modified(0);

                addDeferredGuiUpdate(structNode);
            }

            if (_log.isDebugEnabled()) {
                _log.debug("COBOL parser ended");
            }
        }
        catch (Exception ex) {
            // Any failure, including one from parseCobol or translate, is recorded as a severity 4
            // item with code 20 and is not rethrown.
            results.addItem(4, 20, ex);
        }
    }
}
