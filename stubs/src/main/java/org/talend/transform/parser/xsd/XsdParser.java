// Stand-in for the maker's schema parser library (org.talend.transform.parser.xsd), which can't be had; written from this project's callers.
package org.talend.transform.parser.xsd;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.ws.commons.schema.*;
import org.talend.transform.parser.ParserProgressMonitor;
import org.talend.transform.parser.ParserSources;
import org.talend.transform.parser.model.*;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Reads XML schemas with Apache XmlSchema and builds the model: a structure for each global
 * element, and one for each named complex type except, when optimized, those used by exactly one
 * element (they are expanded there). Types derived from others always get a structure and an
 * xsi:type attribute. Nested groups, wildcards and repeated groups become invisible elements.
 */
public class XsdParser {

    private static final String XSD = XMLConstants.W3C_XML_SCHEMA_NS_URI;
    private static final QName XSI_TYPE = new QName(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "type");

    protected final XsdParserParameters _parms;
    protected final XmlSchemaCollection _coll = new XmlSchemaCollection();
    protected final List<String> _warnings = new ArrayList<>();
    protected final XsdNamespaces _namespaces = new XsdNamespaces();
    private final Map<XmlSchemaComplexType, ModelType<?>> _complexTypes = new LinkedHashMap<>();
    private final Map<ModelType<?>, Integer> _uses = new HashMap<>();
    private final Set<ModelType<?>> _derived = new HashSet<>();
    private final Map<QName, ModelElement> _globalElements = new LinkedHashMap<>();

    protected XsdParser(XsdParserParameters parms) {
        _parms = parms;
        if (parms.getBaseUri() != null) {
            _coll.setBaseUri(parms.getBaseUri());
        }
    }

    /**
     * @throws XmlSchemaException naming the source, when one is not a well-formed schema
     */
    public static XsdParserResult parse(XsdParserParameters parms, ParserProgressMonitor pm) {
        return new XsdParser(parms).run(pm);
    }

    protected XsdParserResult run(ParserProgressMonitor pm) {
        List<Source> sources = _parms.getSources();
        int n = Math.max(1, sources.size());
        pm.beginTask(_parms.getSourcesOrigin(), 2 * n);
        pm.beginSubTask("Reading", n, n);
        Set<XmlSchema> schemas = new LinkedHashSet<>();
        for (Source s : sources) {
            if (pm.isCancelled()) {
                break;
            }
            pm.beginItem(s.getSystemId());
            try {
                schemas.addAll(read(s));
            } catch (XmlSchemaException | IOException e) {
                Throwable c = e;
                while (c.getCause() != null && !(c instanceof SAXParseException)) {
                    c = c.getCause();
                }
                String at = c instanceof SAXParseException ? " (line " + ((SAXParseException) c).getLineNumber()
                        + ", column " + ((SAXParseException) c).getColumnNumber() + ")" : "";
                throw new XmlSchemaException(s.getSystemId() + at + ": " + c.getMessage(), e);
            }
            pm.doneItem();
        }
        for (XmlSchema schema : _coll.getXmlSchemas()) {
            schemas.add(schema);
        }
        schemas.removeIf(s -> XSD.equals(s.getTargetNamespace()) || XMLConstants.XML_NS_URI.equals(s.getTargetNamespace()));

        ModelFolder root = new ModelFolder(_parms.getTargetFolderName());
        pm.beginSubTask("Building", n, 1);
        for (XmlSchema schema : schemas) {
            String tns = schema.getTargetNamespace();
            if (tns != null && !tns.isEmpty()) {
                String prefix = null;
                for (String p : schema.getNamespaceContext().getDeclaredPrefixes()) {
                    if (tns.equals(schema.getNamespaceContext().getNamespaceURI(p)) && (prefix == null || prefix.isEmpty())) {
                        prefix = p;
                    }
                }
                _namespaces.add(tns, prefix, schema.getElementFormDefault() == XmlSchemaForm.QUALIFIED);
            }
            schema.getSchemaTypes().values().stream().filter(t -> t instanceof XmlSchemaComplexType)
                    .forEach(t -> complexType((XmlSchemaComplexType) t));
            schema.getElements().keySet().forEach(this::globalElement);
        }
        _complexTypes.forEach((ct, t) -> {
            if (ct.getQName() != null && !isIgnored(ct.getQName())
                    && (!_parms.isOptimized() || _uses.getOrDefault(t, 0) != 1 || _derived.contains(t))) {
                folder(root, ct.getQName()).addStructure(new ModelTypeStructure(ct.getName(), t));
            }
        });
        _globalElements.forEach((q, e) -> folder(root, q).addStructure(new ModelElementStructure(q.getLocalPart(), e)));
        addStructures(root);
        pm.doneItem();
        pm.done();
        return new XsdParserResult(root, _namespaces, _warnings);
    }

