// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.maplang.el.parser;

/**
 * DSL content handed to a visitor; the project's visitors refuse it, so it carries nothing here.
 */
public class DslContent {
}
