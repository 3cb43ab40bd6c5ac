// Stand-in for Saxon-PE, which can't be had; written from this project's callers. It is the plain
// Saxon-HE configuration: isLicensedFeature answers as the free edition does. The one thing the
// generated queries need from it is the binding of "java:<class>" functions to the public static
// methods of that class, which it adds to Saxon-HE's extension binders.
package com.saxonica.config;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.functions.IntegratedFunctionLibrary;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

public class ProfessionalConfiguration extends Configuration {

    @Override
    public void addExtensionBinders(FunctionLibraryList list) {
        super.addExtensionBinders(list);
        list.addFunctionLibrary(new JavaFunctionLibrary());
    }

    /** saxon:line-number(node) as Saxon-PE has it; -1 when unknown */
    public static int lineNumber(Item node) {
        return node instanceof NodeInfo ? ((NodeInfo)node).getLineNumber() : -1;
    }

    /** saxon:column-number(node) as Saxon-PE has it; -1 when unknown */
    public static int columnNumber(Item node) {
        return node instanceof NodeInfo ? ((NodeInfo)node).getColumnNumber() : -1;
    }

    /**
     * Binds "java:a.b.C" / name#arity to a public static method C.name with that many parameters,
     * and saxon:line-number / saxon:column-number to the methods above.
     */
    private class JavaFunctionLibrary implements FunctionLibrary {

        private Method find(SymbolicName.F name) {
            String uri = name.getComponentName().getURI();
            String local = name.getComponentName().getLocalPart();
            if (uri.equals(NamespaceConstant.SAXON) && local.endsWith("-number")) {
                uri = "java:" + ProfessionalConfiguration.class.getName();
                local = local.startsWith("line") ? "lineNumber" : "columnNumber";
            }
            if (!uri.startsWith("java:")) {
                return null;
            }
            try {
                Class<?> cls = getDynamicLoader().getClass(uri.substring(5), null, null);
                for (Method m : cls != null ? cls.getMethods() : new Method[0]) {
                    int params = m.getParameterCount();
                    if (params > 0 && m.getParameterTypes()[0] == XPathContext.class) {
                        params--;
                    }
                    // In this stub the first public static method with the right name and arity
                    // wins, with a leading XPathContext parameter not counted; Saxon-PE instead
                    // chooses among same-named methods of that arity by how well their parameter
                    // types fit the arguments' types.
                    if (Modifier.isStatic(m.getModifiers()) && params == name.getArity()
                            && m.getName().equals(local)) {
                        return m;
                    }
                }
            } catch (XPathException e) {
                // not a loadable class: the function is not available
            }
            return null;
        }

        @Override
        public boolean isAvailable(SymbolicName.F name) {
            return find(name) != null;
        }

        @Override
        public Expression bind(SymbolicName.F name, Expression[] args, StaticContext env, List<String> reasons) {
            Method method = find(name);
            return method == null ? null : IntegratedFunctionLibrary.makeFunctionCall(new JavaFunction(name, method), args);
        }

        @Override
        public FunctionLibrary copy() {
            return this;
        }
    }

    private static class JavaFunction extends ExtensionFunctionDefinition {
        private final StructuredQName _name;
        private final Method _method;

        JavaFunction(SymbolicName.F name, Method method) {
            _name = name.getComponentName();
            _method = method;
        }

        @Override
        public StructuredQName getFunctionQName() {
            return _name;
        }

        @Override
        public SequenceType[] getArgumentTypes() {
            // In this stub every argument and the result are declared as any sequence, so Saxon
            // does no static type checking or conversion for these calls; Saxon-PE derives the
            // required types from the Java parameter and return types.
            SequenceType[] types = new SequenceType[_method.getParameterCount()];
            java.util.Arrays.fill(types, SequenceType.ANY_SEQUENCE);
            return types;
        }

        @Override
        public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
            return SequenceType.ANY_SEQUENCE;
        }

        @Override
        public boolean hasSideEffects() {
            return true;
        }

