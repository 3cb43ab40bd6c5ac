// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.common;

/**
 * Implemented by readers that know the sections of their input: they place each status item in
 * the section being read and build the sections when the run ends.
 */
public interface StatusSectionProvider {

    /** Places the item in the current section; returns its position there, or null. */
    TypePosition addItemToSection(StatusItem item);

    /** Called once all items are in, before getMainSection. */
    void postProcessSections();

    StatusSection getMainSection();

    /**
     * Where an item is: a description reason (type) and position text, inside the position of the
     * enclosing section.
     */
    class TypePosition {
        private final int _type;
        private final String _position;
        private final TypePosition _parent;

        public TypePosition(int type, String position, TypePosition parent) {
            _type = type;
            _position = position;
            _parent = parent;
        }

        public int getType() {
            return _type;
        }

        public String getPosition() {
            return _position;
        }

        public TypePosition getParentTypePosition() {
            return _parent;
        }
    }
}
