package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.SAXEventRecorder;
import com.valtano.transform.ClasspathModel;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.doc.DocRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.runtime.ConversionUndoFilter;
import com.valtano.transform.runtime.IoRuntimeExecutionContext;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.MapRuntimeImpl;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.SourceResultDescriber;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.func.IoWriteRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Serializer;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.eclipse.core.runtime.CoreException;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Base implementation for all {@link RepRuntime}.
 */
public abstract class RepRuntimeImpl extends BaseNodeImpl implements RepRuntime, Cloneable
{
    protected RepTypeNode          _repType;                 // Owner
    protected String               _encoding;
    public static final String     RUNTIME_ONLY_PROPERTY = "runtimeOnly"; //$NON-NLS-1$
    protected String               _rowElemPath;

    /* list of Strings */
    protected List<String>         _rowPaths;
    protected boolean              _padOutput;
    protected boolean              _trimInput;
    protected boolean              _enforceZeroScaleOnOutput;
    protected boolean              _decimalSignIsImpliedOnOutput;
    private boolean                _outputOmitMapEntryKeyValue;
    private boolean                _inputOmitMapEntryKeyValue;

    // If a rep is cloned, it shared some of the same data between
    // instances of the structs - it may only be used for import, not
    // export, because there will be structs that are added to the
    // common place in the clones
    protected boolean              _cloned;

    // If the runtime needs to check if the project version has
    // changed
    protected int                  _importerVersion;

    // All types of reps need to have a namespaceContainer
    protected List<NamespaceContainerNode> _namespaceContainers         = new ArrayList<NamespaceContainerNode>();

    // Used for controlling Avro record creation (uncached)
    private transient Schema                 _readSchema;
    private transient Schema                 _writeSchema;

    @SuppressWarnings("unused")
    private int                              _version;

    private final static int                 CURRENT_VERSION = 1;

    public RepRuntimeImpl(BaseTypeNode type)
    {
        super(type);
    }

    public void setRepType(RepTypeNode rep)
    {
        _repType = rep;
    }

    @Override
    public RepTypeNode getRepType()
    {
        return _repType;
    }

    @Override
    public String getRowElemPath()
    {
        return _rowElemPath;
    }

    public void setRowElemPath(String rowElemPath)
    {
        _rowElemPath = rowElemPath;
    }

    /**
     * The base method used by the implementation of the method that must be
     * implemented by each rep runtime to determine the record for each rep at
     * runtime.
     */
    @Override
    public RuntimeElemNode calcRecord(RuntimeElemNode elemNode)
    {
        RuntimeElemNode rowElem = null;

        if (StringUtils.isBlank(getRowElemPath()))
        {
            // If there is not explicit rowElemPath, then we use the static
            // rowElemNode from the StructNode. This can be the element
            // when there is only one row. For cases where there are
            // multiple rows, then the dynamic approach in calcRows must
            // be used which will find repeatable elements at the immediate
            // level
            // Note that the struct node may have changed because the map
            // has changed, and the row elems us still be ancestors of this
            // element so we have to check this
            if ((elemNode instanceof ElemNode)
                && (elemNode.getStructNode() != null)
                && (elemNode.getStructNode().getRowElem() != null))
            {
                rowElem = elemNode.getStructNode().getRowElem();
            }
        } else
        {
            // resolveRowPath returns elemNode itself when the path does not resolve. The ancestor
            // check below then decides whether that value is used.
            rowElem = resolveRowPath(elemNode, getRowElemPath());
        }

        // A static or resolved row is only taken if it lies under elemNode. The struct's row elem
        // can belong to a different tree after the map changes.
        if ((rowElem != null)
            && elemNode.isAncestorOf(rowElem))
        {
            return rowElem;
        }

        // Otherwise we take the dynamic approach
        List<RuntimeElemNode> rows = calcRows(elemNode);
        // calcRows never returns an empty list, so this picks the single row. Two or more rows
        // fall through to elemNode.
        if (rows.size() == 1)
        {
            return rows.get(0);
        }

        // This may not be correct - this is used for making sure
        // that static element names are valid - so the element name
        // if this is a special group must be accurate
        return elemNode;
    }

    @Override
    public IoRuntimeExecutionContext getIoExecutionContext(MapExecutionContextInternal ec)
    {
        // By default we don't have one
        return null;
    }

