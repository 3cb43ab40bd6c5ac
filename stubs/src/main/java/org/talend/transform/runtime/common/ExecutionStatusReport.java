// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.common;

import java.util.List;

import org.talend.transform.runtime.api.ExecutionStatus;

/**
 * The text form of an execution status, as printed by the command line: the overall severity,
 * then one line per item ("Error 504 input line 3 column 5: text") with its other descriptions
 * and contained items indented below it, then the section.
 */
public class ExecutionStatusReport {

    private static final String NL = System.lineSeparator();

    public static String toString(SeverityLevel level) {
        switch (level) {
        case OK: return "OK";
        case INFO: return "Info";
        case WARN: return "Warning";
        case ERROR: return "Error";
        default: return "Fatal";
        }
    }

    public static String toString(ExecutionStatus status) {
        StringBuffer sb = new StringBuffer();
        sb.append("Overall severity: ").append(toString(status.getHighestSeverityLevel())).append(NL);
        printItems(0, status.getStatusItems(), sb);
        if (status.getSection() != null) {
            sb.append(status.getSection());
        }
        return sb.toString();
    }

    /** Appends each item, indented by indent spaces. */
    public static void printItems(int indent, List<StatusItem> items, StringBuffer sb) {
        if (items != null) {
            for (StatusItem item : items) {
                sb.append(toString(item, indent));
            }
        }
    }

    public static String toString(StatusItem item, int indent) {
        StringBuffer sb = new StringBuffer();
        indent(sb, indent);
        sb.append(toString(SeverityLevel.toSeverityLevel(item.getSeverity()))).append(' ')
            .append(codeToString(item.getCode()));
        if (item.getSide() != 0) {
            sb.append(' ').append(sideToString(item.getSide()));
        }
        if (item.getSystemId() != null) {
            sb.append(' ').append(item.getSystemId());
        }
        if (item.getLineNumber() > 0) {
            sb.append(" line ").append(item.getLineNumber()).append(" column ").append(item.getColumnNumber());
        }
        StringBuffer details = new StringBuffer();
        for (DescriptionItem d : item.getDescriptionItems()) {
            if (d.getReason() == 201 && d.getName() == null) {
                sb.append(": ").append(d.getDescription());
            } else if (d.getDescription() != null) {
                indent(details, indent + 2);
                details.append(toString(d)).append(NL);
            }
        }
        sb.append(NL).append(details);
        printItems(indent + 2, item.getContainedItems(), sb);
        return sb.toString();
    }

    /** "name: description", the reason standing for a missing name. */
    public static String toString(DescriptionItem d) {
        return (d.getName() != null ? d.getName() : reasonToString(d.getReason(), false)) + ": "
               + d.getDescription();
    }

    public static String codeToString(int code) {
        return Integer.toString(code);
    }

    /** 1 input, 2 output. */
    public static String sideToString(int side) {
        return side == 1 ? "input" : side == 2 ? "output" : Integer.toString(side);
    }

    /** The reason's label, or its name as an identifier when forExport. */
    public static String reasonToString(int reason, boolean forExport) {
        String s;
        if (reason >= 101 && reason <= 109) {
            s = "Node";
        } else {
            switch (reason) {
            case 200: s = "Exception"; break;
            case 201: s = "Text"; break;
            case 202: s = "Value"; break;
            case 203: s = "Generated code"; break;
            default: s = "Reason " + reason;
            }
        }
        return forExport ? s.toLowerCase().replace(' ', '_') : s;
    }

    private static void indent(StringBuffer sb, int n) {
        for (int i = 0; i < n; i++) {
            sb.append(' ');
        }
    }
}
