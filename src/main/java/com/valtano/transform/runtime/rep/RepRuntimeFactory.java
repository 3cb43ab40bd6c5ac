package com.valtano.transform.runtime.rep;

import com.valtano.transform.runtime.Messages;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.RepTypeNode;

import org.eclipse.osgi.util.NLS;

/**
 * Chooses the runtime class from the type number of the named representation.
 */
public class RepRuntimeFactory
{
    
    /**
     * Never returns null. An unknown name and a type number with no case here both throw
     * IllegalArgumentException with the same message.
     */
    public static RepRuntime createRepRuntime(String repName, RuntimeEngineInternal re) {
        RepTypeNode repTypeNode = re.getRepTypeNode(repName);
        if (repTypeNode == null) 
        {
            throw new IllegalArgumentException(NLS.bind(Messages.RuntimeEngineImpl_UnknownRepresentation, repName));
        }
        
        switch (repTypeNode.getTypeNumber())
        {
            case 179:
                return new AvroRepRuntimeImpl(repTypeNode);

            case 180:
                return new CobolRepRuntimeImpl(repTypeNode);

            case 183:
                return new CsvRepRuntimeImpl(repTypeNode);

            // 178 is the type that MapRepRuntimeImpl also sets on itself in its constructor.
            case 178:
                return new MapRepRuntimeImpl(repTypeNode);

            case 173:
                return new DelimitedRepRuntimeImpl(repTypeNode);

            case 171:
                return new EdiRepRuntimeImpl(repTypeNode);

            case 177:
                return new JsonRepRuntimeImpl(repTypeNode);

            case 176:
                return new NcpdpRepRuntimeImpl(repTypeNode);

            case 172:
                return new XmlRepRuntimeImpl(repTypeNode);
            
            case 181:
                return new SapIDocsRepRuntimeImpl(repTypeNode);

            case 182:
                return new Hl7v2RepRuntimeImpl(repTypeNode);
                
            case 174:
                return new DeletedDatabaseRepRuntimeImpl(repTypeNode);
            
            default:
                throw new IllegalArgumentException(NLS.bind(Messages.RuntimeEngineImpl_UnknownRepresentation, repName)); 
        }
    }

}