    @Override
    public String getNamespaceUri()
    {
        return null;
    }

    /**
     * Check the Source argument - and log a status item if it is not valid.
     */
    @Override
    public boolean checkSource(MapExecutionContextInternal ec, Source source)
    {
        // The expected class is looked up even when source is null. A null source is accepted
        // without a check.
        Class expectedSource = getExpectedSource(ec);
        if (source == null)
        {
            return true;
        }

        // A mismatch is logged with both the actual and the expected class, and returns false
        // instead of throwing.
        if (!expectedSource.isAssignableFrom(source.getClass()))
        {
            StatusItemInternal si = ec.getExecutionStatusInternal().addItem(
                64,
                338);
            si.addDescription("Source", source + " (" //$NON-NLS-1$//$NON-NLS-2$
                + SourceResultDescriber.getDescription(source.getClass()) + ")"); //$NON-NLS-1$
            si.addDescription(
                Messages.RepRuntimeImpl_0_A,
                expectedSource.getName() + " (" //$NON-NLS-1$
                    + SourceResultDescriber.getDescription(expectedSource)
                    + ")"); //$NON-NLS-1$
            return false;
        }

        return true;
    }

    /**
     * Check the Result argument - and log a status item if it is not valid.
     */
    public static boolean checkResult(MapExecutionContextInternal ec,
        Result result,
        Class expectedResult)
    {
        // A null result is accepted. A wrong type is logged as a status item and returns false.
        if (result == null)
        {
            return true;
        }

        if (expectedResult.isAssignableFrom(result.getClass()))
        {
            return true;
        }

        StatusItemInternal si = ec.getExecutionStatusInternal().addItem(
            64,
            345);
        si.addDescription("Result", result + " (" //$NON-NLS-1$//$NON-NLS-2$
            + SourceResultDescriber.getDescription(result.getClass()) + ")"); //$NON-NLS-1$
        si.addDescription(
            Messages.RepRuntimeImpl_0_B,
            expectedResult.getName() + " (" //$NON-NLS-1$
                + SourceResultDescriber.getDescription(expectedResult) + ")"); //$NON-NLS-1$
        return false;
    }

    @Override
    public List<NamespaceContainerNode> getNamespaceContainers()
    {
        // If no namespaces are set up - create one
        if (_namespaceContainers.size() == 0)
        {
            // Create a namespace container
            NamespaceContainerNode namespaceContainer = (NamespaceContainerNode)_repType
                .findType(NodeTypeNumbers.NAMESPACE_CONTAINER)
                .createNode();
            _namespaceContainers.add(namespaceContainer);

            // Add a namespace node
            NamespaceNode nsNode = (NamespaceNode)_repType
                .findType(NodeTypeNumbers.NAMESPACE).createBaseNode();

            // For a rep type named "Orders" this gives the container name "Generated Orders" and
            // the namespace name "Orders".
            namespaceContainer.setName("Generated " + _repType.getName());
            namespaceContainer.setReposDelegate(null);
            nsNode.setName(_repType.getName());
            String uri = getNamespaceUri();
            if (uri == null)
            {
                // Any non XML rep must supply a namespace URI
                Util.impossible("Non XML reps must override getNamespaceUri()"); //$NON-NLS-1$
            }

            nsNode.setNamespaceUri(uri);
            nsNode.nodeInsert(namespaceContainer.getNamespaceRoot(),
                null,
                -1,
                0);
        }
        return _namespaceContainers;
    }

    // These are configuration functions that are not generally
    // overridden

    @Override
    public boolean isSupportsDocuments()
    {
        return true;
    }

    @Override
    public boolean isRequiresSource()
    {
        return true;
    }

    @Override
    public boolean isUseXmlDuringTestRun(boolean input)
    {
        return false;
    }

    /**
     * Returns true if the date converter in the map should be used, false if the
     * XML date format should be used.
     */
    @Override
    public boolean isProvidesDateConverter()
    {
        return false;
    }

    @Override
    public boolean isSupportsElemQualification()
    {
        return false;
    }

    @Override
    public boolean isAllowsImplicit(RepRuntime enclosingRep)
    {
        return false;
    }

    @Override
    public RepRuntime getPreferredImplicitRep(StructNode structNode)
    {
        return this;
    }

