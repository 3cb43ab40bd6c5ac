/*
 * Answers questions that link the representations of a struct node to rep node types. A
 * representation becomes a node type number through one switch, and a type node becomes
 * representations through the inverse switch. Lookups by rep runtime name try the struct's own rep
 * nodes first. If none matches, they fall back to the rep types that can be created under the rep
 * header type.
 */
package com.valtano.transform.rep;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.EditorApi;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.exporting.ExporterAvroBase;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;

import java.util.List;

import org.talend.transform.schema.SchemaExternalConstants.Representation;

public class RepresentationUtils
{
    /**
     * Returns null when either argument is null, or when the name matches neither a rep of the
     * struct nor a registered rep type.
     */
    public static Representation getRepresentation(StructNode structNode, String repRuntimeName)
    {
        if (structNode == null || repRuntimeName == null) {
            return null;
        }

        // A rep already present on the struct wins, and its runtime decides the representation.
        RepNode repNode = structNode.getRepByName(repRuntimeName);
        if (repNode != null) {
            return getRepresentation(repNode);
        }
        else {
            // For a name that only matches a type, the first array entry is taken, so the EDI type
            // gives EDIFACT and never X12.
            Representation[] representations = getCorrespondingRepresentations(repRuntimeName);
            return (representations != null && representations.length > 0) ? representations[0] : null;
        }
    }

    /**
     * The rep node must not be null, since its runtime is read at once.
     */
    public static Representation getRepresentation(RepNode repNode)
    {
        RepRuntime repRuntime = repNode.getRepRuntime();
        return ExporterAvroBase.getRepresentation(repRuntime);
    }

    /**
     * The struct node is not checked for null here; a struct with no default rep gives null.
     */
    public static Representation getDefaultRepresentation(StructNode structNode)
    {
        RepNode repNode = structNode.getDefaultRep();
        if (repNode == null) {
            return null;
        }
        return getRepresentation(repNode);
    }

    // Maps a representation to the type number of its rep node type
    private static int getRepNodeTypeNumber(Representation representation)
    {
        // A null representation, like any unmapped one in the default branch, falls back to the
        // Avro rep type.
        if (representation == null) {
            return NodeTypeNumbers.REP_AVRO;
        }

        switch (representation) {
        case XML:
            return NodeTypeNumbers.REP_XML;

        case JSON:
            return NodeTypeNumbers.REP_JSON;

        case AVRO:
            return NodeTypeNumbers.REP_AVRO;

        // Both EDI flavours share one rep type, so this mapping cannot be reversed one to one.
        case X12:
        case EDIFACT:
            return NodeTypeNumbers.REP_EDI;

        case HL7V2:
            return NodeTypeNumbers.REP_HL7V2;

        case COBOL:
            return NodeTypeNumbers.REP_COBOL;

        case FLAT:
            return NodeTypeNumbers.REP_DELIMITED;

        case CSV:
            return NodeTypeNumbers.REP_CSV;

        case SAP_IDOC:
            return NodeTypeNumbers.REP_IDOCS;

        default:
            return NodeTypeNumbers.REP_AVRO;
        }
    }

    /**
     * Returns whatever the struct holds for the mapped type number, so a null representation looks
     * up the Avro rep.
     */
    public static RepNode getRepNode(StructNode structNode, Representation representation)
    {
        int nodeTypeNumber = getRepNodeTypeNumber(representation);
        return structNode.getRepByType(nodeTypeNumber);
    }

    /**
     * Example: with no EDI rep on the struct, X12 gives the EDI type's name, and getRepresentation
     * maps that name back to EDIFACT.
     */
    public static String getRepRuntimeName(StructNode structNode, Representation representation)
    {
        RepNode repNode = getRepNode(structNode, representation);
        if (repNode != null) {
            return repNode.getName();
        }

        // With no matching rep on the struct, the name comes from the globally registered type, so
        // a name is returned even if the struct lacks that rep.
        int nodeTypeNumber = getRepNodeTypeNumber(representation);
        BaseTypeNode typeNode = EditorApi.getEditorApi().getRuntime().getNodeTypeManager().getType(nodeTypeNumber);
        return typeNode.getName();
    }

    private static Representation[] getCorrespondingRepresentations(String repRuntimeName)
    {
        List<BaseTypeNode> repTypeNodes = getAllRepTypes();
        // A linear scan in which the first type whose name equals the argument (case-sensitive)
        // wins.
        for (BaseTypeNode repType : repTypeNodes) {
            if (repType.getName().equals(repRuntimeName)) {
                return getCorrespondingRepresentations(repType);
            }
        }

        return null;
    }

    private static List<BaseTypeNode> getAllRepTypes()
    {
        // Rep types are taken to be the types that can be created as children of the rep header
        // type.
        BaseTypeNode headerType = EditorApi.getEditorApi().getRuntimeInternal().getType(NodeTypeNumbers.REP_HEADER);
        return headerType.getCreateSubordinateTypes();
    }

    /**
     * Returns a new array on each call, or null for a type number that has no case here.
     */
    public static Representation[] getCorrespondingRepresentations(BaseTypeNode repTypeNode)
    {
        switch (repTypeNode.getTypeNumber()) {
        case NodeTypeNumbers.REP_XML:
            return new Representation[] { Representation.XML };

        case NodeTypeNumbers.REP_JSON:
            return new Representation[] { Representation.JSON };

        case NodeTypeNumbers.REP_AVRO:
            return new Representation[] { Representation.AVRO };

        // EDIFACT is listed first, and callers that take element zero depend on this order.
        case NodeTypeNumbers.REP_EDI:
            return new Representation[] { Representation.EDIFACT, Representation.X12 };

        case NodeTypeNumbers.REP_HL7V2:
            return new Representation[] { Representation.HL7V2 };

        case NodeTypeNumbers.REP_COBOL:
            return new Representation[] { Representation.COBOL };

        case NodeTypeNumbers.REP_DELIMITED:
            return new Representation[] { Representation.FLAT };

        case NodeTypeNumbers.REP_CSV:
            return new Representation[] { Representation.CSV };

        case NodeTypeNumbers.REP_IDOCS:
            return new Representation[] { Representation.SAP_IDOC };

        default:
            return null;
        }
    }
}
