package com.valtano.base;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * Reads and writes objects as an XML file (for a main node, its file in the workspace). The form
 * is described in {@link ImportExportContext}. The file is XML 1.1 so
 * that control characters in values (delimiters, for example) can be written as character
 * references; carriage returns, tabs and line ends in values are written as references too, so
 * every string comes back unchanged.
 */
public class ImportExportXml extends ImportExportContext
{
    public ImportExportXml(AppRuntime runtime, IFile file)
    {
        super(runtime);
        _file = file;
    }

    /** Writes the object as the whole content of the file. */
    public void exportFile(ImportExportObject obj, String name) throws IOException, CoreException
    {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        Writer w = new OutputStreamWriter(bytes, StandardCharsets.UTF_8);
        setWriter(w, true);
        exportObject(obj, name);
        w.write('\n');
        w.flush();
        InputStream is = new ByteArrayInputStream(bytes.toByteArray());
        if (_file.exists())
            _file.setContents(is, true, false, null);
        else
        {
            ResourceHelper.createRequiredFolders(_file, null);
            _file.create(is, true, null);
        }
    }

    /**
     * Reads the main node stored in the file; the type is the one to use when the file does not
     * name one. A node that checks itself after import is given the file.
     */
    public static BaseMainNode readMainNode(AppRuntime runtime, IFile file, BaseTypeNode type,
        int options) throws IOException, CoreException
    {
        ImportExportXml context = new ImportExportXml(runtime, file);
        context._defaultType = type;
        BaseMainNode node = (BaseMainNode)context.importFile();
        if (node instanceof CheckAfterImport)
            ((CheckAfterImport)node).checkAfterImport(file);
        // The incarnation starts from the file's time, not from what the load counted: every
        // session reading the same file starts from the same number
        if (node instanceof BaseNodeImpl)
            ((BaseNodeImpl)node)._incarnation = (int)file.getLocalTimeStamp();
        return node;
    }

    /** Reads the object stored in the file. */
    public Object importFile() throws IOException, CoreException
    {
        try (InputStream is = _file.getContents(true))
        {
            return importFrom(is);
        }
    }

    public Object importFrom(InputStream is) throws IOException
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setExpandEntityReferences(false);
            return importTop(dbf.newDocumentBuilder().parse(is).getDocumentElement());
        }
        catch (IOException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new IOException(ex);
        }
    }
}