    /** Reads one source into the collection and gives the schemas it holds. */
    protected List<XmlSchema> read(Source s) throws IOException {
        InputSource is = new InputSource();
        URI uri = ParserSources.uri(s);
        is.setSystemId(uri == null ? null : uri.toString());
        Reader r = s instanceof StreamSource ? ((StreamSource) s).getReader() : null;
        if (r != null) {
            is.setCharacterStream(r);
        } else {
            is.setByteStream(ParserSources.open(s));
        }
        return List.of(_coll.read(is));
    }

    /** Adds structures beyond the schemas' global elements and types; none for plain XSD. */
    protected void addStructures(ModelFolder root) {
    }

    private boolean isIgnored(QName name) {
        return _parms.getIgnoreTypes().contains(name.getLocalPart()) || _parms.getIgnoreTypes().contains(name.toString());
    }

    private ModelFolder folder(ModelFolder root, QName name) {
        if (_parms.getFolderHandlerType() != XsdFolderHandlerType.NAMESPACE) {
            return root;
        }
        String prefix = _namespaces.getNs2UniquePrefix().get(name.getNamespaceURI());
        return root.getOrAddSubFolder(prefix == null ? "default" : prefix);
    }

    protected ModelElement globalElement(QName name) {
        ModelElement m = _globalElements.get(name);
        XmlSchemaElement e = _coll.getElementByQName(name);
        if (m == null && e != null) {
            m = new ModelElement(name, null).setFormQualified(!name.getNamespaceURI().isEmpty())
                    .setNillable(e.isNillable()).setDoc(doc(e));
            _globalElements.put(name, m);
            m.setType(elementType(e));
        }
        return m;
    }

    private ModelElement element(XmlSchemaElement e) {
        ModelElement m;
        if (e.isRef()) {
            QName name = e.getRef().getTargetQName();
            ModelElement target = globalElement(name);
            m = new ModelElement(name, target == null ? new ModelAnyType() : null).setTarget(target);
            if (target == null) {
                _warnings.add("Element " + name + " not found");
            }
        } else {
            m = new ModelElement(e.getWireName(), elementType(e));
        }
        return m.setFormQualified(!m.getName().getNamespaceURI().isEmpty()).setNillable(e.isNillable())
                .setOccurs(e.getMinOccurs(), e.getMaxOccurs()).setDoc(doc(e));
    }

    private ModelType<?> elementType(XmlSchemaElement e) {
        QName tn = e.getSchemaTypeName();
        XmlSchemaType st = tn == null ? e.getSchemaType() : _coll.getTypeByQName(tn);
        if (tn != null && XSD.equals(tn.getNamespaceURI())) {
            return builtin(tn.getLocalPart());
        }
        if (st == null) {
            if (tn != null) {
                _warnings.add("Type " + tn + " of element " + e.getQName() + " not found");
            }
            return new ModelAnyType();
        }
        return type(st);
    }

    /** The model of a type; each use of a named complex type counts. */
    protected ModelType<?> type(XmlSchemaType st) {
        if (st instanceof XmlSchemaComplexType) {
            ModelType<?> t = complexType((XmlSchemaComplexType) st);
            if (st.getQName() != null) {
                _uses.merge(t, 1, Integer::sum);
            }
            return t;
        }
        return simpleType((XmlSchemaSimpleType) st);
    }

