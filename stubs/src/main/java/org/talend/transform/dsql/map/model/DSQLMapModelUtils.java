// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dsql.map.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.talend.maplang.el.parser.DslEscapeUtils;

/** Navigation of a model and the rules for writing element names in DSQL. */
public class DSQLMapModelUtils {

    /** Query and expression keywords and literals, which can't be plain field names. */
    private static final Set<String> RESERVED = Set.of("select", "from", "unnest", "as", "index", "let", "where",
            "group", "by", "order", "limit", "offset", "entry", "if", "else", "switch", "case", "default", "true",
            "false", "null");

    /** True unless name is a plain identifier: letters, digits and '_', not starting with a digit, no keyword. */
    public static boolean requiresBackticks(String name) {
        if (name.isEmpty() || Character.isDigit(name.charAt(0)) || isReserved(name)) {
            return true;
        }
        return !name.chars().allMatch(c -> DslEscapeUtils.isSupportedCharacterInHPath((char) c));
    }

    private static boolean isReserved(String name) {
        return RESERVED.contains(name.toLowerCase(Locale.ROOT));
    }

    /** name with each backtick escaped by a backslash, so it can stand between backticks. */
    public static String escapeFromBackticks(String name) {
        return name.replace("`", "\\`");
    }

    /** A keyword or literal put between backticks; other names unchanged. */
    public static String escapeReservedDsqlKeywordsAndLiterals(String name) {
        return isReserved(name) ? "`" + name + "`" : name;
    }

    /** The ancestors of elem, the root first. */
    public static List<DSQLMapElem> getAncestors(DSQLMapElem elem) {
        List<DSQLMapElem> list = new ArrayList<>();
        for (DSQLMapElem p = elem.getParent(); p != null; p = p.getParent()) {
            list.add(0, p);
        }
        return list;
    }

    /** Fields or alternatives of a group, the item of an array, the entries of a map, key and value of an entry. */
    public static List<DSQLMapElem> getChildren(DSQLMapElem elem) {
        if (elem instanceof DSQLMapGroupElem) {
            return ((DSQLMapGroupElem<?>) elem).getChildren();
        }
        List<DSQLMapElem> list = new ArrayList<>();
        if (elem instanceof DSQLMapArray) {
            list.add(((DSQLMapArray) elem).getItem());
        } else if (elem instanceof DSQLMapMap) {
            list.add(((DSQLMapMap) elem).getEntries());
        } else if (elem instanceof DSQLMapMapEntry) {
            list.add(((DSQLMapMapEntry) elem).getKey());
            list.add(((DSQLMapMapEntry) elem).getValue());
        } else {
            return Collections.emptyList();
        }
        list.removeIf(e -> e == null);
        return list;
    }

    public static boolean hasChildren(DSQLMapElem elem) {
        return !getChildren(elem).isEmpty();
    }

    public static boolean hasFragment(DSQLMapElem elem) {
        return elem.getDsqlFragment() != null;
    }

    public static boolean isGroup(DSQLMapElem elem) {
        return elem instanceof DSQLMapGroupElem;
    }

    public static boolean isArray(DSQLMapElemBase<?> elem) {
        return elem.getElemType() == DSQLMapElemType.ARRAY;
    }

    public static boolean isArrayOfArray(DSQLMapArray array) {
        return array.getItem() != null && array.getItem().getElemType() == DSQLMapElemType.ARRAY;
    }
}
