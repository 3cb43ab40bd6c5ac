// Stand-in for the maker's schema registry client (org.talend.transform.confluent.schema.registry), which can't be had; written from this project's callers.
package org.talend.transform.confluent.schema.registry;

/** One version of a subject of a schema registry, with its schema text (Avro JSON). */
public class ConfluentSchema {

    private final String _subject;

    private final int _version;

    private final String _schema;

    public ConfluentSchema(String subject, int version, String schema) {
        _subject = subject;
        _version = version;
        _schema = schema;
    }

    public String getSubject() {
        return _subject;
    }

    public int getVersion() {
        return _version;
    }

    public String getSchema() {
        return _schema;
    }

    @Override
    public String toString() {
        return _subject + " v" + _version;
    }
}