    private ModelType<?> complexType(XmlSchemaComplexType ct) {
        ModelType<?> t = _complexTypes.get(ct);
        if (t != null) {
            return t;
        }
        XmlSchemaContent c = ct.getContentModel() == null ? null : ct.getContentModel().getContent();
        if (ct.getContentModel() instanceof XmlSchemaSimpleContent) {
            t = simpleContent(c);
            _complexTypes.put(ct, t);
        } else {
            XmlSchemaParticle p = ct.getParticle();
            List<XmlSchemaAttributeOrGroupRef> attrs = ct.getAttributes();
            QName base = null;
            if (c instanceof XmlSchemaComplexContentExtension) {
                XmlSchemaComplexContentExtension x = (XmlSchemaComplexContentExtension) c;
                p = x.getParticle();
                attrs = x.getAttributes();
                base = x.getBaseTypeName();
            } else if (c instanceof XmlSchemaComplexContentRestriction) {
                p = ((XmlSchemaComplexContentRestriction) c).getParticle();
                attrs = ((XmlSchemaComplexContentRestriction) c).getAttributes();
            }
            ModelGroupType<?> g = base == null && p != null && p.getMinOccurs() == 1 && p.getMaxOccurs() == 1
                    ? newGroup(groupParticle(p)) : new ModelSequenceType();
            _complexTypes.put(ct, g);
            XmlSchemaType bt = base == null || XSD.equals(base.getNamespaceURI()) ? null : _coll.getTypeByQName(base);
            if (bt instanceof XmlSchemaComplexType) {
                ModelType<?> b = complexType((XmlSchemaComplexType) bt);
                if (b instanceof ModelGroupType) {
                    addGroup(g, (ModelGroupType<?>) b, 1, 1);
                }
                b.getAttributes().values().forEach(g::addAttribute);
                _derived.add(g);
                g.addAttribute(new ModelAttribute(XSI_TYPE, new ModelStringType()).setFormQualified(true));
            } else if (base != null && bt == null && !XSD.equals(base.getNamespaceURI())) {
                _warnings.add("Base type " + base + " not found");
            }
            if (p != null) {
                addItem(g, p);
            }
            addAttributes(g, attrs);
            t = g;
        }
        t.setName(ct.getQName());
        if (doc(ct) != null) {
            t.setDoc(doc(ct));
        }
        return t;
    }

    private ModelPrimitiveType<?> simpleContent(XmlSchemaContent c) {
        ModelPrimitiveType<?> p;
        if (c instanceof XmlSchemaSimpleContentExtension) {
            XmlSchemaSimpleContentExtension x = (XmlSchemaSimpleContentExtension) c;
            p = primitive(x.getBaseTypeName());
            addAttributes(p, x.getAttributes());
        } else {
            XmlSchemaSimpleContentRestriction r = (XmlSchemaSimpleContentRestriction) c;
            p = r.getBaseType() != null ? simpleType(r.getBaseType()) : primitive(r.getBaseTypeName());
            facets(p, r.getFacets());
            addAttributes(p, r.getAttributes());
        }
        return p;
    }

    /** A new model of a simple type (or of a complex type's simple content) named by its QName. */
    private ModelPrimitiveType<?> primitive(QName name) {
        XmlSchemaType t = name == null || XSD.equals(name.getNamespaceURI()) ? null : _coll.getTypeByQName(name);
        if (t instanceof XmlSchemaSimpleType) {
            return simpleType((XmlSchemaSimpleType) t);
        }
        if (t instanceof XmlSchemaComplexType && ((XmlSchemaComplexType) t).getContentModel() instanceof XmlSchemaSimpleContent) {
            return simpleContent(((XmlSchemaComplexType) t).getContentModel().getContent());
        }
        ModelType<?> b = name == null ? null : builtin(name.getLocalPart());
        if (!(b instanceof ModelPrimitiveType) || !XSD.equals(name.getNamespaceURI())) {
            _warnings.add("Simple type " + name + " not found; taken as string");
            return new ModelStringType();
        }
        return (ModelPrimitiveType<?>) b;
    }

