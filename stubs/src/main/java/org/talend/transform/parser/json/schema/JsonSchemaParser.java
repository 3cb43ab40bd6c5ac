// Stand-in for the maker's schema parser library (org.talend.transform.parser.json.schema), which can't be had; written from this project's callers.
package org.talend.transform.parser.json.schema;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;

import org.talend.transform.json.schema.JsonSchemaRefResolver;
import org.talend.transform.parser.ParserProgressMonitor;
import org.talend.transform.parser.ParserSources;
import org.talend.transform.parser.XMLNameUtils;
import org.talend.transform.parser.model.*;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Builds the model of JSON Schema documents read with Jackson: a structure for each document that
 * is a schema, and one for each object schema a $ref names or a document defines (definitions,
 * $defs). Properties become elements (names made XML names, the JSON name kept as external name),
 * arrays repeating elements, oneOf/anyOf a choice, allOf the merged properties, additionalProperties
 * without properties a map.
 */
public class JsonSchemaParser {

    protected final JsonSchemaRefResolver _resolver;
    protected final List<String> _warnings = new ArrayList<>();
    protected ModelFolder _folder;
    private List<Pattern> _blacklistedRefs = new ArrayList<>();
    private final Map<URI, ModelType<?>> _refTypes = new HashMap<>();

    public JsonSchemaParser(JsonSchemaRefResolver resolver) {
        _resolver = resolver;
    }

    /**
     * @throws IllegalArgumentException naming the source, when one can't be read or is not JSON
     */
    public JsonSchemaParserResult parse(JsonSchemaParserParameters parms, ParserProgressMonitor pm) {
        _blacklistedRefs = parms.getBlacklistedRefs();
        List<URI> uris = read(parms.getSources(), parms.getSourcesOrigin(), parms.getTargetFolderName(), pm);
        for (URI uri : uris) {
            JsonNode doc = get(uri);
            if (doc.has("type") || doc.has("properties") || doc.has("$ref") || doc.has("items") || doc.has("allOf")
                    || doc.has("oneOf") || doc.has("anyOf")) {
                String path = uri.getPath() == null ? "schema" : uri.getPath().replaceAll(".*/|\\.[^.]*$", "");
                String name = doc.path("title").asText(path.isEmpty() ? "schema" : path);
                ModelElement e = element(name, uri, doc, true);
                _folder.addStructure(new ModelElementStructure(e.getName().getLocalPart(), e));
            }
            for (String defs : new String[] {"definitions", "$defs"}) {
                doc.path(defs).fieldNames().forEachRemaining(k -> refType(ref(uri, defs, k)));
            }
        }
        pm.done();
        return new JsonSchemaParserResult(_folder, _warnings);
    }

    /** Reads the sources into the resolver and makes the target folder; gives the sources' URIs. */
    protected List<URI> read(List<Source> sources, String origin, String targetFolderName, ParserProgressMonitor pm) {
        _folder = new ModelFolder(targetFolderName);
        List<URI> uris = new ArrayList<>();
        pm.beginTask(origin, Math.max(1, sources.size()));
        pm.beginSubTask("Reading", sources.size(), Math.max(1, sources.size()));
        for (Source s : sources) {
            URI uri = ParserSources.uri(s);
            uri = uri != null ? uri : URI.create("source:/" + origin.replaceAll("[^\\w.-]", "_") + uris.size());
            pm.beginItem(uri.toString());
            try {
                _resolver.read(uri, ParserSources.open(s));
            } catch (IOException e) {
                throw new IllegalArgumentException(uri + ": " + e.getMessage(), e);
            }
            uris.add(uri);
            pm.doneItem();
        }
        return uris;
    }

