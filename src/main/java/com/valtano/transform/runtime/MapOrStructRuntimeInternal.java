/*
 * Internal runtime contract for a compiled map or structure, extending the public runtime with
 * state that the execution code shares. Compiled nodes are remembered under an RN_ type code and
 * looked up by index. MapOutputContentHandler, for example, parses that index from an element's IO
 * attribute and fetches the RN_IO_WRITE entry. IO write runtimes come as a default and an
 * override: when an override is set, the handler installs it at document start and ignores
 * per-element runtimes. Namespace maps and containers, the compile context and the database
 * contexts are kept here too.
 */
package com.valtano.transform.runtime;

import com.valtano.base.AppRuntime;
import com.valtano.base.BaseNode;
import com.valtano.base.xquery.CompileContext;
import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.rep.db.DatabaseMainRuntimeContext;
import com.valtano.transform.runtime.func.IoWriteRuntime;
import com.valtano.transform.struct.StructNode;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talend.transform.runtime.api.MapOrStructRuntime;
import org.talend.transform.runtime.api.RuntimeEngine;

public interface MapOrStructRuntimeInternal extends MapOrStructRuntime
{

    // Nodes types we remember
    public static final int RN_VALUES = 0;

    public static final int RN_IO_READ = 1;

    /**
     * Type code under which IO write runtimes are remembered; the output handler calls
     * getRememberedNode with this code and the parsed index, but only when that index is 0 or
     * more.
     */
    public static final int RN_IO_WRITE = 2;

    public static final int RN_VALIDATE_GROUPS = 3;

    public static final int RN_QUALIFIED_ELEMS = 4;

    public static final int RN_QUALIFIED_ELEM_NAMES = 5;

    public static final int RN_VALUES_HASH = 6;

    public static final int RN_STREAM_LOOP_OUTPUT = 7;

    public static final int RN_STREAM_LOOP_INPUT = 8;

    public static final int RN_STREAM_LOOP_EXPR = 9;

    /**
     * Alias for the highest code (9), so valid type codes run from 0 through RN_LAST, ten in all.
     */
    public static final int RN_LAST = RN_STREAM_LOOP_EXPR;

    /**
     * Readable value for the boolean input argument of addNamespaceContainer.
     */
    public static final boolean INPUT = true;

    public RuntimeEngine getRuntime();

    public RuntimeAdaptor getRuntimeAdaptor();

    public CompileContext getCompileContext();

    public boolean isQueryTextReported();

    public void setQueryTextReported(boolean reported);

    public int addRememberedNode(int type, Object node, Object target);

    public void setRememberedNode(int type, Object node, int index);

    public Object getRememberedNode(int type, int index);

    public int getRememberedNodeIndex(int type, Object node);

    public List getRememberedNodes(int type);

    public IoWriteRuntime getDefaultWriteIoRuntime();

    public void setDefaultWriteIoRuntime(IoWriteRuntime ioRuntime);

    public void setOverrideIoWriteRuntime(IoWriteRuntime ioRuntime);

    public IoWriteRuntime getOverrideIoWriteRuntime();

    /**
     * Returns the overridden IO write runtime, or if not specified, the default
     */
    public IoWriteRuntime getOverrideOrDefaultIoWriteRuntime();

    public void compileShowElem(MapExecutionContextInternal mapEc, BaseNode baseNode, StructNode structNode);

    public Map<String, NamespaceNode> getNamespaceMap();

    public void setNamespaceMap(Map<String, NamespaceNode> map);

    public void addNamespaceContainer(NamespaceContainerNode nsContNode, boolean input);

    public Set<NamespaceContainerNode> getNamespaceContainers();

    public void setNamespaceContainers(Set<NamespaceContainerNode> set);

    public boolean hasInputNamespace();

    public String getDefaultNamespace();

    public void setDefaultNamespace(String ns);

    public boolean isOutputToBrowser();

    public default TransformCounters getTransformCounters()
    {
        // Casts getRuntime() to AppRuntime and its counters to TransformCounters, so it throws
        // ClassCastException if either object is another type; the output handler uses it to count
        // IO runtimes up on install and down on finish.
        return (TransformCounters) ((AppRuntime) getRuntime()).getCounters();
    }

    /**
     * Returns a map from the {@link DatabaseNode} instances to their {@link DatabaseMainRuntimeContext}.
     *
     * @return Map<DatabaseNode, DatabaseMainRuntimeContext>
     */
    public Map<DatabaseNode, DatabaseMainRuntimeContext> getDatabaseMainContextMap();

}
