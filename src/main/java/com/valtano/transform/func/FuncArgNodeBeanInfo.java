/*
 * Supplies property-editor metadata for FuncArgNode. It provides a preferred bean descriptor with
 * a display name and descriptors for four properties: argType, with choices from Types.TYPES_ENUM;
 * exprFuncArg, which is hidden; and variableArgs and optional, which are both read-only. These are
 * combined with the descriptors from the base node bean info.
 */
package com.valtano.transform.func;

import com.valtano.base.BaseNodeImplBeanInfo;
import com.valtano.base.PropertySupport;
import com.valtano.transform.Types;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;

public class FuncArgNodeBeanInfo extends BaseNodeImplBeanInfo {
    private static final Class _class = FuncArgNode.class;

    public BeanDescriptor getBeanDescriptor() {
        return PropertySupport.createBeanDescriptor(_class,
                new Object[] { "preferred",
                        Boolean.TRUE,
                        "displayName",
                        Messages.FuncArgNodeBeanInfo_FuncArg });
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {

        // Each name must match a bean accessor on FuncArgNode; for example, "optional" pairs with
        // isOptional and setOptional. allowedMapElems and considerInDefaultCalculation are not
        // described here.
        PropertyDescriptor[] pd = new PropertyDescriptor[] {
                PropertySupport.createPropertyDescriptor(
                        _class,
                        "argType",
                        new Object[] { "enumerationValues",
                                Types.TYPES_ENUM,
                                "displayName",
                                Messages.FuncArgNodeBeanInfo_ArgType }),
                PropertySupport.createPropertyDescriptor(
                        _class,
                        "exprFuncArg",
                        new Object[] { "hidden", Boolean.TRUE,
                                "displayName", Messages.FuncArgNodeBeanInfo_PointerToExprArg }),
                PropertySupport.createPropertyDescriptor(
                        _class,
                        "variableArgs",
                        new Object[] { "displayName", Messages.FuncArgNodeBeanInfo_IsVarArgs,
                                "readonly", Boolean.TRUE }),
                PropertySupport.createPropertyDescriptor(
                        _class,
                        "optional",
                        new Object[] { "displayName", Messages.FuncArgNodeBeanInfo_IsOptional,
                                "readonly", Boolean.TRUE })

        };
        return PropertySupport.combinePds(pd,
                super.getPropertyDescriptors());
    }
}
