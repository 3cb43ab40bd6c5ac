/*
 * Supplies bean metadata for UserFuncNode by returning a bean descriptor that is marked preferred
 * and shows a localized display name; all other bean information comes from FuncNodeBeanInfo.
 */
package com.valtano.transform.func;

import com.valtano.base.PropertySupport;

import java.beans.BeanDescriptor;

/**
 * Contains bean information for {@link UserFuncNode}.
 * 
 */
public class UserFuncNodeBeanInfo extends FuncNodeBeanInfo
{

    private static final Class _class = UserFuncNode.class;

    @Override
    public BeanDescriptor getBeanDescriptor()
    {
        // The object array alternates attribute names and values.
        return PropertySupport
                .createBeanDescriptor(
                    _class,
                    new Object[]
                    { "preferred", Boolean.TRUE, "displayName", Messages.UserFuncNodeBeanInfo_UserFunc }); //$NON-NLS-1$
    }
}