    /**
     * Get a preferred Result for this rep.
     */
    @Override
    public Result getPreferredResult(MapExecutionContextInternal ec)
    {
        return new StreamResult();
    }

    /**
     * Get the expected source class for this implementation.
     */
    public Class getExpectedSource(MapExecutionContextInternal ec)
    {
        return StreamSource.class;
    }

    /*
     * Many of the reps have other ways to remove elements depending on their
     * specifics so these don't need to be implemented for them (no content)
     */
    @Override
    public boolean isOutputOnlyVisibleElements()
    {
        return false;
    }

    @Override
    public boolean isOutputOmitMapEntryKeyValue()
    {
        return _outputOmitMapEntryKeyValue;
    }

    public void setOutputOmitMapEntryKeyValue(boolean outputOmitMapEntryKeyValue)
    {
        _outputOmitMapEntryKeyValue = outputOmitMapEntryKeyValue;
    }

    @Override
    public boolean isInputOmitMapEntryKeyValue()
    {
        return _inputOmitMapEntryKeyValue;
    }

    public void setInputOmitMapEntryKeyValue(boolean inputOmitMapEntryKeyValue)
    {
        _inputOmitMapEntryKeyValue = inputOmitMapEntryKeyValue;
    }

    @Override
    public boolean isEmitEmptyOptionalElems()
    {
        return false;
    }

    /**
     * Return true if this rep should support showing output only (ie when a
     * project contains no maps).
     */
    @Override
    public boolean isShowOutputStreamResult()
    {
        return true;
    }

    /**
     * Return true if this rep support running with test file using the test data
     * dialog (only if the rep is used in an input).
     */
    @Override
    public boolean isTestRunAllowed()
    {
        return true;
    }

    /**
     * True to allow length checking for reps that use fixed length fields.
     */
    @Override
    public boolean allowLengthChecking()
    {
        return true;
    }

    @Override
    public boolean isExpandMandatoryElems()
    {
        return true;
    }

    @Override
    public boolean isIgnoreAttributeValueExprForOptional()
    {
        return false;
    }

    @Override
    public boolean requiresFullMapValidation()
    {
        return false;
    }

    @Override
    public boolean isAttributesGenerated()
    {
        return false;
    }

    /*
     * Behavior
     */

    @Override
    public boolean isPadOutput()
    {
        return _padOutput;
    }

    @Override
    public void setPadOutput(boolean padOutput)
    {
        _padOutput = padOutput;
    }

    @Override
    public boolean isTrimInput()
    {
        return _trimInput;
    }

    @Override
    public void setTrimInput(boolean trimInput)
    {
        _trimInput = trimInput;
    }

    // Some reps have different decimal separator characters and
    // might not be able to handle an inappropriate Java-format
    // decimal fraction
    @Override
    public boolean isFixupOutputDecimal()
    {
        return true;
    }

    @Override
    public boolean isEnforceZeroScaleOnOutput()
    {
        return _enforceZeroScaleOnOutput;
    }

    @Override
    public void setEnforceZeroScaleOnOutput(boolean b)
    {
        _enforceZeroScaleOnOutput = b;
    }

    @Override
    public boolean isDecimalSignIsImpliedOnOutput()
    {
        return _decimalSignIsImpliedOnOutput;
    }

    @Override
    public void setDecimalSignIsImpliedOnOutput(boolean b)
    {
        _decimalSignIsImpliedOnOutput = b;
    }

    @Override
    public boolean needsClone()
    {
        return false;
    }

    public int getImporterVersion()
    {
        return _importerVersion;
    }

    public void setImporterVersion(int importerVersion)
    {
        _importerVersion = importerVersion;
    }

    /**
     * Used for encoding for serializers/parsers.
     */
    @Override
    public String getEncoding()
    {
        return _encoding;
    }

    @Override
    public String getEncodingOrDefault()
    {
        return Util.getEncodingOrDefault(_encoding);
    }

    /**
     * Used for encoding for serializers/parsers.
     */
    public void setEncoding(String encoding)
    {
        // An empty string is stored as null, so getEncodingOrDefault falls back to the default
        // encoding.
        if (encoding != null)
        {
            if (encoding.equals("")) //$NON-NLS-1$
            {
                encoding = null;
            }
        }

        _encoding = encoding;
    }

    /**
     * This will be replaced by specific rep cases if needed.
     */
    @Override
    public boolean isUseBinaryStream()
    {
        return false;
    }

