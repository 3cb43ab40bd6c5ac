/*
 * Reuses the Swagger importer unchanged under another class name.
 */
package com.valtano.transform.rep.json;

public class RestAPIDefinitionsImporter extends JsonSwaggerImporter {

}
