// Stand-in for the maker's schema parser library (org.talend.transform.parser.edifact), which can't be had; written from this project's callers.
package org.talend.transform.parser.edifact;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.namespace.QName;

import org.talend.transform.parser.ParserProgressMonitor;
import org.talend.transform.parser.model.ModelElement;
import org.talend.transform.parser.model.ModelElementStructure;
import org.talend.transform.parser.model.ModelFolder;
import org.talend.transform.parser.model.ModelSequenceType;
import org.talend.transform.parser.model.ModelStringType;
import org.talend.transform.parser.model.ModelType;
import org.talend.transform.parser.model.ModelType.EdiType;

/**
 * Reads a zip of a UN/EDIFACT directory (zips inside it are read too) into one structure per
 * message. The segment directory (an entry named EDSD*) gives each segment's elements and
 * composites with their components, status and format; every other entry with a segment table
 * (lines "0020   BGM Beginning of message   M   1") is a message, named by the entry up to its
 * first '_' or '.'. Segment groups ("---- Segment group 1 ---- C 99---+") become loops Loop-SGn,
 * closed by the '+' at the end of their last line. Elements are named after their segment and
 * place (BGM01, composite components BGM01-01) and keep the directory's position and code as
 * their EDI sequence and reference. UNH and UNT are known without the directory.
 */
public class EdifactParser {

    private static final String SERVICE_SEGMENTS = String.join("\n",
            "       UNH  MESSAGE HEADER",
            "010    0062 MESSAGE REFERENCE NUMBER                    M    1 an..14",
            "020    S009 MESSAGE IDENTIFIER                          M    1",
            "       0065  Message type                               M      an..6",
            "       0052  Message version number                     M      an..3",
            "       0054  Message release number                     M      an..3",
            "       0051  Controlling agency, coded                  M      an..3",
            "       0057  Association assigned code                  C      an..6",
            "       UNT  MESSAGE TRAILER",
            "010    0074 NUMBER OF SEGMENTS IN THE MESSAGE           M    1 n..6",
            "020    0062 MESSAGE REFERENCE NUMBER                    M    1 an..14");

    private static final Pattern SEGMENT = Pattern.compile("^\\W?\\s+([A-Z][A-Z0-9]{2})\\s{2,}\\S.*$");

    private static final Pattern ELEMENT = Pattern
            .compile("^\\W?(\\d{3})\\s+([A-Z]?\\d{3,4})\\s+(.+?)\\s+([MC])\\s+(\\d+)\\s*(\\S*)\\s*$");

    private static final Pattern COMPONENT = Pattern.compile("^\\W?\\s+(\\d{4})\\s+(.+?)\\s+([MC])\\s+(\\S+)\\s*$");

    private static final Pattern TABLE_SEGMENT = Pattern
            .compile("^\\W?(\\d{4})\\s+([A-Z]{3})\\s+(.+?)\\s+([MC])\\s+(\\d+)\\s*([-+|\\s]*)$");

    private static final Pattern TABLE_GROUP = Pattern
            .compile("^\\W?(\\d{4})\\s+-+\\s*Segment group\\s+(\\d+)\\s*-*\\s*([MC])\\s+(\\d+).*$");

    private static final Pattern FORMAT = Pattern.compile("([an]+)(\\.\\.)?(\\d+)");

    /** One element of a segment: a simple element (no components) or a composite. */
    private static final class Def {
        final String _pos;
        final String _ref;
        final boolean _mandatory;
        final int _repeat;
        final String _format;
        final List<Def> _components = new ArrayList<>();

        Def(String pos, String ref, boolean mandatory, int repeat, String format) {
            _pos = pos;
            _ref = ref;
            _mandatory = mandatory;
            _repeat = repeat;
            _format = format;
        }
    }

    private final Map<String, List<Def>> _segments = new LinkedHashMap<>();

    private final Map<String, String> _messages = new LinkedHashMap<>();

    public static ModelFolder parse(Path zip, String folderName, ParserProgressMonitor monitor) throws IOException {
        EdifactParser parser = new EdifactParser();
        parser.readSegments(SERVICE_SEGMENTS);
        try (InputStream in = Files.newInputStream(zip)) {
            parser.readZip(in);
        }
        ModelFolder folder = new ModelFolder(folderName);
        monitor.beginTask("Parse " + zip.getFileName(), Math.max(1, parser._messages.size()));
        for (Map.Entry<String, String> message : parser._messages.entrySet()) {
            if (monitor.isCancelled()) {
                return null;
            }
            monitor.beginSubTask(message.getKey(), 1, 1);
            monitor.beginItem(message.getKey());
            ModelSequenceType type = parser.message(message.getValue());
            ModelElement root = new ModelElement(new QName(message.getKey()), type.setEdiType(EdiType.TRANSACTION));
            folder.addStructure(new ModelElementStructure(message.getKey(), root));
            monitor.doneItem();
        }
        monitor.done();
        return folder;
    }

