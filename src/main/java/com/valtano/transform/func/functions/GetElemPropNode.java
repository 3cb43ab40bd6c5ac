/*
 * Defines a function that reports a property of a mapped element, chosen by the int code
 * _property: the name, the level or the byte offset. The Element argument names the element.
 * getElemPath turns it into an identifying path, falling back to the path of the enclosing node
 * when the argument gives none. Execution hands that path to the execution engine to get the byte
 * offset. getPropertyAsConstant and getByteOffsetElemPath expose the same selection outside
 * execute.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprRefCommonNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.util.Util;

import java.beans.PropertyDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetElemPropNode extends FuncNodeImpl
{

    @SuppressWarnings("unused")
    private static final Logger _log = LoggerFactory.getLogger(GetElemPropNode.class);

    public static final String PROPERTY = "property";

    public static final int PROP_NAME = 1;

    public static final int PROP_LEVEL = 2;

    public static final int PROP_BYTE_OFFSET = 3;

    /**
     * Selected property code, starting as PROP_NAME. exprTreeDisplayString indexes
     * PROPERTY_DESCRIPTIONS with it, so it must stay between 1 and 3 for the display to work.
     */
    protected int _property;

    public static final String ARG_ELEMENT = "Element";

    // Contains the argument position of the "element" argument
    protected static int _argElem;

    /**
     * Alternating label and code entries; the label for code c sits at index (c - 1) * 2.
     */
    public static final Object[] PROPERTY_DESCRIPTIONS = new Object[]
    {
            Messages.GetElemPropNode_Name, PROP_NAME, Messages.GetElemPropNode_Level,
            PROP_LEVEL, Messages.GetElemPropNode_ByteOffset,
            PROP_BYTE_OFFSET,
    };

    public GetElemPropNode()
    {
        this(null);
    }

    public GetElemPropNode(BaseTypeNode parent)
    {
        super(parent);
        setReturnType(2);
        setName("GetElementProperty");
        setHelpId("func_getelemprop");
        _variableArgs = false;
        // The Element argument accepts any kind of map element and is left out of default
        // calculation.
        FuncArgNode funcArg = FuncArgNode.createArg(this, ARG_ELEMENT,
                268435456, false, true);

        funcArg.setAllowedMapElems(ExprNode.ELEM_ANY);
        funcArg.setConsiderInDefaultCalculation(false);

        // The element argument is at index 0, which getElemPath reads.
        _argElem = 0;

        _property = PROP_NAME;
    }

    public int getArgElem()
    {
        return _argElem;
    }

    public int getProperty()
    {
        return _property;
    }

    /**
     * Returns the element constant that corresponds to the current property
     * value.
     */
    public String getPropertyAsConstant()
    {
        // The byte offset and the level each map to their own key. PROP_NAME and any unknown code
        // fall to the name key.
        switch (_property) {
            case PROP_BYTE_OFFSET: {
                return "talend.element.property.key.offset";
            }
            case PROP_LEVEL: {
                return "talend.element.property.key.level";
            }
            default:
                return "talend.element.property.key.name";
        }
    }

    public void setProperty(int prop)
    {
        _property = prop;
    }

    // Extracts the identifying path of the element referenced by the element argument
    public String getElemPath(ExprNode parentExpr, ExprNode mainFuncExpr)
    {

        String elemPath = null;

        // When the Element argument is present, its first child is cast to a reference whose
        // target node supplies the identifying path.
        ExprNode arg1 = (ExprNode) parentExpr.getArgValue(_argElem,
            mainFuncExpr);

        if (arg1 != null) {
            ExprRefCommonNode elemRef = (ExprRefCommonNode) arg1
                    .getChildAt(0);
            if (elemRef != null && elemRef.getReferencedNode() != null)
                elemPath = elemRef.getReferencedNode()
                        .getIdentifyingPath();
        }

        if (elemPath == null) {
            // Use the enclosing target element. This happens if the
            // function is embedded in a source param or arg.
            elemPath = parentExpr.getEnclosingNode()
                    .getIdentifyingPath();
        }

        return elemPath;
    }

    public String getByteOffsetElemPath(ExprNode parentExpr,
            ExprNode mainFuncExpr)
    {
        // Returns null unless the byte offset is selected; otherwise it returns the same path as
        // getElemPath.
        if (_property != PROP_BYTE_OFFSET)
            return null;
        return getElemPath(parentExpr, mainFuncExpr);
    }

    @Override
    public Object execute(int instruction, ExprNode parentExpr,
            ExprNode mainFuncExpr, ExecuteContext context)
    {

        // The path is resolved before the switch, whatever property code is selected.
        String elemPath = getElemPath(parentExpr, mainFuncExpr);

        // Only the byte offset is supported; it is provided by the execution engine
        switch (_property) {
            case (PROP_NAME):
                Util.implementmeDie();
                break;
            case (PROP_LEVEL):
                Util.implementmeDie();
                break;
            case (PROP_BYTE_OFFSET):
                // The engine from the passed ExecuteContext supplies the offset for the resolved
                // path.
                return context.getExecutionEngine().getElemOffset(elemPath);
        }

        return null;
    }

    @Override
    public String exprTreeDisplayString(ExprNode parentExpr)
    {
        // For example, _property 3 (PROP_BYTE_OFFSET) gives index 4, the byte-offset label, which
        // is shown in brackets after the name.
        return getName() + " [" + PROPERTY_DESCRIPTIONS[(_property - 1) * 2]
                + "]";
    }

    @Override
    protected PropertyDescriptor[] setupPropDescriptors()
    {
        PropertyDescriptor[] pds = new PropertyDescriptor[] {
                PropertySupport.createPropertyDescriptor(this.getClass(),
                        PROPERTY, new Object[]
                        {
                                "shortDescription", Messages.GetElemPropNode_PropToGet,
                                "displayName", Messages.GetElemPropNode_Prop
                        })
        };
        return PropertySupport.combinePds(pds,
                super.setupPropDescriptors());
    }
}
