/*
 * Static helpers that link Avro schemas to structure representations. getDefaultRep reads the
 * "talend.default.rep" property and, for a union root, agreement among its members. addDefaultRep
 * adds the matching representation node and makes it the default. addStandardReps makes sure XML,
 * JSON and Avro representations exist. No state is kept.
 */
package com.valtano.transform.rep.avro;

import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.edi.EdiRepNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;

import java.util.Arrays;
import java.util.List;

import org.apache.avro.Schema;
import org.talend.transform.schema.SchemaExternalConstants;

public class AvroSchemaRepFactory
{
	/**
	 * The order in which addStandardReps adds the missing representations.
	 */
	private static final List<Integer> STANDARD_REPS = Arrays
			.asList(NodeTypeNumbers.REP_XML, 
					NodeTypeNumbers.REP_JSON,
					NodeTypeNumbers.REP_AVRO);

	/**
	 * X12 and EDIFACT share REP_EDI and differ only by EDI type. Any other value, AVRO included,
	 * gets an Avro representation whose namespace and row element come from the root element.
	 */
	public static RepNode addDefaultRep(StructNode structNode,
			SchemaExternalConstants.Representation defaultRep)
	{
		RepNode repNode = null;
		switch (defaultRep)
		{
		case XML:
			repNode = structNode.addRep(NodeTypeNumbers.REP_XML, null);
			break;
		case JSON:
			repNode = structNode.addRep(NodeTypeNumbers.REP_JSON, null);
			break;
		case X12:
			repNode = structNode.addRep(NodeTypeNumbers.REP_EDI, null);
			((EdiRepNode) repNode).setEdiType(EdiRepNode.EDI_X12);
			break;
		case EDIFACT:
			repNode = structNode.addRep(NodeTypeNumbers.REP_EDI, null);
			((EdiRepNode) repNode).setEdiType(EdiRepNode.EDI_EDIFACT);
			break;					
		case HL7V2:
			repNode = structNode.addRep(NodeTypeNumbers.REP_HL7V2, null);
			break;
		case COBOL:
			repNode = structNode.addRep(NodeTypeNumbers.REP_COBOL, null);
			break;
		case FLAT:
			repNode = structNode.addRep(NodeTypeNumbers.REP_DELIMITED, null);
			break;
		case CSV:
			repNode = structNode.addRep(NodeTypeNumbers.REP_CSV, null);
			break;
		case SAP_IDOC:
			repNode = structNode.addRep(NodeTypeNumbers.REP_IDOCS, null);
			break;
		default:
			repNode = structNode.addRep(NodeTypeNumbers.REP_AVRO, null);
			((AvroRepNode) repNode).setAvroNamespace(structNode.getRootElem()
					.getAvroProps().getAvroNamespace());
			repNode.setRowElem(structNode.getRootElem());
			break;

		}

		structNode.setDefaultRep(repNode);
		return repNode;
	}
	
	public static void addStandardReps(StructNode structNode) {
		for (int standardRep : STANDARD_REPS) {
			// An existing representation is skipped, so a structure whose default is JSON gains
			// only XML and Avro.
			if (structNode.getRepByType(standardRep) != null)
				continue;
			structNode.addRep(standardRep, null);
		}
	}
	
	/**
	 * The property value must equal an enum constant name, because valueOf throws otherwise. For a
	 * union whose members carry XML, nothing and XML, the result is XML. For members carrying XML
	 * and JSON it falls back to defaultRep.
	 */
	public static SchemaExternalConstants.Representation getDefaultRep(
			Schema schema, SchemaExternalConstants.Representation defaultRep)
	{
		String repProp = schema
				.getProp("talend.default.rep");

		// If the root type is a union without the property, look for it on
		// the member types and use it when they agree
		if (repProp == null && schema.getType().equals(Schema.Type.UNION))
		{
			for (Schema subSchema : schema.getTypes())
			{
				String ssRepProp = subSchema
						.getProp("talend.default.rep");
				if (repProp == null)
				{
					repProp = ssRepProp;
				}
				else
				{
					// Already have one, stop if they differ, don't know which
					// to pick
					if (ssRepProp != null && !ssRepProp.equals(repProp))
					{
						repProp = null;
						break;
					}
				}
			}
		}

		return repProp == null ? defaultRep : SchemaExternalConstants.Representation
				.valueOf(repProp);
	}
}
