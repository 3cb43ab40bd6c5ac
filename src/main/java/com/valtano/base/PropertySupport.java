package com.valtano.base;

import com.valtano.util.Util;

import java.beans.BeanDescriptor;
import java.beans.FeatureDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * Helpers for BeanInfo classes. Attributes are given as pairs of name and value: "displayName",
 * "shortDescription", "expert", "hidden" and "preferred" set the descriptor's own fields; any
 * other (for example "enumerationValues", pairs of label and value) is stored with setValue.
 */
public class PropertySupport
{
    protected static void applyAttributes(FeatureDescriptor fd, Object[] attrs)
    {
        for (int i = 0; attrs != null && i + 1 < attrs.length; i += 2)
        {
            String key = (String)attrs[i];
            Object value = attrs[i + 1];
            switch (key)
            {
            case "displayName": //$NON-NLS-1$
                fd.setDisplayName((String)value);
                break;
            case "shortDescription": //$NON-NLS-1$
                fd.setShortDescription((String)value);
                break;
            case "expert": //$NON-NLS-1$
                fd.setExpert((Boolean)value);
                break;
            case "hidden": //$NON-NLS-1$
                fd.setHidden((Boolean)value);
                break;
            case "preferred": //$NON-NLS-1$
                fd.setPreferred((Boolean)value);
                break;
            default:
                fd.setValue(key, value);
            }
        }
    }

    public static BeanDescriptor createBeanDescriptor(Class cls, Object[] attrs)
    {
        BeanDescriptor bd = new BeanDescriptor(cls);
        applyAttributes(bd, attrs);
        return bd;
    }

    /** A descriptor of the property of the class; one without a setter is read only. */
    public static PropertyDescriptor createPropertyDescriptor(Class cls, String propName, Object... attrs)
    {
        PropertyDescriptor pd = null;
        try
        {
            pd = new PropertyDescriptor(propName, cls);
        }
        catch (IntrospectionException ex)
        {
            String cap = Character.toUpperCase(propName.charAt(0)) + propName.substring(1);
            for (String getter : new String[] { "get" + cap, "is" + cap }) //$NON-NLS-1$ //$NON-NLS-2$
            {
                try
                {
                    pd = new PropertyDescriptor(propName, cls, getter, null);
                    break;
                }
                catch (IntrospectionException ex1)
                {
                    // try the next form of getter
                }
            }
            if (pd == null)
                Util.impossible("No property " + propName + " in " + cls, ex); //$NON-NLS-1$ //$NON-NLS-2$
        }
        applyAttributes(pd, attrs);
        return pd;
    }

    /** The descriptors of a followed by those of b */
    public static PropertyDescriptor[] combinePds(PropertyDescriptor[] a, PropertyDescriptor[] b)
    {
        if (a == null)
            return b;
        if (b == null)
            return a;
        PropertyDescriptor[] all = new PropertyDescriptor[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** The label of the value in the pairs of label and value; the number itself if not found. */
    public static String findStringFromIntValue(int value, Object[] enumValues)
    {
        for (int i = 0; i + 1 < enumValues.length; i += 2)
        {
            if (((Number)enumValues[i + 1]).intValue() == value)
                return (String)enumValues[i];
        }
        return Integer.toString(value);
    }

    /** The value of the label, as a string; the given string itself if it is not a label. */
    public static String findIntFromStringValue(String label, Object[] enumValues)
    {
        for (int i = 0; i + 1 < enumValues.length; i += 2)
        {
            if (enumValues[i].equals(label))
                return enumValues[i + 1].toString();
        }
        return label;
    }
}
