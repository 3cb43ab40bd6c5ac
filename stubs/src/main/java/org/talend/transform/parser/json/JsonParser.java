// Stand-in for the maker's sample parser library (org.talend.transform.parser.json), which can't be had; written from this project's callers.
package org.talend.transform.parser.json;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.talend.transform.org.json.JSONException;
import org.talend.transform.org.json.JSONTokenerException;
import org.talend.transform.parser.XMLNameUtils;
import org.talend.transform.parser.model.ModelBooleanType;
import org.talend.transform.parser.model.ModelDecimalType;
import org.talend.transform.parser.model.ModelElement;
import org.talend.transform.parser.model.ModelElementStructure;
import org.talend.transform.parser.model.ModelFloatType;
import org.talend.transform.parser.model.ModelFolder;
import org.talend.transform.parser.model.ModelSequenceType;
import org.talend.transform.parser.model.ModelStringType;
import org.talend.transform.parser.model.ModelType;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;

/**
 * Makes the model of a JSON sample document (read with Jackson): one structure whose root element,
 * named after the structure, stands for the top-level value (the items of a top-level array, or
 * each of several top-level values, are merged into it). All values of one member path are
 * merged: objects give a sequence of their members in the order first seen, a member missing from
 * some object is optional, an array makes its member repeat (an array in an array is an "item"
 * array wrapper element), null makes it nillable. Numbers are decimals (doubles when written with
 * an exponent), true/false booleans, strings and mixed values strings. Member names that are not
 * XML names are escaped, keeping the JSON name as external name.
 */
public class JsonParser {

    private static final JsonFactory FACTORY = new JsonFactory()
            .enable(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_COMMENTS);

    /** What the values of one member path had. */
    private static final class Shape {

        final Map<String, Shape> _members = new LinkedHashMap<>();
        Shape _item;
        int _objects;
        boolean _array;
        boolean _nil;
        String _scalar;
        long _min = Long.MAX_VALUE;
        long _max;
    }

    public ModelFolder parse(Reader reader, String name, String targetFolderName) throws JSONException {
        Shape root = new Shape();
        try (com.fasterxml.jackson.core.JsonParser p = FACTORY.createParser(reader)) {
            for (JsonToken t = p.nextToken(); t != null; t = p.nextToken()) {
                value(p, t, root);
            }
        } catch (JsonProcessingException e) {
            JsonLocation loc = e.getLocation();
            throw new JSONTokenerException(e.getOriginalMessage(), loc == null ? -1 : loc.getLineNr(),
                    loc == null ? -1 : loc.getColumnNr(), e);
        } catch (IOException e) {
            throw new JSONException(e.getMessage(), e);
        }
        ModelFolder folder = new ModelFolder(targetFolderName);
        if (root._objects > 0 || root._scalar != null || root._item != null) {
            root._array = false;
            root._min = root._max = 1;
            folder.addStructure(new ModelElementStructure(name, element(name, root)));
        }
        return folder;
    }

    /** Merges the value starting at t into s. */
    private static void value(com.fasterxml.jackson.core.JsonParser p, JsonToken t, Shape s) throws IOException {
        switch (t) {
            case START_OBJECT:
                s._objects++;
                Map<String, Integer> counts = new HashMap<>();
                while (p.nextToken() == JsonToken.FIELD_NAME) {
                    String member = p.getCurrentName();
                    Shape m = s._members.get(member);
                    if (m == null) {
                        m = new Shape();
                        // a member first seen in a later object is optional
                        m._min = s._objects > 1 ? 0 : Long.MAX_VALUE;
                        s._members.put(member, m);
                    }
                    counts.merge(member, 1, Integer::sum);
                    value(p, p.nextToken(), m);
                }
                s._members.forEach((k, m) -> {
                    m._min = Math.min(m._min, counts.getOrDefault(k, 0));
                    m._max = Math.max(m._max, counts.getOrDefault(k, 0));
                });
                break;
            case START_ARRAY:
                s._array = true;
                for (JsonToken i = p.nextToken(); i != JsonToken.END_ARRAY; i = p.nextToken()) {
                    if (i == JsonToken.START_ARRAY) {
                        if (s._item == null) {
                            s._item = new Shape();
                        }
                        value(p, i, s._item);
                    } else {
                        value(p, i, s);
                    }
                }
                break;
            case VALUE_NULL:
                s._nil = true;
                break;
            default:
                String kind = t == JsonToken.VALUE_TRUE || t == JsonToken.VALUE_FALSE ? "boolean"
                        : t == JsonToken.VALUE_NUMBER_INT ? "decimal"
                        : t == JsonToken.VALUE_NUMBER_FLOAT ? p.getText().matches(".*[eE].*") ? "double" : "decimal"
                        : "string";
                if (s._scalar == null || s._scalar.equals(kind)) {
                    s._scalar = kind;
                } else {
                    s._scalar = !s._scalar.equals("string") && !kind.equals("string") && !s._scalar.equals("boolean")
                            && !kind.equals("boolean") ? "decimal" : "string";
                }
        }
    }

    private static ModelElement element(String jsonName, Shape s) {
        String name = XMLNameUtils.escape(jsonName);
        ModelType<?> type;
        if (s._item != null) {
            type = new ModelSequenceType().addElement(element("item", s._item).setArrayWrapper(true));
        } else if (s._objects > 0) {
            ModelSequenceType seq = new ModelSequenceType();
            s._members.forEach((k, m) -> seq.addElement(element(k, m)));
            type = seq;
        } else if ("boolean".equals(s._scalar)) {
            type = new ModelBooleanType();
        } else if ("decimal".equals(s._scalar)) {
            type = new ModelDecimalType();
        } else if ("double".equals(s._scalar)) {
            type = new ModelFloatType(true);
        } else {
            type = new ModelStringType();
        }
        return new ModelElement(new QName(name), type).setExternalName(name.equals(jsonName) ? null : jsonName)
                .setNillable(s._nil).setOccurs(s._array || s._min == 0 ? 0 : 1,
                        s._array || s._max > 1 ? ModelElement.UNBOUNDED : 1);
    }
}
