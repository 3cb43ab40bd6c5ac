package com.valtano.base;

import com.valtano.util.Util;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Writes objects as XML events and reads them back from a DOM element tree.
 * <p>
 * The form: every value is an element named after its property. A simple value is the element's
 * text. An object carries {@code class} (when its type asks for it or it has no type), {@code type}
 * (its node type number) and {@code id}, and holds its own values; a second export of the same
 * object is {@code <name ref="id"/>}, and a main node stored in another file is
 * {@code <name path="/project/.../x.xml"/>}. Lists hold {@code item} elements, maps {@code entry}
 * elements with a {@code key}, versions are {@code <_version key="n">v</_version>}. A name that is
 * not an XML name is written as {@code <_ n="name">}. Absent elements read back as null, false or 0.
 * In printable form (a ContentHandler that feeds a map) only the names and values are written.
 */
public class ImportExportContext
{
    private static final Logger _log = LoggerFactory.getLogger(ImportExportContext.class);

    protected static final String VERSION = "_version"; //$NON-NLS-1$
    protected static final String ITEM    = "item";     //$NON-NLS-1$
    protected static final String ENTRY   = "entry";    //$NON-NLS-1$
    protected static final String OTHER   = "_";        //$NON-NLS-1$

    protected AppRuntime _runtime;

    protected ContentHandler _contentHandler;

    protected boolean _printable;

    protected boolean _exportAsCopy;

    protected boolean _makeFirstCharUppercase;

    /** The object written at the top; it is never written by reference. */
    protected Object _topObject;

    protected Map<Object, String> _exportIds = new IdentityHashMap<Object, String>();

    protected Set<Object> _exporting = java.util.Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

    /** The element whose children are read now */
    protected Element _current;

    protected Set<Element> _used = new HashSet<Element>();

    protected Map<String, Element> _idElements = new HashMap<String, Element>();

    protected Map<String, Object> _importedById = new HashMap<String, Object>();

    protected List<ImportExportObject> _imported = new ArrayList<ImportExportObject>();

    protected IFile _file;

    /** The type of the top object when its element names none */
    protected BaseTypeNode _defaultType;

    protected State _state = new State();

    protected Map<Object, Map> _tempStorage = new IdentityHashMap<Object, Map>();

    /** The state of an import: problems found are added to its status. */
    public static class State
    {
        protected MultiStatus _status = new MultiStatus("com.valtano.base", 0, "Import", null); //$NON-NLS-1$ //$NON-NLS-2$

        public MultiStatus getStatus()
        {
            return _status;
        }
    }

    public ImportExportContext(AppRuntime runtime)
    {
        _runtime = runtime;
    }

    public AppRuntime getRuntime()
    {
        return _runtime;
    }

    public State getState()
    {
        return _state;
    }

    public void setContentHandler(ContentHandler ch, boolean printable)
    {
        _contentHandler = ch;
        _printable = printable;
    }

    public boolean isPrintable()
    {
        return _printable;
    }

    public void setExportAsCopy(boolean asCopy)
    {
        _exportAsCopy = asCopy;
    }

    public void setMakeFirstCharUppercase(boolean upper)
    {
        _makeFirstCharUppercase = upper;
    }

    /** Temporary per-object storage, for an object that needs it while it is being exported. */
    public Map createTempStorageMap(Object owner)
    {
        Map map = new HashMap();
        _tempStorage.put(owner, map);
        return map;
    }

    public Map getTempStorageMap(Object owner)
    {
        return _tempStorage.get(owner);
    }

    public void destroyTempStorageMap(Object owner)
    {
        _tempStorage.remove(owner);
    }

    // ------------------------------------------------------------------ export

    /** Writes the XML declaration and sends what is exported next to the writer, as it comes. */
    public void setWriter(Writer writer) throws IOException
    {
        setWriter(writer, false);
    }

    /**
     * The same; XML 1.1 lets control characters in values be written as character references
     * (XML 1.0 has no way to write them; they become U+FFFD).
     */
    public void setWriter(Writer writer, boolean xml11) throws IOException
    {
        writer.write("<?xml version=\"" + (xml11 ? "1.1" : "1.0") + "\" encoding=\"UTF-8\"?>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        setContentHandler(new XmlWriterHandler(writer, xml11), false);
    }

    protected String tagName(String name)
    {
        if (_makeFirstCharUppercase && name.length() > 0)
            name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        return name;
    }

    protected static boolean isXmlName(String name)
    {
        if (name == null || name.isEmpty() || !(Character.isLetter(name.charAt(0)) || name.charAt(0) == '_'))
            return false;
        for (int i = 1; i < name.length(); i++)
        {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '-' && c != '.')
                return false;
        }
        return !name.regionMatches(true, 0, "xml", 0, 3); //$NON-NLS-1$
    }

