package com.valtano.base;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * The bean properties every node has: its name and description. Subclasses put theirs first and
 * add these with PropertySupport.combinePds.
 */
public class BaseNodeImplBeanInfo extends SimpleBeanInfo
{
    public BaseNodeImplBeanInfo()
    {
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        return new PropertyDescriptor[] {
            PropertySupport.createPropertyDescriptor(BaseNode.class, "name", "displayName", "Name"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            PropertySupport.createPropertyDescriptor(BaseNode.class, "description", "displayName", "Description") }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
