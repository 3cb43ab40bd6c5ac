/*
 * Keeps the registry of importer types sorted by ascending order value, and answers lookups
 * against it. Each ImporterType constructed with a runtime adds itself through addImporterType.
 * The visible list drops negative orders. The three getImporterType lookups scan the sorted list
 * and return the first match, or null.
 */
package com.valtano.transform.importing;

import com.valtano.base.BaseTypeNode;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImporterTypeFactory {

    private static final Logger _log = LoggerFactory.getLogger(ImporterTypeFactory.class);

    protected List _allImporterTypes = new ArrayList();

    public void addImporterType(ImporterType it) {
        // Place them in the order they appear in the list (low to high)
        int len = _allImporterTypes.size();
        boolean added = false;
        for (int i = 0; i < len; i++) {
            ImporterType found = (ImporterType) _allImporterTypes.get(i);
            // The new type is inserted before the first entry with an equal or larger order, so
            // equal orders end up newest first. For example, with orders [1,3,5], adding another 3
            // inserts it at index 1, giving [1,3(new),3,5].
            if (found.getOrder() >= it.getOrder()) {
                _allImporterTypes.add(i, it);
                added = true;
                break;
            }
        }
        // Reached when the list is empty or every existing order is smaller, so the type goes at
        // the end.
        if (!added)
            _allImporterTypes.add(it);
    }

    public List getAllImporterTypes() {
        // The backing list itself is returned, so callers see later additions and changes they
        // make affect the registry.
        return _allImporterTypes;
    }

    // Eliminate importer types with a negative order
    public List getAllVisibleImporterTypes() {
        List output = new ArrayList();
        int len = _allImporterTypes.size();
        for (int i = 0; i < len; i++) {
            ImporterType found = (ImporterType) _allImporterTypes.get(i);
            if (found.getOrder() >= 0)
                output.add(found);
        }
        return output;
    }

    public ImporterType getImporterType(BaseTypeNode repTypeNode) {
        List its = getAllImporterTypes();
        int len = its.size();
        for (int i = 0; i < len; i++) {
            ImporterType it = (ImporterType) its.get(i);
            // Matches by reference identity, not equals.
            if (it.getRepType() == repTypeNode)
                return it;
        }
        return null;
    }

    public ImporterType getImporterType(Class importerClass, String reposType) {
        List its = getAllImporterTypes();
        int len = its.size();
        for (int i = 0; i < len; i++) {
            ImporterType it = (ImporterType) its.get(i);
            if (it.getImporterClass() == importerClass) {
                // A type with no import repository type matches any reposType, including null.
                if (it.getImportRepositoryType() == null || it.getImportRepositoryType().equals(reposType))
                    return it;
            }
        }
        return null;
    }

    public ImporterType getImporterType(String shortName) {
        List its = getAllImporterTypes();
        int len = its.size();
        for (int i = 0; i < len; i++) {
            ImporterType it = (ImporterType) its.get(i);
            // A null shortName matches no entry, because equals(null) is false.
            if (it.getShortName().equals(shortName))
                return it;
        }
        return null;
    }

}
