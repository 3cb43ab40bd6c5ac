package com.valtano.base;

import java.io.IOException;

import org.xml.sax.ContentHandler;

/**
 * Exports an object in printable form to a ContentHandler, as the input document of a map: one
 * element per value, named after the value, without the attributes needed to read it back.
 */
public class ImportExportContentHandler
{
    public static void exportToContentHandler(AppRuntime runtime, ContentHandler ch,
       ImportExportObject obj) throws IOException
    {
        exportToContentHandler(runtime, ch, obj.getName(), obj);
    }

    public static void exportToContentHandler(AppRuntime runtime, ContentHandler ch, String name,
       ImportExportObject obj) throws IOException
    {
        ImportExportContext context = new ImportExportContext(runtime);
        context.setContentHandler(ch, true);
        context.exportObject(obj, name);
    }
}
