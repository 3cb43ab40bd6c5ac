package com.valtano.transform.report;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.ImportExportContext;
import com.valtano.base.PropertyResultListener;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.map.MapNodeImpl;
import com.valtano.transform.runtime.CreateReportMapOutputStruct;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.StructNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.talend.transform.runtime.api.MapRuntime;

public class ReportMapNodeImpl extends MapNodeImpl implements ReportMapNode
{
    protected ReportNode         _report;

    protected Map<String, Object> _properties;

    /**
     * While set, a nested setInputStruct call goes straight to the superclass instead of being
     * redirected again.
     */
    private boolean              _inSettingInput;

    private static final int     CURRENT_VERSION = 1;

    /**
     * Set in doImportProperties and read in doImportObjects, so properties must be imported before
     * objects.
     */
    private int                  _version;

    public ReportMapNodeImpl(BaseTypeNode type)
    {
        super(type);
    }

    /**
     * The output is the builtin report map struct. Adding it needs the map's state, which is set
     * after construction (for a new map and before an import alike).
     */
    @Override
    public void initNodeState()
    {
        super.initNodeState();
        addBuiltinStruct(CreateReportMapOutputStruct.FREPORT_MAP_OUTPUT, false);
    }

    public boolean isOpenShowsProperties()
    {
        return false;
    }

    @Override
    public MapRuntime getMapRuntime(RuntimeEngineInternal runtime)
    {
        return new ReportMapRuntimeImpl(runtime, this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void getReferencedNodes(Set nodeSet, boolean needSubreferences)
    {
        super.getReferencedNodes(nodeSet, needSubreferences);

        // Only a report backed by a resource adds a dependency; a missing report or resource adds
        // nothing.
        if (getReport() != null && getReport().getResource() != null)
            nodeSet.add(getReport().getResource());
    }

    /**
     * @return Returns the report.
     */
    @Override
    public ReportNode getReport()
    {
        return _report;
    }

    /**
     * @param report The report to set.
     */
    @Override
    public void setReport(ReportNode report)
    {
        _report = report;
    }

    /**
     * @return Returns the properties.
     */
    @Override
    public Map<String, Object> getProperties()
    {
        return _properties;
    }

    /**
     * @param properties The properties to set.
     */
    @Override
    public void setProperties(Map<String, Object> properties)
    {
        _properties = properties;
    }

    /**
     * Override setInputStruct so we make sure that the input struct is added to
     * the map rather than being an input on the left
     */
    @Override
    public void setInputStruct(StructNode structNode)
    {
        try
        {
            if (!_inSettingInput)
            {
                // The struct is added inside the map, and the left input and its map elem are
                // cleared first.
                _inSettingInput = true;
                // Null out the left income struct and corresponding map elem
                super.setInputStruct(null);
                setInputMapElem(null);
                addStructToMap(structNode, true);
            }
            else
            {
                super.setInputStruct(structNode);
            }
        }
        finally
        {
            // Cleared in finally so an exception cannot leave later calls stuck in the nested
            // branch.
            _inSettingInput = false;
        }
    }

    @Override
    public boolean isAllowsInputStruct()
    {
        return false;
    }

    @Override
    public boolean isAllowsShowInput()
    {
        return true;
    }

    @Override
    public boolean isAllowsShowOutput()
    {
        return false;
    }

    @Override
    public boolean isAllowsSelectOutputDoc()
    {
        return false;
    }

    /**
     * @see com.valtano.transform.map.MapNodeImpl#doProperties()
     */
    @Override
    public void doProperties(IBaseTree tree, PropertyResultListener prl,
                             TreeActionComposite cAction)
    {
        super.doProperties(tree, prl, cAction);

        doSave(0);
    }

    /**
     * Export the report reference and properties, then the rest of the map.
     */
    @Override
    public void doExport(ImportExportContext context) throws IOException
    {
        // The version goes first so import can tell which fields follow.
        context.exportVersion(NodeTypeNumbers.MAP_REPORT,
                              CURRENT_VERSION);

        // The report goes out before the properties; import reads the report while reading
        // properties and reads the map while reading objects.
        context.exportPropByRef(_report, REPORT);
        context.exportMapOfStrings(_properties, PROPERTIES);

        super.doExport(context);
    }

    /**
     * Import object properties and properties
     *
     * @throws IOException
     */
    @Override
    public void doImportProperties(ImportExportContext context)
                                                               throws IOException
    {
        _version = context.importVersion(NodeTypeNumbers.MAP_REPORT,
                                         CURRENT_VERSION);

        // Report and properties exist only from version 1 on; older data leaves them unset.
        if (_version >= 1)
        {
            _report = (ReportNode)context.importPropByRef(REPORT,
                                                          NodeTypeNumbers.REPORT);

        }
        super.doImportProperties(context);
    }

    /**
     * Import object references for the properties
     *
     * @throws IOException
     */
    @Override
    public void doImportObjects(ImportExportContext context) throws IOException
    {
        // Relies on the version that doImportProperties has already read.
        if (_version >= 1)
            _properties = context.importMapOfStrings(PROPERTIES,
                                                     new HashMap<String, Object>());

        super.doImportObjects(context);
    }
}
