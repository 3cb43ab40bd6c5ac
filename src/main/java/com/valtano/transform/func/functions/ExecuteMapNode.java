/*
 * Defines the ExecuteMap function node, which takes a map path name argument and a properties
 * argument and holds a mapPath setting. That setting is offered as an editable bean property and,
 * once set, replaces the inherited text shown in the expression tree. The node takes exactly the
 * two declared arguments, because variable arguments are turned off.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;

import java.beans.PropertyDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecuteMapNode extends FuncNodeImpl
{
private static final Logger _log = LoggerFactory
    .getLogger(ExecuteMapNode.class);

/**
 * Property name passed to the descriptor below; it matches the getMapPath and setMapPath pair.
 */
public static final String MAPPATH = "mapPath";

/**
 * These positions follow the order of the createArg calls in the constructor, so reordering those
 * calls would shift them.
 */
public static final int ARG_MAPPATH = 0;

public static final int ARG_PROPERTIES = 1;

protected String _mapPath;

public ExecuteMapNode(BaseTypeNode parent)
    {
    super(parent);

    setName("ExecuteMap");
    setHelpId("func_executemap");

    setReturnType(44);

    FuncArgNode.createArg(this, "Map Path Name", 2,
        false, true);

    // ARG_PROPERTIES
    FuncArgNode.createArg(this, "Properties", 43,
        true, true);

    _variableArgs = false;
    }

public String getMapPath()
    {
    return _mapPath;
    }

public void setMapPath(String name)
    {
    _mapPath = name;
    }

@Override
protected PropertyDescriptor[] setupPropDescriptors()
    {
    PropertyDescriptor[] pd = new PropertyDescriptor[] { PropertySupport
        .createPropertyDescriptor(getClass(), MAPPATH,
                                  new Object[] { "displayName",
                                      Messages.ExecuteMapNode_Map })
    };

    // The mapPath descriptor is placed ahead of the inherited descriptors.
    return (PropertySupport.combinePds(pd, super.setupPropDescriptors()));
    }

@Override
public String exprTreeDisplayString(ExprNode node)
    {
    // Without a map path the inherited display is used; with path orders/main the tree shows
    // ExecuteMap Map: orders/main.
    if (_mapPath != null)
        {
        return getName() + " Map: " + _mapPath;
        }
    else
        {
        return super.exprTreeDisplayString(node);
        }
    }
}
