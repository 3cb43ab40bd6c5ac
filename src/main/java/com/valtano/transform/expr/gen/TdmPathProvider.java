package com.valtano.transform.expr.gen;

/**
 * Interface to decide how to convert avro fields (ids) into TDM fields (paths)
 */
public interface TdmPathProvider {

    /**
     * Given an avro path, compute the corresponding tdm path. If the field must not be written, returns null.
     *
     * @param avroPath a field path (id)
     * @return null if the field is not used in the result, a tdm path otherwise
     */
    String getTdmPath(String avroPath);
}
