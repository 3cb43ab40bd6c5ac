// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.api;

/**
 * The root folders of a transform project; a folder's order is its index here.
 */
public class ObjectTypes {

    public static final String[] ALL = { "Structures", "Maps", "Map Sets", "Namespace Containers",
        "Functions", "Databases", "Reports", "Sample Data" };
}