    /**
     * Common code that executes before the initialize/shutdown methods.
     */
    @Override
    public void setup(MapExecutionContextInternal ec,
        ExprNode ioExpr,
        RuntimeElemNode elemNode,
        IoRuntime ioRuntime)
    {
        // Row paths are captured here before the initialize or shutdown methods run.
        setUpRows(elemNode);
    }

    /**
     * This must be called when the root element attached.
     */
    @Override
    public void setUpRows(RuntimeElemNode elemNode)
    {
        // A null element keeps whatever row paths were set up before.
        if (elemNode == null)
        {
            return;
        }

        // calcRows runs outside the lock. Only the replacement of the path list is guarded, and it
        // pairs with the synchronized isRow.
        List<RuntimeElemNode> rows = calcRows(elemNode);
        synchronized (this)
        {
            // Don't hold on to the actual nodes because
            // these may have been cloned
            _rowPaths = new ArrayList<String>(rows.size());
            // Add the paths of the rows
            for (RuntimeElemNode row : rows)
            {
                _rowPaths.add(row.getPathToRoot());
            }
        }
    }

    @Override
    public List<String> getSetUpRows()
    {
        // This is null until setUpRows has run with a non-null element.
        return _rowPaths;
    }

    public List<RuntimeElemNode> calcRows(RuntimeElemNode elemNode)
    {
        return calcRows(elemNode, getRowElemPath());
    }

    // Nothing to do by default
    @Override
    public void initializeContentHandler(MapExecutionContextInternal ec,
        ContentHandler ch,
        IoRuntime ioRuntime)
    {
    }

    @Override
    public StreamResult showUsingRep(SAXEventRecorder recorder,
        Properties outputProps,
        final MapExecutionContextInternal ec,
        MapOrStructRuntimeInternal mapRuntime,
        IoRuntime ioRuntime,
        RuntimeElemNode rootElem)
        throws SAXException,
            IOException
    {
        try
        {
            // The returned loader is not kept. The finally block below clears the context's test
            // class loader on every exit path.
            ClasspathModel.getClassLoader(
                ec,
                rootElem.getProjectNode(),
                Thread.currentThread().getContextClassLoader());

            Serializer endSer = getWriter(
                outputProps,
                ec,
                ioRuntime,
                rootElem);

            // The base ser we use may be the one from the IoRuntime or the
            // one from the doc ref
            Serializer useSer;

            // Setup for the conversion filter, we assume NO conversion
            // is required for now
            final ConversionUndoFilter cf = new ConversionUndoFilter(ec,
                rootElem,
                false);
            cf.setContentHandler(endSer.asContentHandler());
            // This wrapper sends content events through the conversion filter, while stream and
            // result handling go straight to endSer.
            Serializer undoSer = new Serializer()
            {
                @Override
                public ContentHandler asContentHandler() throws IOException
                {
                    return cf;
                }

                @Override
                public OutputStream getOutputByteStream()
                {
                    return endSer.getOutputByteStream();
                }

                @Override
                public Writer getOutputCharStream()
                {
                    return endSer.getOutputCharStream();
                }

                @Override
                public void setOutputByteStream(OutputStream output)
                {
                    endSer.setOutputByteStream(output);
                }

                @Override
                public void setOutputCharStream(Writer output)
                {
                    endSer.setOutputCharStream(output);
                }

                @Override
                public void setResult(Result output)
                {
                    endSer.setResult(output);
                }
            };

            // This is not very elegant - but - when we are not showing out, we
            // have to look to see
            // where the event came from so the date converter is called
            // correctly
            if (ec.isShowElem())
            {
                useSer = endSer;
                // Only setup for undo conversion if we need to
                if (ec.getShowElemRepRuntime() != null)
                {
                    RepRuntime showElemRepRuntime = ec.getShowElemRepRuntime();
                    // The undo filter is used only when the other rep supplies its own date
                    // converter and this rep does not. In show mode the filter runs as input;
                    // otherwise it runs as output.
                    if ((this != showElemRepRuntime)
                        && showElemRepRuntime.isProvidesDateConverter())
                    {
                        // this rep does not contain the date info that will be
                        // generated
                        // so we need to do a conversion from to XML date format
                        if (!isProvidesDateConverter())
                        {
                            useSer = undoSer;
                            cf.setInput(true);
                        }
                    }
                }
            } else
            {
                useSer = endSer;

                RepRuntime mapRepRuntime = null;
                IoWriteRuntime ioWriteRuntime = mapRuntime.getOverrideOrDefaultIoWriteRuntime();
                if (ioWriteRuntime != null)
                {
                    mapRepRuntime = ioWriteRuntime.getRepRuntime();
                }
                // Only setup for undo conversion if we need to
                if ((mapRepRuntime != null) && (this != mapRepRuntime)
                    && mapRepRuntime.isProvidesDateConverter())
                {
                    // this rep does not contain the date info that will be
                    // generated
                    // so we need to do a conversion from to XML date format
                    if (!this.isProvidesDateConverter())
                    {
                        useSer = undoSer;
                        cf.setInput(false);
                    }
                }
            }

            // The thread's execution context is swapped for this replay and always restored, so an
            // enclosing execution keeps its own context.
            MapExecutionContextInternal oldEc = MapRuntimeImpl.getThreadExecutionContext();
            MapRuntimeImpl.setThreadExecutionContext(ec);
            try
            {
                // Convert to XML from the intermedaite rep
                StreamResult result = _repType.replayToSerializer(useSer,
                    this,
                    recorder,
                    ec);
                return result;
            } finally
            {
                // Set back to the old execution context
                MapRuntimeImpl.setThreadExecutionContext(oldEc);
            }
        } catch (CoreException e)
        {
            // A CoreException is reported as a transient status item and yields a null result.
            // SAXException and IOException propagate to the caller.
            StatusItemInternal si = (StatusItemInternal)ec.getExecutionStatusInternal().addItem(
                64,
                306,
                e);
            si.setTransient(true);
            return null;
        } finally
        {
            ec.setTestClassLoader(null);
        }
    }

