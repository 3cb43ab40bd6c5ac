/*
 * Turns a representation name into a new runtime object. The name is resolved through the runtime
 * engine to a RepTypeNode, and that node's type number selects which RepRuntime implementation is
 * built around it. An unknown name and a type number without a case both raise
 * IllegalArgumentException with the same localized message. Every call builds a new instance;
 * nothing is cached.
 */
package com.valtano.transform.runtime.rep;

import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.runtime.Messages;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.RepTypeNode;

import org.eclipse.osgi.util.NLS;

public class RepRuntimeFactory
{
    
    public static RepRuntime createRepRuntime(String repName, RuntimeEngineInternal re) {
        RepTypeNode repTypeNode = re.getRepTypeNode(repName);
        // The engine yields null when it knows no representation of this name.
        if (repTypeNode == null) 
        {
            throw new IllegalArgumentException(NLS.bind(Messages.RuntimeEngineImpl_UnknownRepresentation, repName));
        }
        
        // Any type number without a matching case falls through to the default branch and fails.
        switch (repTypeNode.getTypeNumber())
        {
            case NodeTypeNumbers.REP_AVRO:
                return new AvroRepRuntimeImpl(repTypeNode);

            case NodeTypeNumbers.REP_COBOL:
                return new CobolRepRuntimeImpl(repTypeNode);

            case NodeTypeNumbers.REP_CSV:
                return new CsvRepRuntimeImpl(repTypeNode);

            // REP_MAP is the type that MapRepRuntimeImpl also sets on itself in its constructor.
            case NodeTypeNumbers.REP_MAP:
                return new MapRepRuntimeImpl(repTypeNode);

            case NodeTypeNumbers.REP_DELIMITED:
                return new DelimitedRepRuntimeImpl(repTypeNode);

            case NodeTypeNumbers.REP_EDI:
                return new EdiRepRuntimeImpl(repTypeNode);

            case NodeTypeNumbers.REP_JSON:
                return new JsonRepRuntimeImpl(repTypeNode);

            case NodeTypeNumbers.REP_NCPDP:
                return new NcpdpRepRuntimeImpl(repTypeNode);

            case NodeTypeNumbers.REP_XML:
                return new XmlRepRuntimeImpl(repTypeNode);
            
            case NodeTypeNumbers.REP_IDOCS:
                return new SapIDocsRepRuntimeImpl(repTypeNode);

            case NodeTypeNumbers.REP_HL7V2:
                return new Hl7v2RepRuntimeImpl(repTypeNode);
                
            case NodeTypeNumbers.REP_DATABASE:
                // A database representation gets the same runtime class that
                // DeletedDatabaseRepNode creates for itself.
                return new DeletedDatabaseRepRuntimeImpl(repTypeNode);
            
            default:
                // Uses the same message as an unknown name, so callers cannot tell the two
                // failures apart.
                throw new IllegalArgumentException(NLS.bind(Messages.RuntimeEngineImpl_UnknownRepresentation, repName)); 
        }
    }

}
