package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.ncpdp.NcpdpReader;
import com.valtano.transform.rep.ncpdp.NcpdpWriter;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.util.Serializer;

import java.util.Properties;

import org.talend.transform.io.config.RepConfigBase;

import org.xml.sax.XMLReader;

/**
 * Runtime of the NCPDP representation: documents are read by NcpdpReader and written by
 * NcpdpWriter, which ask this runtime what each element is and which field code it has.
 */
public class NcpdpRepRuntimeImpl extends RepRuntimeImpl
{
    public static final String NAMESPACE = "urn:valtano:rep:ncpdp"; //$NON-NLS-1$

    /** Element kinds for NcpdpWriter: nothing written, header, group, segment, field */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_HEADER = 2;
    public static final int TYPE_GROUP = 3;
    public static final int TYPE_SEGMENT = 4;
    public static final int TYPE_ELEM = 5;

    /** The EDI element types of the NCPDP GXML import (see ElemNode.EDI_ELEM_TYPES) */
    static final int NCPDP_TRANSACTION = 11, NCPDP_SEGMENT = 12, NCPDP_FIELD = 17, NCPDP_ITERATION_FIELD = 18;

    public NcpdpRepRuntimeImpl(BaseTypeNode repTypeNode)
    {
        super(repTypeNode);
        setRepType((RepTypeNode)repTypeNode.findType(NodeTypeNumbers.REP_NCPDP));
    }

    @Override
    public String getNamespaceUri()
    {
        return NAMESPACE;
    }

    @Override
    public boolean isOutputOnlyVisibleElements()
    {
        return true;
    }

    /** The reader emits the root element around the document */
    @Override
    public boolean isNeedsRootElem()
    {
        return true;
    }

    /** The reader and writer convert dates themselves, as for EDI */
    @Override
    public boolean isProvidesDateConverter()
    {
        return true;
    }

    /** NCPDP is read and written by this project's own reader and writer, which need no IO configuration */
    @Override
    public RepConfigBase getRepConfig()
    {
        return null;
    }

    @Override
    public XMLReader getReader(ExecutionStatusInternal results, MapExecutionContextInternal ec, IoRuntime ioRuntime,
        RuntimeElemNode rootElem)
    {
        return new NcpdpReader(this, ioRuntime, ec, rootElem);
    }

    /** The writer's output is set by the caller, as for the other serializers */
    @Override
    public Serializer getWriter(Properties outputProps, MapExecutionContextInternal ec, IoRuntime ioRuntime,
        RuntimeElemNode rootElem)
    {
        return new NcpdpWriter(ec.getExecutionStatusInternal(), this, ioRuntime, ec, null, rootElem);
    }

    /**
     * The kind of the element for writing: the first segment of the document is the transaction
     * header (written without separators), other segments, groups (loops and group elements) and
     * fields get their separators; the root and anything else write nothing.
     */
    public int getElemType(RuntimeElemNode elemNode, String localName)
    {
        if (elemNode.isRoot())
            return TYPE_NONE;
        switch (elemNode.getEdiElemType())
        {
        case ElemNode.EDI_ELEM_SEGMENT:
        case NCPDP_SEGMENT:
            RuntimeElemNode parent = (RuntimeElemNode)elemNode.getParentBaseNode();
            return parent.isRoot() && parent.getReadOnlyChildAt(0) == elemNode ? TYPE_HEADER : TYPE_SEGMENT;
        case ElemNode.EDI_ELEM_LOOP:
        case ElemNode.EDI_ELEM_LOOP_OPT_FIRST_SEG:
        case ElemNode.EDI_ELEM_TRANSACTION:
        case NCPDP_TRANSACTION:
            return TYPE_GROUP;
        case ElemNode.EDI_ELEM_ELEM:
        case ElemNode.EDI_ELEM_COMPOSITE:
        case NCPDP_FIELD:
        case NCPDP_ITERATION_FIELD:
            return TYPE_ELEM;
        default:
            return elemNode.getGroupType() != ElemNode.GROUP_NONE ? TYPE_GROUP : TYPE_NONE;
        }
    }

    /** The field identifier: the two characters that end the element's name (NcpdpReader matches by them) */
    public String getElementCode(RuntimeElemNode elemNode)
    {
        String name = elemNode.getName();
        return name.length() <= 2 ? name : name.substring(name.length() - 2);
    }
}
