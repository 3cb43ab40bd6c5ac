// Stand-in for the maker's IO library (org.talend.transform.io.hl7v2), which can't be had; written from this project's callers.
package org.talend.transform.io.hl7v2;

import java.io.Closeable;
import java.util.List;

import org.apache.avro.Schema;
import org.talend.transform.io.edi.model.EdiNode;
import org.talend.transform.io.edi.model.EdiSchemaToModel;
import org.talend.transform.io.edi.model.SegmentSaxWriter;

/**
 * Writes a document of an HL7 v2 structure as messages with the configured delimiters, each
 * segment ended by CR. MSH-1 and MSH-2 are always the delimiters; values escape them with \F\,
 * \S\, \T\, \R\ and \E\.
 */
public class Hl7v2SaxWriter extends SegmentSaxWriter {

    private final Hl7v2RepConfiguration _config;

    private final char[] _seps;

    public Hl7v2SaxWriter(Schema schema, Hl7v2RepConfiguration config, Closeable out) {
        super(config._rootElem != null ? config._rootElem : new EdiSchemaToModel().asLoop(schema), out, config._encoding);
        _config = config;
        _seps = new char[] { config._fieldDelim, config._repetitionDelim, config._componentDelim,
                config._subComponentDelim };
    }

    @Override
    protected void writeSegment(EdiNode segment, List<Object> parts) throws org.talend.transform.io.SaxWriterException {
        String tag = segment.getTag();
        StringBuilder sb = new StringBuilder(tag);
        if (tag.equals("MSH")) {
            sb.append(_config._fieldDelim).append(_config._componentDelim).append(_config._repetitionDelim)
                    .append(_config._escapeChar).append(_config._subComponentDelim);
            parts = parts.subList(Math.min(2, parts.size()), parts.size());
        }
        String text = join(parts, _seps, 0, this::escape);
        if (!text.isEmpty() || tag.equals("MSH")) {
            sb.append(_config._fieldDelim).append(text);
        }
        write(sb.append('\r').toString());
    }

    private String escape(String value) {
        StringBuilder sb = new StringBuilder();
        String codes = "FSRET";
        String delims = "" + _config._fieldDelim + _config._componentDelim + _config._repetitionDelim + _config._escapeChar
                + _config._subComponentDelim;
        for (char ch : value.toCharArray()) {
            int k = delims.indexOf(ch);
            if (k < 0) {
                sb.append(ch);
            } else {
                sb.append(_config._escapeChar).append(codes.charAt(k)).append(_config._escapeChar);
            }
        }
        return sb.toString();
    }
}
