/*
 * Holds one polled file's name, its last-modification time and its XML stream source, and exports
 * only the name and time through the import/export context; the stream source is kept in memory
 * and never written.
 */
package com.valtano.transform.external;

import com.valtano.base.ImportExportContext;
import com.valtano.base.ImportExportObjectImpl;

import java.io.IOException;
import java.util.Calendar;

import javax.xml.transform.stream.StreamSource;

public class DirectoryPollingStruct extends ImportExportObjectImpl
{
    public String       _fileName;
    /**
     * Read as milliseconds since the epoch, because toString passes it straight to
     * Calendar.setTimeInMillis.
     */
    public long         _lastModTime;
    public StreamSource _streamSource;

    public String getFileName()
    {
        return _fileName;
    }

    public void setFileName(String fileName)
    {
        _fileName = fileName;
    }

    public long getLastModTime()
    {
        return _lastModTime;
    }

    public void setLastModTime(long lastModTime)
    {
        _lastModTime = lastModTime;
    }

    public StreamSource getStreamSource()
    {
        return _streamSource;
    }

    public void setStreamSource(StreamSource streamSource)
    {
        _streamSource = streamSource;
    }

    @Override
    public String toString()
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(_lastModTime);
        // Concatenating the Calendar calls its own toString, which prints the full field dump
        // rather than a formatted date.
        return _fileName + " time: " + c;
    }

    @Override
    public void doExport(ImportExportContext context) throws IOException
    {
        // The second argument is the export key, so renaming a key breaks data that was exported
        // under the old name.
        context.exportString(getFileName(), "fileName");
        context.exportPropLong(getLastModTime(), "lastModTime");
    }
}