    protected void start(String name, AttributesImpl attrs) throws IOException
    {
        String tag = tagName(name);
        if (!isXmlName(tag))
        {
            attrs.addAttribute("", "n", "n", "CDATA", name); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            tag = OTHER;
        }
        try
        {
            _contentHandler.startElement("", tag, tag, attrs); //$NON-NLS-1$
        }
        catch (SAXException ex)
        {
            throw new IOException(ex);
        }
    }

    protected void end(String name) throws IOException
    {
        String tag = tagName(name);
        if (!isXmlName(tag))
            tag = OTHER;
        try
        {
            _contentHandler.endElement("", tag, tag); //$NON-NLS-1$
        }
        catch (SAXException ex)
        {
            throw new IOException(ex);
        }
    }

    protected void text(String text) throws IOException
    {
        try
        {
            _contentHandler.characters(text.toCharArray(), 0, text.length());
        }
        catch (SAXException ex)
        {
            throw new IOException(ex);
        }
    }

    protected void element(String name, String value, AttributesImpl attrs) throws IOException
    {
        start(name, attrs == null ? new AttributesImpl() : attrs);
        if (value != null)
            text(value);
        end(name);
    }

    protected static AttributesImpl attr(String name, String value)
    {
        AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute("", name, name, "CDATA", value); //$NON-NLS-1$ //$NON-NLS-2$
        return attrs;
    }

    /** Each level of a class hierarchy writes its own version under its own key. */
    public void exportVersion(int key, int version) throws IOException
    {
        if (!_printable)
            element(VERSION, Integer.toString(version), attr("key", Integer.toString(key))); //$NON-NLS-1$
    }

    public void exportPropString(String value, String name) throws IOException
    {
        if (value != null)
            element(name, value, null);
    }

    public void exportString(String value, String name) throws IOException
    {
        exportPropString(value, name);
    }

    public void exportPropBoolean(boolean value, String name) throws IOException
    {
        element(name, Boolean.toString(value), null);
    }

    public void exportPropInt(int value, String name) throws IOException
    {
        element(name, Integer.toString(value), null);
    }

    public void exportPropLong(long value, String name) throws IOException
    {
        element(name, Long.toString(value), null);
    }

    /** A main node stored elsewhere, written as its workspace path. */
    public void exportPropByRef(BaseMainNode node, String name) throws IOException
    {
        if (node != null && node.getResource() != null)
            element(name, node.getResource().getFullPath().toPortableString(), null);
    }

