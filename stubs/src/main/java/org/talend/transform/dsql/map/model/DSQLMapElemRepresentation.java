// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dsql.map.model;

import java.util.Objects;

import org.talend.transform.schema.SchemaExternalConstants.Representation;

/** A representation of a root element: its kind and its configuration as JSON text. */
public class DSQLMapElemRepresentation {

    private final Representation _rep;

    private final String _config;

    public DSQLMapElemRepresentation(Representation rep, String config) {
        _rep = rep;
        _config = config;
    }

    public Representation getRep() {
        return _rep;
    }

    public String getConfig() {
        return _config;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DSQLMapElemRepresentation && _rep == ((DSQLMapElemRepresentation) o)._rep
                && Objects.equals(_config, ((DSQLMapElemRepresentation) o)._config);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_rep, _config);
    }
}