    private ModelPrimitiveType<?> simpleType(XmlSchemaSimpleType st) {
        ModelPrimitiveType<?> p;
        if (st.getQName() != null && XSD.equals(st.getQName().getNamespaceURI())) {
            p = primitive(st.getQName());
        } else if (st.getContent() instanceof XmlSchemaSimpleTypeRestriction) {
            XmlSchemaSimpleTypeRestriction r = (XmlSchemaSimpleTypeRestriction) st.getContent();
            p = r.getBaseType() != null ? simpleType(r.getBaseType()) : primitive(r.getBaseTypeName());
            facets(p, r.getFacets());
        } else {
            p = new ModelStringType();
        }
        if (doc(st) != null) {
            p.setDoc(doc(st));
        }
        return p;
    }

    private void facets(ModelPrimitiveType<?> p, List<XmlSchemaFacet> facets) {
        for (XmlSchemaFacet f : facets) {
            String v = String.valueOf(f.getValue()).trim();
            if (f instanceof XmlSchemaEnumerationFacet) {
                p.addEnumeration(v, doc(f));
            } else if (f instanceof XmlSchemaLengthFacet) {
                p.setMinLength(Integer.valueOf(v)).setMaxLength(Integer.valueOf(v));
            } else if (f instanceof XmlSchemaMinLengthFacet) {
                p.setMinLength(Integer.valueOf(v));
            } else if (f instanceof XmlSchemaMaxLengthFacet) {
                p.setMaxLength(Integer.valueOf(v));
            } else if (f instanceof XmlSchemaTotalDigitsFacet) {
                p.setTotalDigits(Integer.valueOf(v));
            } else if (f instanceof XmlSchemaFractionDigitsFacet) {
                p.setFractionDigits(Integer.valueOf(v));
            }
        }
    }

    /** The model of a built-in XSD type; strings for those with no closer kind. */
    protected static ModelType<?> builtin(String name) {
        switch (name) {
            case "anyType":
                return new ModelAnyType();
            case "boolean":
                return new ModelBooleanType();
            case "decimal":
                return new ModelDecimalType();
            case "float":
            case "double":
                return new ModelFloatType(name.equals("double"));
            case "integer":
            case "nonPositiveInteger":
            case "negativeInteger":
                return new ModelIntegerType(0, true);
            case "nonNegativeInteger":
            case "positiveInteger":
                return new ModelIntegerType(0, false);
            case "long":
            case "int":
            case "short":
            case "byte":
                return new ModelIntegerType(size(name), true);
            case "unsignedLong":
            case "unsignedInt":
            case "unsignedShort":
            case "unsignedByte":
                return new ModelIntegerType(size(name.substring(8).toLowerCase()), false);
            case "dateTime":
                return new ModelDateType(ModelDateType.DATE_TIME);
            case "date":
                return new ModelDateType(ModelDateType.DATE);
            case "time":
                return new ModelDateType(ModelDateType.TIME);
            case "duration":
                return new ModelDateType(ModelDateType.DURATION);
            case "gYear":
                return new ModelDateType("CCYY");
            case "gYearMonth":
                return new ModelDateType("CCYYMM");
            case "gMonth":
                return new ModelDateType("MM");
            case "gMonthDay":
                return new ModelDateType("MMDD");
            case "gDay":
                return new ModelDateType("DD");
            case "base64Binary":
                return new ModelBinaryType(ModelBinaryType.SerializationFormat.BASE64);
            case "hexBinary":
                return new ModelBinaryType(ModelBinaryType.SerializationFormat.HEX);
            default:
                return new ModelStringType();
        }
    }

    private static int size(String integerType) {
        return integerType.equals("long") ? 8 : integerType.equals("int") ? 4 : integerType.equals("short") ? 2 : 1;
    }

    private static XmlSchemaGroupParticle groupParticle(XmlSchemaParticle p) {
        return p instanceof XmlSchemaGroupRef ? ((XmlSchemaGroupRef) p).getParticle() : (XmlSchemaGroupParticle) p;
    }

    private static ModelGroupType<?> newGroup(XmlSchemaGroupParticle gp) {
        return gp instanceof XmlSchemaChoice ? new ModelChoiceType() : gp instanceof XmlSchemaAll ? new ModelAllType()
                : new ModelSequenceType();
    }