    public void exportObject(Object obj, String name) throws IOException
    {
        if (obj == null)
            return;
        if (!(obj instanceof ImportExportObject))
        {
            // A plain value: its class tells how to read it back
            AttributesImpl attrs = new AttributesImpl();
            if (!_printable && !(obj instanceof String))
                attrs.addAttribute("", "class", "class", "CDATA", obj.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            element(name, Util.valueToString(obj), attrs);
            return;
        }

        ImportExportObject ieo = (ImportExportObject)obj;
        if (_exporting.contains(obj) && (_printable || _exportAsCopy))
            return;
        String id = _exportIds.get(obj);
        if (id != null)
        {
            if (!_printable && !_exportAsCopy)
                element(name, null, attr("ref", id)); //$NON-NLS-1$
            return;
        }

        if (_topObject == null)
            _topObject = obj;
        else if (ieo.isReposNode() && !_printable)
        {
            IFile file = ((BaseNode)ieo).getResource();
            if (file != null)
                element(name, null, attr("path", file.getFullPath().toPortableString())); //$NON-NLS-1$
            return;
        }

        AttributesImpl attrs = new AttributesImpl();
        if (!_printable)
        {
            BaseTypeNode type = ieo.getBaseTypeNode(this);
            if (type == null || type.isExportClassName() || !obj.getClass().equals(type.getNodeClass()))
                attrs.addAttribute("", "class", "class", "CDATA", obj.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            if (type != null)
                attrs.addAttribute("", "type", "type", "CDATA", Integer.toString(type.getTypeNumber())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            if (!_exportAsCopy)
            {
                id = Integer.toString(_exportIds.size() + 1);
                _exportIds.put(obj, id);
                attrs.addAttribute("", "id", "id", "CDATA", id); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
        }

        // Options an object sets for itself hold for its own values only
        boolean saveCopy = _exportAsCopy;
        boolean saveUpper = _makeFirstCharUppercase;
        start(name, attrs);
        _exporting.add(obj);
        try
        {
            ieo.doExport(this);
        }
        finally
        {
            _exporting.remove(obj);
            _exportAsCopy = saveCopy;
            _makeFirstCharUppercase = saveUpper;
        }
        end(name);
    }

    /** The children of an object: all of them, including those kept while deleted. */
    public void exportChildren(ImportExportObject obj, String name) throws IOException
    {
        int len = obj.getAllChildCount();
        if (len == 0)
            return;
        // Printable: each child is an element of the list's name, as the status structures have them
        if (_printable)
        {
            for (int i = 0; i < len; i++)
                exportObject(obj.getAllChildAtIE(i), name);
            return;
        }
        start(name, new AttributesImpl());
        for (int i = 0; i < len; i++)
            exportObject(obj.getAllChildAtIE(i), ITEM);
        end(name);
    }

    public void exportList(List list, String name) throws IOException
    {
        if (list == null)
            return;
        if (_printable)
        {
            for (Object item : list)
                exportObject(item, name);
            return;
        }
        start(name, new AttributesImpl());
        for (Object item : list)
        {
            if (item == null)
                element(ITEM, null, attr("nil", "true")); //$NON-NLS-1$ //$NON-NLS-2$
            else
                exportObject(item, ITEM);
        }
        end(name);
    }

    public void exportArray(Object[] array, String name) throws IOException
    {
        if (array != null)
            exportList(java.util.Arrays.asList(array), name);
    }

    public void exportListOfStrings(List<String> list, String name) throws IOException
    {
        exportList(list, name);
    }

    public void exportMapOfStrings(Map<String, ?> map, String name) throws IOException
    {
        if (map == null)
            return;
        start(name, new AttributesImpl());
        for (Map.Entry<String, ?> entry : map.entrySet())
        {
            element(ENTRY, entry.getValue() == null ? null : entry.getValue().toString(),
               attr("key", entry.getKey())); //$NON-NLS-1$
        }
        end(name);
    }

    // ------------------------------------------------------------------ import

    /** Indexes every element with an id so references forward in the file can be read early. */
    protected void indexIds(Element e)
    {
        if (e.hasAttribute("id")) //$NON-NLS-1$
            _idElements.put(e.getAttribute("id"), e); //$NON-NLS-1$
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element)
                indexIds((Element)n);
        }
    }

    /**
     * Reads the object written as the given top element. Every object read gets doImportEnd once
     * the whole tree is in.
     */
    public Object importTop(Element top) throws IOException
    {
        indexIds(top);
        Object obj = readObject(top);
        for (ImportExportObject ieo : _imported)
            ieo.doImportEnd(this);
        return obj;
    }

    protected static String nameOf(Element e)
    {
        return OTHER.equals(e.getTagName()) ? e.getAttribute("n") : e.getTagName(); //$NON-NLS-1$
    }

    /** The first child of the current element with that name not read yet */
    protected Element take(String name)
    {
        if (_current == null)
            return null;
        for (Node n = _current.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && name.equals(nameOf((Element)n)) && !_used.contains(n))
            {
                _used.add((Element)n);
                return (Element)n;
            }
        }
        return null;
    }

    protected Element peek(String name)
    {
        Element e = take(name);
        _used.remove(e);
        return e;
    }

    protected static List<Element> childElements(Element e)
    {
        List<Element> list = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element)
                list.add((Element)n);
        }
        return list;
    }

    public boolean propExists(String name)
    {
        return peek(name) != null;
    }

    /** The version written under the key, 0 when none was written. */
    public int importVersion(int key, int currentVersion)
    {
        for (Node n = _current == null ? null : _current.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && VERSION.equals(((Element)n).getTagName())
               && Integer.toString(key).equals(((Element)n).getAttribute("key")) && !_used.contains(n)) //$NON-NLS-1$
            {
                _used.add((Element)n);
                int version = Integer.parseInt(n.getTextContent().trim());
                if (version > currentVersion)
                    _log.warn("Version " + version + " of " + key + " is newer than " + currentVersion); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                return version;
            }
        }
        return 0;
    }

    /**
     * The next value written under the name; once all are read, a read again gives the last one
     * (a subclass may read again what its superclass read, e.g. ElemNode's dataType).
     */
    public String importPropString(String name)
    {
        Element e = take(name);
        if (e == null && _current != null)
        {
            for (Node n = _current.getLastChild(); n != null && e == null; n = n.getPreviousSibling())
            {
                if (n instanceof Element && name.equals(nameOf((Element)n)) && _used.contains(n))
                    e = (Element)n;
            }
        }
        return e == null ? null : e.getTextContent();
    }

    public String importString(String name)
    {
        return importPropString(name);
    }

    public boolean importPropBoolean(String name)
    {
        return Boolean.parseBoolean(importPropString(name));
    }

    public int importPropInt(String name)
    {
        String value = importPropString(name);
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    public long importPropLong(String name)
    {
        String value = importPropString(name);
        return value == null ? 0 : Long.parseLong(value.trim());
    }

    public IFile importPropByRefAsFile(String name)
    {
        String path = importPropString(name);
        return path == null ? null : ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(path));
    }

    /** The main node of the given type whose workspace path was written under the name. */
    public BaseMainNode importPropByRef(String name, int typeNumber)
    {
        String path = importPropString(name);
        if (path == null)
            return null;
        return findByPath(path);
    }

    protected BaseMainNode findByPath(String path)
    {
        // A node referring to its own file (a recursive type) gets the node being read
        if (_file != null && !_imported.isEmpty() && _file.getFullPath().equals(new Path(path)))
            return (BaseMainNode)_imported.get(0);
        BaseMainNode node = _runtime.findMainNode(ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(path)));
        if (node == null)
        {
            _state.getStatus().add(new org.eclipse.core.runtime.Status(IStatus.WARNING, "com.valtano.base", //$NON-NLS-1$
               org.eclipse.osgi.util.NLS.bind(Messages.ImportExportContext_RefNotFound, path)));
        }
        return node;
    }

    public Object importObject(String name) throws IOException
    {
        Element e = take(name);
        return e == null ? null : readObject(e);
    }

    public List importList(String name) throws IOException
    {
        Element e = take(name);
        if (e == null)
            return null;
        List list = new ArrayList();
        for (Element item : childElements(e))
            list.add(item.hasAttribute("nil") ? null : readObject(item)); //$NON-NLS-1$
        return list;
    }

    public List<String> importListOfStrings(String name) throws IOException
    {
        return importList(name);
    }

    public Object importArray(String name, Object[] template) throws IOException
    {
        List list = importList(name);
        if (list == null)
            return null;
        return list.toArray((Object[])Array.newInstance(template.getClass().getComponentType(), list.size()));
    }

    /** Fills the given map with the entries written under the name and returns it. */
    public <V> Map<String, V> importMapOfStrings(String name, Map<String, V> map)
    {
        Element e = take(name);
        if (e == null)
            return map;
        if (map == null)
            map = new LinkedHashMap<String, V>();
        for (Element entry : childElements(e))
            map.put(entry.getAttribute("key"), (V)entry.getTextContent()); //$NON-NLS-1$
        return map;
    }

    protected Class findClass(String name) throws IOException
    {
        try
        {
            return Class.forName(name, true, ImportExportContext.class.getClassLoader());
        }
        catch (ClassNotFoundException ex)
        {
            try
            {
                return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
            }
            catch (ClassNotFoundException ex1)
            {
                throw new IOException("Class not found: " + name, ex1); //$NON-NLS-1$
            }
        }
    }

    /** Reads the object written as the element, creating it first. */
    protected Object readObject(Element e) throws IOException
    {
        if (e.hasAttribute("ref")) //$NON-NLS-1$
        {
            String ref = e.getAttribute("ref"); //$NON-NLS-1$
            Object obj = _importedById.get(ref);
            if (obj == null && _idElements.containsKey(ref))
                obj = readObject(_idElements.get(ref));
            return obj;
        }
        if (e.hasAttribute("path")) //$NON-NLS-1$
            return findByPath(e.getAttribute("path")); //$NON-NLS-1$

        String id = e.hasAttribute("id") ? e.getAttribute("id") : null; //$NON-NLS-1$ //$NON-NLS-2$
        if (id != null && _importedById.containsKey(id))
            return _importedById.get(id);

        BaseTypeNode type = e.hasAttribute("type") ? _runtime.getType(Integer.parseInt(e.getAttribute("type"))) //$NON-NLS-1$ //$NON-NLS-2$
           : _imported.isEmpty() ? _defaultType : null;
        Class cls;
        if (e.hasAttribute("class")) //$NON-NLS-1$
            cls = findClass(e.getAttribute("class")); //$NON-NLS-1$
        else if (type != null)
            cls = type.getNodeClass();
        else
            cls = String.class;
        if (!ImportExportObject.class.isAssignableFrom(cls))
            return Util.valueFromString(cls, e.getTextContent());

        ImportExportObject obj = (ImportExportObject)newInstance(cls, type);
        if (id != null)
            _importedById.put(id, obj);
        // The top object owns the dirty state of all read under it; those are not attached yet
        boolean top = _imported.isEmpty();
        if (top && _file != null && obj.getReposDelegate() != null)
            obj.getReposDelegate().setResource(_file);
        _imported.add(obj);

        Element saveCurrent = _current;
        _current = e;
        boolean prevIgnore = top && obj.startIgnoreSetDirty();
        try
        {
            if (obj instanceof BaseNodeImpl)
                ((BaseNodeImpl)obj).initNodeState();
            obj.doImportProperties(this);
            obj.doImportObjects(this);
        }
        finally
        {
            if (top)
                obj.endIgnoreSetDirty(prevIgnore);
            _current = saveCurrent;
        }
        return obj;
    }

    protected Object newInstance(Class cls, BaseTypeNode type) throws IOException
    {
        try
        {
            if (type != null)
            {
                for (Constructor c : cls.getConstructors())
                {
                    if (c.getParameterCount() == 1 && c.getParameterTypes()[0].isInstance(type))
                        return c.newInstance(type);
                }
            }
            Object obj = cls.getConstructor().newInstance();
            if (obj instanceof BaseNodeImpl && type != null)
                ((BaseNodeImpl)obj).setBaseTypeNode(type);
            return obj;
        }
        catch (ReflectiveOperationException ex)
        {
            throw new IOException("Cannot create " + cls.getName(), ex); //$NON-NLS-1$
        }
    }

    /** Writes SAX events as indented XML; text-only elements stay on one line. */
    protected static class XmlWriterHandler extends DefaultHandler
    {
        protected Writer  _w;
        protected boolean _xml11;
        protected int     _depth;
        protected boolean _openTag;
        protected boolean _hadText;

        protected XmlWriterHandler(Writer w, boolean xml11)
        {
            _w = w;
            _xml11 = xml11;
        }

        protected void write(String s)
        {
            try
            {
                _w.write(s);
            }
            catch (IOException ex)
            {
                throw new java.io.UncheckedIOException(ex);
            }
        }

        protected void closeOpenTag()
        {
            if (_openTag)
                write(">"); //$NON-NLS-1$
            _openTag = false;
        }

        protected String escape(String s, boolean attr)
        {
            StringBuilder sb = new StringBuilder(s.length() + 8);
            for (int i = 0; i < s.length(); i++)
            {
                char c = s.charAt(i);
                if (c == '&')
                    sb.append("&amp;"); //$NON-NLS-1$
                else if (c == '<')
                    sb.append("&lt;"); //$NON-NLS-1$
                else if (c == '>')
                    sb.append("&gt;"); //$NON-NLS-1$
                else if (c == '"' && attr)
                    sb.append("&quot;"); //$NON-NLS-1$
                else if ((c < 0x20 && c != '\n' && c != '\r' && c != '\t' && !_xml11) || c == 0)
                    sb.append('\ufffd');
                else if ((c < 0x20 && (c != '\n' || attr)) || (c >= 0x7f && c <= 0x9f) || c == 0x2028)
                    sb.append("&#").append((int)c).append(';'); //$NON-NLS-1$
                else
                    sb.append(c);
            }
            return sb.toString();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attrs)
        {
            closeOpenTag();
            write("\n" + "  ".repeat(_depth) + "<" + qName); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            for (int i = 0; i < attrs.getLength(); i++)
                write(" " + attrs.getQName(i) + "=\"" + escape(attrs.getValue(i), true) + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            _openTag = true;
            _hadText = false;
            _depth++;
        }

        @Override
        public void characters(char[] ch, int start, int length)
        {
            closeOpenTag();
            write(escape(new String(ch, start, length), false));
            _hadText = true;
        }

        @Override
        public void endElement(String uri, String localName, String qName)
        {
            _depth--;
            if (_openTag)
                write("/>"); //$NON-NLS-1$
            else
                write((_hadText ? "" : "\n" + "  ".repeat(_depth)) + "</" + qName + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            _openTag = false;
            _hadText = false;
        }
    }
}
