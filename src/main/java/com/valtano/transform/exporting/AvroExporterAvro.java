package com.valtano.transform.exporting;

import com.valtano.transform.runtime.RuntimeElemNode;

/**
 * This differs from the base only in that choice schemas are never wrapped.
 */
public class AvroExporterAvro
    extends ExporterAvroBase
{

    /**
     * Union schemas are never wrapped in their own record.
     * 
     * @see com.valtano.transform.exporting.ExporterAvroBase#mustWrapChoiceSchema(com.valtano.transform.runtime.RuntimeElemNode)
     */
    @Override
    protected boolean mustWrapChoiceSchema(RuntimeElemNode tdmNode) {
        return false;
    }

}