    /** The ref to the node under the given keys in the document of uri. */
    protected static URI ref(URI uri, String... keys) {
        StringBuilder pointer = new StringBuilder();
        for (String k : keys) {
            pointer.append('/').append(k.replace("~", "~0").replace("/", "~1"));
        }
        try {
            return new URI(uri.getScheme(), uri.getSchemeSpecificPart(), pointer.toString());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The node a ref names; null, with a warning, when it can't be read. */
    protected JsonNode get(URI ref) {
        try {
            return _resolver.get(ref);
        } catch (IOException e) {
            _warnings.add("Can't read " + ref + ": " + e.getMessage());
            return null;
        }
    }

    /** An element for a property (or a document root) of the given JSON name. */
    protected ModelElement element(String jsonName, URI base, JsonNode s, boolean required) {
        String name = XMLNameUtils.escape(jsonName);
        ModelElement e = new ModelElement(new QName(name), null).setExternalName(name.equals(jsonName) ? null : jsonName)
                .setDoc(s.path("description").asText(null)).setNillable(s.path("nullable").asBoolean()
                        || s.path("type").isArray() && s.path("type").toString().contains("\"null\""));
        if ("array".equals(typeName(s)) || !s.has("type") && s.has("items")) {
            JsonNode items = s.path("items").isArray() ? s.path("items").path(0) : s.path("items");
            e.setOccurs(s.path("minItems").asLong(0), s.has("maxItems") ? s.path("maxItems").asLong() : ModelElement.UNBOUNDED);
            if ("array".equals(typeName(items))) {
                e.setType(new ModelSequenceType().addElement(element("item", base, items, false).setArrayWrapper(true)));
            } else {
                e.setType(type(base, items));
            }
        } else {
            e.setOccurs(required ? 1 : 0, 1).setType(type(base, s));
        }
        return e;
    }

    private static String typeName(JsonNode s) {
        JsonNode t = s.path("type");
        for (JsonNode n : t.isArray() ? t : List.of(t)) {
            if (n.isTextual() && !n.asText().equals("null")) {
                return n.asText();
            }
        }
        return s.has("properties") || s.has("additionalProperties") ? "object" : s.has("enum") ? "string" : null;
    }

    protected ModelType<?> type(URI base, JsonNode s) {
        if (s.has("$ref")) {
            return refType(base.resolve(s.get("$ref").asText()));
        }
        ModelType<?> t;
        if (s.has("oneOf") || s.has("anyOf")) {
            ModelChoiceType c = new ModelChoiceType();
            int i = 0;
            for (JsonNode alt : s.has("oneOf") ? s.get("oneOf") : s.get("anyOf")) {
                String ref = alt.path("$ref").asText("");
                c.addElement(element(ref.isEmpty() ? "option" + ++i : ref.substring(ref.lastIndexOf('/') + 1), base, alt, true)
                        .setInvisible(true));
            }
            t = c;
        } else if (s.has("allOf") || s.has("properties")) {
            t = fillObject(new ModelSequenceType(), base, s);
        } else {
            t = simpleType(base, s, typeName(s));
        }
        return s.has("description") ? t.setDoc(s.get("description").asText()) : t;
    }

    private ModelType<?> simpleType(URI base, JsonNode s, String type) {
        String format = s.path("format").asText("");
        ModelPrimitiveType<?> p;
        if (type == null) {
            return new ModelAnyType();
        } else if (type.equals("object")) {
            JsonNode ap = s.path("additionalProperties");
            return ap.isObject() ? new ModelMapType().setValueType(type(base, ap)) : new ModelAnyType();
        } else if (type.equals("array")) {
            return new ModelSequenceType().addElement(element("item", base, s, false));
        } else if (type.equals("boolean")) {
            return new ModelBooleanType();
        } else if (type.equals("integer")) {
            p = new ModelIntegerType(format.equals("int32") ? 4 : format.equals("int64") ? 8 : 0, true);
        } else if (type.equals("number")) {
            p = format.equals("float") || format.equals("double") ? new ModelFloatType(format.equals("double"))
                    : new ModelDecimalType();
        } else if (format.equals("date-time") || format.equals("date") || format.equals("time") || format.equals("duration")) {
            p = new ModelDateType(format.equals("date-time") ? ModelDateType.DATE_TIME : format.equals("date")
                    ? ModelDateType.DATE : format.equals("time") ? ModelDateType.TIME : ModelDateType.DURATION);
        } else if (format.equals("byte") || s.path("contentEncoding").asText().equals("base64")) {
            p = new ModelBinaryType(ModelBinaryType.SerializationFormat.BASE64);
        } else {
            p = new ModelStringType().setMinLength(s.has("minLength") ? s.get("minLength").asInt() : null)
                    .setMaxLength(s.has("maxLength") ? s.get("maxLength").asInt() : null);
        }
        s.path("enum").forEach(v -> p.addEnumeration(v.asText(), null));
        return p;
    }

    private ModelGroupType<?> fillObject(ModelGroupType<?> g, URI base, JsonNode s) {
        for (JsonNode part : s.path("allOf")) {
            ModelType<?> t = type(base, part);
            if (t instanceof ModelGroupType) {
                ((ModelGroupType<?>) t).getElements().forEach(g::addElement);
            }
        }
        Set<String> required = new HashSet<>();
        s.path("required").forEach(r -> required.add(r.asText()));
        s.path("properties").fields().forEachRemaining(p -> g.addElement(element(p.getKey(), base, p.getValue(),
                required.contains(p.getKey()))));
        return g;
    }

    /**
     * The type a $ref names, made once: object schemas get a structure named after the ref's last
     * segment. Refs matching a blacklisted pattern are not followed and stand for any content.
     */
    protected ModelType<?> refType(URI ref) {
        ModelType<?> t = _refTypes.get(ref);
        if (t != null) {
            return t;
        }
        if (_blacklistedRefs.stream().anyMatch(p -> p.matcher(ref.toString()).matches())) {
            _warnings.add("Reference " + ref + " is blacklisted: not followed");
            t = new ModelAnyType();
        } else {
            JsonNode n = get(ref);
            String name = ref.getFragment() == null ? "" : ref.getFragment().replaceAll(".*/", "");
            if (n == null) {
                _warnings.add("Reference " + ref + " not found");
                t = new ModelAnyType();
            } else if (!n.has("$ref") && (n.has("properties") || n.has("allOf"))) {
                ModelSequenceType g = new ModelSequenceType().setName(new QName(XMLNameUtils.escape(name.isEmpty() ? "schema" : name)));
                _refTypes.put(ref, g);
                _folder.addStructure(new ModelTypeStructure(g.getName().getLocalPart(), g));
                fillObject(g, ref, n).setDoc(n.path("description").asText(null));
                return g;
            } else {
                _refTypes.put(ref, new ModelAnyType());
                t = type(ref, n);
            }
        }
        _refTypes.put(ref, t);
        return t;
    }
}
