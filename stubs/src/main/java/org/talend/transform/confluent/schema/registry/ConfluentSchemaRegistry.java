// Stand-in for the maker's schema registry client (org.talend.transform.confluent.schema.registry), which can't be had; written from this project's callers.
package org.talend.transform.confluent.schema.registry;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.talend.transform.common.monitor.ProgressMonitor;

/**
 * Reads the schemas of a registry through its REST API: GET /subjects, then
 * /subjects/{subject}/versions and /subjects/{subject}/versions/{version} for each.
 */
public class ConfluentSchemaRegistry {

    private final ConfluentServer _server;

    public ConfluentSchemaRegistry(ConfluentServer server) {
        _server = server;
    }

    /**
     * Every version of every subject whose schema is an Avro one (the registry's schemaType is
     * absent or AVRO), subjects in the registry's order; stops early when the monitor is canceled.
     *
     * @throws IOException when the registry can't be read or answers with other than JSON
     */
    public List<ConfluentSchema> getAllSchemas(ProgressMonitor pm) throws IOException {
        List<ConfluentSchema> schemas = new ArrayList<>();
        try {
            JSONArray subjects = new JSONArray(_server.get("/subjects"));
            pm.beginTask("Fetching schemas from " + _server.getBaseUrl(), subjects.length());
            for (int i = 0; i < subjects.length() && !pm.isCanceled(); i++) {
                String subject = subjects.getString(i);
                pm.setTaskName(subject);
                String path = "/subjects/" + URLEncoder.encode(subject, StandardCharsets.UTF_8).replace("+", "%20")
                        + "/versions";
                JSONArray versions = new JSONArray(_server.get(path));
                for (int j = 0; j < versions.length() && !pm.isCanceled(); j++) {
                    JSONObject version = new JSONObject(_server.get(path + "/" + versions.getInt(j)));
                    if ("AVRO".equals(version.optString("schemaType", "AVRO"))) {
                        schemas.add(new ConfluentSchema(subject, version.getInt("version"), version.getString("schema")));
                    }
                }
                pm.worked(1);
            }
        } catch (JSONException e) {
            throw new IOException("Unexpected answer of the schema registry " + _server.getBaseUrl() + ": " + e.getMessage(), e);
        } finally {
            pm.done();
        }
        return schemas;
    }
}