    private void readZip(InputStream in) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry entry; (entry = zin.getNextEntry()) != null;) {
            if (entry.isDirectory()) {
                continue;
            }
            byte[] bytes = zin.readAllBytes();
            String name = entry.getName().replaceFirst(".*/", "");
            if (name.toLowerCase().endsWith(".zip")) {
                readZip(new ByteArrayInputStream(bytes));
            } else {
                String text = new String(bytes, StandardCharsets.ISO_8859_1);
                if (name.toUpperCase().startsWith("EDSD")) {
                    readSegments(text);
                } else if (text.lines().anyMatch(l -> TABLE_SEGMENT.matcher(l).matches())) {
                    _messages.put(name.split("[_.]")[0].toUpperCase(), text);
                }
            }
        }
    }

    private void readSegments(String text) {
        List<Def> segment = null;
        Def composite = null;
        for (String line : text.split("\r?\n")) {
            Matcher m;
            if ((m = ELEMENT.matcher(line)).matches() && segment != null) {
                Def def = new Def(m.group(1), m.group(2), m.group(4).equals("M"), Integer.parseInt(m.group(5)), m.group(6));
                segment.add(def);
                composite = def._format.isEmpty() ? def : null;
            } else if ((m = COMPONENT.matcher(line)).matches() && composite != null) {
                composite._components.add(new Def(null, m.group(1), m.group(3).equals("M"), 1, m.group(4)));
            } else if ((m = SEGMENT.matcher(line)).matches()) {
                segment = new ArrayList<>();
                composite = null;
                _segments.put(m.group(1), segment);
            }
        }
    }

    private ModelSequenceType message(String text) {
        ModelSequenceType message = new ModelSequenceType();
        Deque<ModelSequenceType> open = new ArrayDeque<>();
        open.push(message);
        for (String line : text.split("\r?\n")) {
            Matcher m;
            if ((m = TABLE_GROUP.matcher(line)).matches()) {
                ModelSequenceType group = new ModelSequenceType().setEdiType(EdiType.LOOP).setEdiSequence(m.group(1));
                open.peek().addElement(element("Loop-SG" + m.group(2), group, m.group(3), m.group(4)));
                open.push(group);
            } else if ((m = TABLE_SEGMENT.matcher(line)).matches()) {
                String tag = m.group(2);
                open.peek().addElement(element(tag, segment(tag).setEdiSequence(m.group(1)), m.group(4), m.group(5)));
                for (char c : m.group(6).toCharArray()) {
                    if (c == '+' && open.size() > 1) {
                        open.pop();
                    }
                }
            }
        }
        return message;
    }

    private ModelSequenceType segment(String tag) {
        ModelSequenceType segment = new ModelSequenceType().setEdiType(EdiType.SEGMENT).setEdiRef(tag);
        int n = 0;
        for (Def def : _segments.getOrDefault(tag, List.of())) {
            String name = tag + String.format("%02d", ++n);
            ModelType<?> type;
            if (def._components.isEmpty()) {
                type = value(def);
            } else {
                ModelSequenceType composite = new ModelSequenceType().setEdiType(EdiType.COMPOSITE);
                int c = 0;
                for (Def comp : def._components) {
                    c++;
                    composite.addElement(element(name + String.format("-%02d", c),
                            value(comp).setEdiSequence(String.format("%03d", c * 10)), comp._mandatory ? "M" : "C", "1"));
                }
                type = composite;
            }
            segment.addElement(element(name, type.setEdiSequence(def._pos).setEdiRef(def._ref), def._mandatory ? "M" : "C",
                    Integer.toString(def._repeat)));
        }
        return segment;
    }

    private static ModelStringType value(Def def) {
        ModelStringType type = new ModelStringType().setEdiType(EdiType.ELEMENT).setEdiRef(def._ref);
        Matcher m = FORMAT.matcher(def._format);
        if (m.matches()) {
            int size = Integer.parseInt(m.group(3));
            type.setMaxLength(size);
            type.setMinLength(m.group(2) == null ? size : null);
        }
        return type;
    }

    private static ModelElement element(String name, ModelType<?> type, String status, String repeat) {
        return new ModelElement(new QName(name), type).setOccurs(status.equals("M") ? 1 : 0, Long.parseLong(repeat));
    }
}