    /**
     * Common code that executes at the end of a build (for validation only - the
     * Result no longer exists
     */
    @Override
    public void build(MapExecutionContextInternal ec, RuntimeElemNode rootElem,
        IoRuntime ioRuntime)
    {
    }

    /**
     * Rows are found fresh from the tree on every call. startCondValidateAllow is always paired
     * with endCondValidateAllow in the finally block, even when the walk throws. A non-null
     * rowElemPath always gives exactly one row, because resolveRowPath falls back to rootElem.
     * That includes a blank path, which calcRecord treats as absent but this method does not.
     */
    private List<RuntimeElemNode> calcRows(RuntimeElemNode rootElem,
        String rowElemPath)
    {
        try
        {
            ElemNode.startCondValidateAllow();
            List<RuntimeElemNode> rows = new ArrayList<RuntimeElemNode>();

            if (rowElemPath != null)
            {
                rows.add(resolveRowPath(rootElem, rowElemPath));
                return rows;
            }

            // addRows only appends when it succeeds. If it fails, rows stays empty and the root
            // becomes the single record below, so this method never returns an empty list.
            addRows(rootElem, rows);

            // If no rows have been found it means that there are no
            // repeating groups (or ancestors of repeating elements)
            // in which case the map contains a single rec and the
            // root is the rec. This is the case for example when a
            // flat file contains a single record in it
            if (rows.isEmpty())
            {
                rows.add(rootElem);
            }

            return rows;
        }

        finally
        {
            ElemNode.endCondValidateAllow();
        }
    }

    /**
     * Never returns null for a non-null elemNode. When the path does not resolve, elemNode itself
     * is returned.
     */
    public RuntimeElemNode resolveRowPath(RuntimeElemNode elemNode, String rowElemPath)
    {
        RuntimeElemNode row = null;
        // If we're working on the root, we just resolve the path
        if (elemNode.isRoot())
        {
            row = (RuntimeElemNode)elemNode.findChildByPath(rowElemPath);
        } else
        {
            // Below the root, only absolute paths are used, with their first level dropped. For
            // example "/Root/Rec/Row" has its next '/' at index 5, giving "/Rec/Row" to resolve
            // under elemNode. A path with a single level such as "/Root", or a relative path,
            // leaves row null.
            if (rowElemPath.startsWith("/")) //$NON-NLS-1$
            {
                // Remove the first level
                int pos = rowElemPath.indexOf('/', 1);
                if (pos > -1)
                {
                    row = (RuntimeElemNode)elemNode.findChildByPath(rowElemPath.substring(pos));
                }
            }
            // else row not under rec node
        }

        if (row == null)
        {
            // Row elem path is invalid - return the initial elem
            return elemNode;
        } else
        {
            return row;
        }
    }

