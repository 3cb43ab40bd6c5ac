// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.maplang.mql.parser.model;

/**
 * A node of a DSQL query; toString() prints its text, clauses on separate lines, nested parts indented.
 */
abstract class MqlNode {

    abstract void print(StringBuilder sb, String indent);

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        print(sb, "");
        return sb.toString();
    }

    static String newLine(String indent) {
        return "\n" + indent;
    }
}
