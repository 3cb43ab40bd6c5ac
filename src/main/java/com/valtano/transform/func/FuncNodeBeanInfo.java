/*
 * Supplies property-editor metadata for function nodes. It provides a preferred bean descriptor
 * with a display name and descriptors for returnType, iterType, variableArgs, varArgType and
 * allowedMapElems, merged with those of the base node bean info. All descriptors are built against
 * the FuncNode interface, so each property name must match a getter and setter pair declared
 * there.
 */
package com.valtano.transform.func;

import com.valtano.base.BaseNodeImplBeanInfo;
import com.valtano.base.PropertySupport;
import com.valtano.transform.Types;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;

public class FuncNodeBeanInfo extends BaseNodeImplBeanInfo {
    /**
     * Unlike FuncArgNodeBeanInfo, this binds to the interface rather than to a concrete class.
     */
    private static final Class _class = FuncNode.class;

    public BeanDescriptor getBeanDescriptor() {
        return PropertySupport.createBeanDescriptor(_class,
                new Object[] { "preferred",
                        Boolean.TRUE,
                        "displayName",
                        Messages.FuncNodeBeanInfo_Function });
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {

        // returnType, varArgType and allowedMapElems draw their choices from Types.TYPES_ENUM.
        // iterType and variableArgs get no choice list, and neither is marked read-only, whereas
        // variableArgs on FuncArgNode is read-only.
        PropertyDescriptor[] pd = new PropertyDescriptor[] {
                PropertySupport.createPropertyDescriptor(
                        _class,
                        "returnType",
                        new Object[] { "enumerationValues",
                                Types.TYPES_ENUM,
                                "displayName",
                                Messages.FuncNodeBeanInfo_ReturnType }),
                PropertySupport.createPropertyDescriptor(
                        _class,
                        "iterType",
                        new Object[] { "displayName", Messages.FuncNodeBeanInfo_IterType }),

                PropertySupport.createPropertyDescriptor(
                        _class,
                        "variableArgs",
                        new Object[] { "displayName", Messages.FuncNodeBeanInfo_VariableArgs }),
                PropertySupport.createPropertyDescriptor(
                        _class,
                        "varArgType",
                        new Object[] { "enumerationValues",
                                Types.TYPES_ENUM,
                                "displayName",
                                Messages.FuncNodeBeanInfo_VariableArgType }),
                PropertySupport.createPropertyDescriptor(
                        _class,
                        "allowedMapElems",
                        new Object[] { "enumerationValues",
                                Types.TYPES_ENUM,
                                "displayName",
                                Messages.FuncNodeBeanInfo_AllowedMapElems }),
        };

        return PropertySupport.combinePds(pd,
                super.getPropertyDescriptors());
    }
}