    /*
     * Walk down the tree until all rows have been found, figure out the rows in
     * the struct and put them in the map The order of the rows is from top to
     * bottom. If there are sub-rows these are added by their order from top to
     * bottom. This is considered invalid
     */
    private boolean addRows(RuntimeElemNode elem, List<RuntimeElemNode> rows)
    {
        if (elem.isMap())
        {
            // Don't go through this, if we get to a nested map we have to stop
            return false;
        }

        // Check to see if all following levels are map groups with only
        // one repating element
        for (int i = 0; i < elem.getChildCount(); i++)
        {
            RuntimeElemNode child = (RuntimeElemNode)elem.getChildAt(i);

            if (!child.isGroupContainer() || child.isDimension())
            {
                return false;
            }
        }

        List<RuntimeElemNode> subRows = new ArrayList<RuntimeElemNode>();

        for (int i = 0; i < elem.getChildCount(); i++)
        {
            RuntimeElemNode child = (RuntimeElemNode)elem.getChildAt(i);
            // A repeating child is a row and is not descended into. Unrolled or split MapElemNodes
            // are skipped, not treated as rows.
            if (child.canIterNotRoot())
            {
                // Don't consider unrolled elements
                if (!(child instanceof MapElemNode))
                {
                    subRows.add(child);
                    continue;
                }
                MapElemNode me = (MapElemNode)child;
                if (me.isUnrolledOrSplit())
                {
                    continue;
                }
                subRows.add(child);
            } else
            {
                // A non-repeating child must itself yield rows. If it yields none, this level
                // fails too, and the rows it collected are discarded.
                if (!addRows(child, subRows))
                {
                    return false;
                }
            }
        }

        // If we actually added any sub rows, then they ARE the rows if not
        // this is the row - all the rows have been added already
        if (subRows.size() != 0)
        {
            // Sub-rows are only published to the caller's list after every child succeeded. A
            // later failure therefore never leaves partial rows behind.
            rows.addAll(subRows);

            return true;
        }

        return false;
    }