        @Override
        public ExtensionFunctionCall makeCallExpression() {
            return new ExtensionFunctionCall() {
                @Override
                public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                    Class<?>[] types = _method.getParameterTypes();
                    int offset = types.length > arguments.length ? 1 : 0;
                    Object[] values = new Object[types.length];
                    if (offset == 1) {
                        values[0] = context;
                    }
                    for (int i = 0; i < arguments.length; i++) {
                        values[i + offset] = toJava(arguments[i], types[i + offset]);
                    }
                    try {
                        return toXPath(_method.invoke(null, values));
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        Throwable cause = e.getCause();
                        throw cause instanceof XPathException ? (XPathException)cause : new XPathException(cause);
                    } catch (IllegalAccessException e) {
                        throw new XPathException(e);
                    }
                }
            };
        }
    }

    private static Object toJava(Sequence seq, Class<?> type) throws XPathException {
        if (type.isArray() || type == ArrayList.class) {
            List<Object> list = new ArrayList<>();
            SequenceIterator it = seq.iterate();
            for (Item item; (item = it.next()) != null;) {
                list.add(toJava(item, type.isArray() ? type.getComponentType() : String.class));
            }
            if (!type.isArray()) {
                return list;
            }
            Object array = java.lang.reflect.Array.newInstance(type.getComponentType(), list.size());
            for (int i = 0; i < list.size(); i++) {
                java.lang.reflect.Array.set(array, i, list.get(i));
            }
            return array;
        }
        if (type == Sequence.class) {
            return seq;
        }
        if (type == Object.class) {
            // a sequence of several items (e.g. a validation report list) or a node is passed as it is
            seq = seq.materialize();
            if (((GroundedValue<?>)seq).getLength() > 1 || seq.head() instanceof NodeInfo) {
                return seq;
            }
        }
        Item item = seq.head();
        if (item == null) {
            return type == boolean.class ? Boolean.FALSE : type.isPrimitive() ? toJava(Int64Value.makeIntegerValue(0), type) : null;
        }
        if (item instanceof ObjectValue && !(type == String.class)) {
            return ((ObjectValue<?>)item).getObject();
        }
        String s = item.getStringValue();
        if (type == String.class || type == Object.class || type == CharSequence.class) {
            return s;
        }
        if (type == int.class || type == Integer.class) {
            return (int)Double.parseDouble(s);
        }
        if (type == long.class || type == Long.class) {
            return (long)Double.parseDouble(s);
        }
        if (type == double.class || type == Double.class) {
            return Double.parseDouble(s);
        }
        if (type == float.class || type == Float.class) {
            return Float.parseFloat(s);
        }
        if (type == boolean.class || type == Boolean.class) {
            return item instanceof BooleanValue ? ((BooleanValue)item).getBooleanValue() : Boolean.parseBoolean(s);
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(s);
        }
        if (type == Item.class) {
            return item;
        }
        throw new XPathException("Cannot pass " + s + " as " + type.getName());
    }

    private static Sequence toXPath(Object value) {
        if (value == null) {
            return EmptySequence.getInstance();
        }
        if (value instanceof Sequence) {
            return (Sequence)value;
        }
        if (value instanceof String) {
            return new StringValue((String)value);
        }
        if (value instanceof Boolean) {
            return BooleanValue.get((Boolean)value);
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short) {
            return Int64Value.makeIntegerValue(((Number)value).longValue());
        }
        if (value instanceof Double || value instanceof Float) {
            return new DoubleValue(((Number)value).doubleValue());
        }
        if (value instanceof BigDecimal) {
            return new BigDecimalValue((BigDecimal)value);
        }
        if (value instanceof java.util.Collection) {
            value = ((java.util.Collection<?>)value).toArray();
        }
        if (value instanceof byte[]) {
            // a Java array is the sequence of its values, here byte values
            byte[] b = (byte[])value;
            value = java.util.stream.IntStream.range(0, b.length).mapToObj(i -> (int)b[i]).toArray();
        }
        if (value instanceof Object[]) {
            List<Item> items = new ArrayList<>();
            for (Object o : (Object[])value) {
                Sequence s = toXPath(o);
                if (s instanceof Item) {
                    items.add((Item)s);
                }
            }
            return new SequenceExtent(items);
        }
        return new ObjectValue<>(value);
    }
}
