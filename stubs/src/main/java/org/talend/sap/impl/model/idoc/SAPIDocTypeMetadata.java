// Stand-in for the maker's SAP connector (org.talend.sap), which can't be had, in place of a SAP system connection;
// written from this project's callers. IDoc metadata comes from local JSON descriptions (see impl.SAPConnectionFactory).
package org.talend.sap.impl.model.idoc;

import java.util.ArrayList;
import java.util.List;

import org.talend.sap.model.idoc.ISAPIDocTypeMetadata;
import org.talend.sap.model.idoc.ISAPSegment;
import org.talend.sap.model.idoc.ISAPSegmentField;
import org.talend.sap.model.idoc.ISAPSegmentFieldValue;

/**
 * IDoc type metadata as read (by Gson) from its JSON description:
 * <pre>
 * {"name": "ORDERS05", "extensionName": null, "description": "...", "release": "700",
 *  "segments": [
 *   {"name": "E1EDK01", "definitionName": "E2EDK01005", "description": "...", "minOccurs": 1, "maxOccurs": 1,
 *    "fields": [{"name": "ACTION", "description": "...", "dataType": "CHAR", "length": 3,
 *                "values": [{"value": "000", "description": "..."}]}]},
 *   {"name": "E1EDP01", "minOccurs": 0, "maxOccurs": 999999, "fields": [...]},
 *   {"name": "E1EDP19", "parent": "E1EDP01", "fields": [...]}]}
 * </pre>
 * Segments are listed flat in their IDoc order; "parent" names the parent segment type (none at the
 * top level). maxOccurs defaults to 1, minOccurs to 0.
 */
public class SAPIDocTypeMetadata implements ISAPIDocTypeMetadata {

    private String name;

    private String extensionName;

    private String description;

    private String release;

    private List<Segment> segments = new ArrayList<>();

    private transient List<Segment> topSegments;

    /** Links each segment to its parent and children, by the parent names. */
    public void setUpParentChildRelation() {
        topSegments = new ArrayList<>();
        for (Segment s : segments) {
            s.children = new ArrayList<>();
            Segment parent = s.parent == null ? null
                    : segments.stream().filter(p -> s.parent.equals(p.name)).findFirst().orElse(null);
            if (s.parent != null && parent == null) {
                throw new IllegalArgumentException("Segment " + s.name + ": no parent segment " + s.parent);
            }
            s.parentSegment = parent;
            (parent == null ? topSegments : parent.children).add(s);
        }
    }

    @Override
    public String getName() { return name; }

    @Override
    public String getExtensionName() { return extensionName; }

    @Override
    public String getDescription() { return description; }

    @Override
    public String getRelease() { return release; }

    @Override
    public List<Segment> getSegments() { return topSegments; }

    public static class Segment implements ISAPSegment {
        private String name;
        private String definitionName;
        private String description;
        private String parent;
        private long minOccurs;
        private Long maxOccurs;
        private List<Field> fields = new ArrayList<>();
        private transient Segment parentSegment;
        private transient List<Segment> children;

        @Override
        public String getName() { return name; }

        @Override
        public String getDefinitionName() { return definitionName == null ? name : definitionName; }

        @Override
        public String getDescription() { return description; }

        @Override
        public long getMinOccurs() { return minOccurs; }

        @Override
        public long getMaxOccurs() { return maxOccurs == null ? 1 : maxOccurs; }

        @Override
        public ISAPSegment getParent() { return parentSegment; }

        @Override
        public List<Segment> getChildren() { return children; }

        @Override
        public List<Field> getFields() { return fields; }
    }

    public static class Field implements ISAPSegmentField {
        private String name;
        private String description;
        private String dataType;
        private int length;
        private List<Value> values;

        @Override
        public String getName() { return name; }

        @Override
        public String getDescription() { return description; }

        @Override
        public String getDataType() { return dataType == null ? "CHAR" : dataType; }

        @Override
        public int getLength() { return length; }

        @Override
        public int getValueCount() { return values == null ? 0 : values.size(); }

        @Override
        public ISAPSegmentFieldValue getValue(int index) { return values.get(index); }
    }

    public static class Value implements ISAPSegmentFieldValue {
        private String value;
        private String description;

        @Override
        public String getValue() { return value; }

        @Override
        public String getDescription() { return description; }
    }
}