    /**
     * Rows are matched by path string rather than by identity, so cloned nodes at the same path
     * still count as rows.
     */
    @Override
    public synchronized boolean isRow(RuntimeElemNode elem)
    {
        if (!elem.isGroupContainer())
        {
            return false;
        }

        // This function can be called while a thread is setting up
        // the rows - so we protect against the rows not existing
        if (_rowPaths != null)
        {
            if (_rowPaths.contains(elem.getPathToRoot()))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public Schema getReadSchema()
    {
        return _readSchema;
    }

    @Override
    public void setReadSchema(Schema readSchema)
    {
        _readSchema = readSchema;
    }

    @Override
    public Schema getWriteSchema()
    {
        return _writeSchema;
    }

    @Override
    public void setWriteSchema(Schema writeSchema)
    {
        _writeSchema = writeSchema;
    }

    public String getPathToAncestorInclusive(RuntimeElemNode ancestorElem,
        RuntimeElemNode element)
    {
        // If the element is root, we don't take the name of the
        // ancestor - because we're going to find the elem from the root.
        // THis is ok as long as the ancestor is actually in the hierarchy
        if (element.isRoot())
        {
            return element.getName();
        }

        return ancestorElem.getName() + element.getPathToAncestor(ancestorElem);
    }

    protected boolean isShowDocument(MapExecutionContextInternal ec,
        RuntimeElemNode rootElem)
    {
        // Document display applies only in show mode and only when the struct has a doc ref.
        if (!ec.isShowElem())
        {
            return false;
        }

        if (getDocRefNode(rootElem) != null)
        {
            return true;
        }

        return false;
    }

    protected DocRefNode getDocRefNode(RuntimeElemNode rootElem)
    {
        // A root element without a struct node has no doc ref.
        if (rootElem.getStructNode() == null)
        {
            return null;
        }

        return rootElem.getStructNode().getDocRef(DocRefNode.INPUT,
            rootElem);
    }

    public static boolean isPrettyPrint(Properties outputProps)
    {
        if (outputProps == null)
        {
            return false;
        }

        // Only the standard indent output property is checked; a default
        // indent property added to the properties object would also count
        if (outputProps.getProperty(OutputKeys.INDENT) == null)
        {
            return false;
        }

        // The comparison is exact and case-sensitive. Any value other than "no", including "NO",
        // counts as pretty print.
        if (outputProps.getProperty(OutputKeys.INDENT).equals("no")) //$NON-NLS-1$
        {
            return false;
        }

        return true;
    }

    @Override
    public Object cloneNode(int reason)
    {
        RepRuntimeImpl newRep = null;
        newRep = (RepRuntimeImpl)super.cloneNode(reason);

        // Mark the clone, it shares data with the original
        newRep._cloned = true;

        return newRep;
    }

    @Override
    public boolean isRuntimeOnly()
    {
        // The exec property only forces runtime-only when it equals "true" exactly. A missing
        // property falls through to the runtime's own setting.
        if (StringUtils.equals("true", //$NON-NLS-1$
            (String)RuntimeSupport.getExecProperty(RUNTIME_ONLY_PROPERTY)))
        {
            return true;
        }

        return getRuntime().isRuntimeOnly();
    }

    @Override
    public void doExport(ImportExportContext context) throws IOException
    {
        int version = CURRENT_VERSION;
        // Each property key written here must match the key read in doImportProperties.
        context.exportVersion(NodeTypeNumbers.REP_RUNTIME, version);

        context.exportPropBoolean(_padOutput, RepNode.PADOUTPUT); //$NON-NLS-1$
        context.exportPropString(_encoding, RepNode.ENCODING); //$NON-NLS-1$
        context.exportPropBoolean(_trimInput, RepNode.TRIMINPUT); //$NON-NLS-1$
        context.exportPropInt(_importerVersion, RepNode.IMPORTERVERSION); //$NON-NLS-1$
        context.exportPropString(getRowElemPath(), RepNode.ROWELEMPATH); //$NON-NLS-1$
        context.exportPropBoolean(_enforceZeroScaleOnOutput,
            RepNode.ENFORCE_ZERO_SCALE_ON_OUTPUT); //$NON-NLS-1$
        context.exportPropBoolean(_decimalSignIsImpliedOnOutput,
            RepNode.DECIMAL_SIGN_IS_IMPLIED_ON_OUTPUT); //$NON-NLS-1$
        context.exportPropBoolean(_outputOmitMapEntryKeyValue,
            RepNode.OUTPUTOMITMAPENTRYKEYVALUE); //$NON-NLS-1$
        context.exportPropBoolean(_inputOmitMapEntryKeyValue,
            RepNode.INPUTOMITMAPENTRYKEYVALUE); //$NON-NLS-1$

    }

    @Override
    public void doImportProperties(ImportExportContext context)
        throws IOException
    {
        // Encoding, importer version and the row path go through the setters, so an empty encoding
        // is imported as null.
        context.importVersion(NodeTypeNumbers.REP_RUNTIME,
            CURRENT_VERSION);

        _padOutput = context.importPropBoolean(RepNode.PADOUTPUT); //$NON-NLS-1$
        setEncoding(context.importPropString(RepNode.ENCODING)); //$NON-NLS-1$
        _trimInput = context.importPropBoolean(RepNode.TRIMINPUT); //$NON-NLS-1$
        setImporterVersion(context.importPropInt(RepNode.IMPORTERVERSION)); //$NON-NLS-1$
        setRowElemPath(context.importPropString(RepNode.ROWELEMPATH)); //$NON-NLS-1$
        setEnforceZeroScaleOnOutput(context.importPropBoolean(RepNode.ENFORCE_ZERO_SCALE_ON_OUTPUT)); //$NON-NLS-1$
        setDecimalSignIsImpliedOnOutput(context.importPropBoolean(RepNode.DECIMAL_SIGN_IS_IMPLIED_ON_OUTPUT)); //$NON-NLS-1$
        setOutputOmitMapEntryKeyValue(context.importPropBoolean(RepNode.OUTPUTOMITMAPENTRYKEYVALUE)); //$NON-NLS-1$
        setInputOmitMapEntryKeyValue(context.importPropBoolean(RepNode.INPUTOMITMAPENTRYKEYVALUE)); //$NON-NLS-1$

    }

    @Override
    public String toString()
    {
        return StringUtils.defaultStringNone(_repType);
    }
}
