package com.valtano.transform.rep.java;

import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Builds the elements of a structure from a Java bean class: the root is named after the class,
 * each property with a getter and a setter is a child. A property of a simple type is a value of
 * the matching data type; a Collection or array (but byte[]) repeats; a property of another class
 * outside the JDK has the properties of that class as children; any other is a string.
 * Properties of object types are optional.
 */
public final class JavaClassStructReader
{
    private JavaClassStructReader() {
    }

    public static void readClass(Class<?> cls, StructNode structNode) {
        StringBuilder sb = new StringBuilder();
        Set<Class<?>> open = new HashSet<Class<?>>();
        open.add(cls);
        sb.append('<').append(cls.getSimpleName()).append('>');
        properties(cls, sb, open);
        sb.append("</").append(cls.getSimpleName()).append('>');
        try {
            structNode.setElemsFromString(sb.toString());
        }
        catch (Exception e) {
            Util.impossible(e);
        }
    }

    private static void properties(Class<?> cls, StringBuilder sb, Set<Class<?>> open) {
        PropertyDescriptor[] pds;
        try {
            pds = Introspector.getBeanInfo(cls).getPropertyDescriptors();
        }
        catch (IntrospectionException e) {
            Util.impossible(e);
            return;
        }
        for (PropertyDescriptor pd : pds) {
            Method getter = pd.getReadMethod();
            if (getter == null || pd.getWriteMethod() == null) {
                continue;
            }
            Class<?> type = pd.getPropertyType();
            Type generic = getter.getGenericReturnType();
            boolean repeats = false;
            if (type.isArray() && type != byte[].class) {
                repeats = true;
                type = type.getComponentType();
            }
            else if (Collection.class.isAssignableFrom(type)) {
                repeats = true;
                Type arg = generic instanceof ParameterizedType
                    ? ((ParameterizedType)generic).getActualTypeArguments()[0] : null;
                type = arg instanceof Class ? (Class<?>)arg : String.class;
            }
            sb.append('<').append(pd.getName());
            if (repeats) {
                sb.append(" _osdtoccurMaxTimes=\"-1\"");
            }
            // Elements made from the string are optional unless told otherwise
            if (type.isPrimitive() && !repeats) {
                sb.append(" _osdtoccurMinTimes=\"1\"");
            }
            int dataType = dataType(type);
            boolean bean = dataType == 2 && type != String.class && !type.isPrimitive() && !type.isEnum()
                && !type.getName().startsWith("java") && open.add(type);
            if (!bean) {
                sb.append(" _osdtdataType=\"").append(dataType).append("\">");
            }
            else {
                sb.append('>');
                properties(type, sb, open);
                open.remove(type);
            }
            sb.append("</").append(pd.getName()).append('>');
        }
    }

    /** The data type of a Java class; 2 (string) for a class without one. */
    private static int dataType(Class<?> c) {
        if (c == boolean.class || c == Boolean.class) {
            return 1;
        }
        if (c == byte[].class) {
            return 3;
        }
        if (c == char.class || c == Character.class) {
            return 5;
        }
        if (c == byte.class || c == Byte.class) {
            return 10;
        }
        if (c == short.class || c == Short.class) {
            return 11;
        }
        if (c == int.class || c == Integer.class) {
            return 12;
        }
        if (c == long.class || c == Long.class) {
            return 13;
        }
        if (c == float.class || c == Float.class) {
            return 20;
        }
        if (c == double.class || c == Double.class) {
            return 21;
        }
        if (c == BigDecimal.class || c == BigInteger.class) {
            return 22;
        }
        if (c == java.sql.Date.class || c == java.time.LocalDate.class) {
            return 31;
        }
        if (c == java.sql.Time.class || c == java.time.LocalTime.class) {
            return 32;
        }
        if (java.util.Date.class.isAssignableFrom(c) || java.util.Calendar.class.isAssignableFrom(c)
            || c == java.time.LocalDateTime.class || c == java.time.OffsetDateTime.class) {
            return 30;
        }
        return 2;
    }
}