    /** Adds a particle's content: elements as they are, groups spliced or wrapped. */
    private void addItem(ModelGroupType<?> g, XmlSchemaParticle p) {
        if (p instanceof XmlSchemaElement) {
            g.addElement(element((XmlSchemaElement) p));
        } else if (p instanceof XmlSchemaAny) {
            g.addElement(new ModelElement(new QName("any"), new ModelAnyType()).setInvisible(true)
                    .setOccurs(p.getMinOccurs(), p.getMaxOccurs()));
        } else {
            XmlSchemaGroupParticle gp = groupParticle(p);
            if (gp == null) {
                _warnings.add("Group " + ((XmlSchemaGroupRef) p).getRefName() + " not found");
                return;
            }
            ModelGroupType<?> inner = newGroup(gp);
            List<?> items = gp instanceof XmlSchemaSequence ? ((XmlSchemaSequence) gp).getItems()
                    : gp instanceof XmlSchemaChoice ? ((XmlSchemaChoice) gp).getItems() : ((XmlSchemaAll) gp).getItems();
            items.forEach(i -> addItem(inner, (XmlSchemaParticle) i));
            addGroup(g, inner, p.getMinOccurs(), p.getMaxOccurs());
        }
    }

    /** Splices a group of the same kind occurring once; else wraps it in an invisible element. */
    private static void addGroup(ModelGroupType<?> g, ModelGroupType<?> inner, long min, long max) {
        if (inner.getClass() == g.getClass() && min == 1 && max == 1) {
            inner.getElements().forEach(g::addElement);
        } else {
            String kind = inner.getClass().getSimpleName();
            g.addElement(new ModelElement(new QName(kind.substring(5, kind.length() - 4).toLowerCase()), inner)
                    .setInvisible(true).setOccurs(min, max));
        }
    }

    private void addAttributes(ModelType<?> t, List<?> attrs) {
        for (Object o : attrs) {
            if (o instanceof XmlSchemaAttributeGroupRef) {
                XmlSchemaAttributeGroup ag = ((XmlSchemaAttributeGroupRef) o).getRef().getTarget();
                if (ag == null) {
                    _warnings.add("Attribute group " + ((XmlSchemaAttributeGroupRef) o).getTargetQName() + " not found");
                } else {
                    addAttributes(t, ag.getAttributes());
                }
            } else if (o instanceof XmlSchemaAttribute && ((XmlSchemaAttribute) o).getUse() != XmlSchemaUse.PROHIBITED) {
                XmlSchemaAttribute a = (XmlSchemaAttribute) o;
                XmlSchemaAttribute d = a.isRef() ? a.getRef().getTarget() : a;
                if (d == null) {
                    _warnings.add("Attribute " + a.getTargetQName() + " not found");
                    continue;
                }
                QName name = a.isRef() ? d.getQName() : a.getWireName();
                ModelPrimitiveType<?> at = d.getSchemaTypeName() != null ? primitive(d.getSchemaTypeName())
                        : d.getSchemaType() != null ? simpleType(d.getSchemaType()) : new ModelStringType();
                String dflt = a.getDefaultValue() != null ? a.getDefaultValue() : d.getDefaultValue();
                String fixed = a.getFixedValue() != null ? a.getFixedValue() : d.getFixedValue();
                t.addAttribute(new ModelAttribute(name, at).setRequired(a.getUse() == XmlSchemaUse.REQUIRED)
                        .setDefaultValue(dflt != null ? dflt : fixed).setFormQualified(!name.getNamespaceURI().isEmpty())
                        .setDoc(doc(a)));
            }
        }
    }

    /** The text of an annotation's documentation, or null. */
    private static String doc(XmlSchemaAnnotated a) {
        if (a.getAnnotation() == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (XmlSchemaAnnotationItem item : a.getAnnotation().getItems()) {
            NodeList markup = item instanceof XmlSchemaDocumentation ? ((XmlSchemaDocumentation) item).getMarkup() : null;
            for (int i = 0; markup != null && i < markup.getLength(); i++) {
                sb.append(markup.item(i).getTextContent());
            }
        }
        String s = sb.toString().trim();
        return s.isEmpty() ? null : s;
    }
}
