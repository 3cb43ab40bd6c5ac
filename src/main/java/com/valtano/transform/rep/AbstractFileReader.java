package com.valtano.transform.rep;

import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.SourceResultDescriber;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.util.AbstractXmlReader;
import com.valtano.util.ByteLocator;
import com.valtano.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.utils.ReaderUtils;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Implements the state machine for reading from the input file and generating
 * the SAX callbacks. 
 */
public abstract class AbstractFileReader extends AbstractXmlReader implements ByteLocator,
        MutableSourceLocator
{

    private static final Logger            _log = LoggerFactory.getLogger(AbstractFileReader.class);

    /*
     * Magic pseudo-character representing end of file. 
     */
    private static final int        EOF           = -1;

    protected BufferedReader        _reader;

    protected int                   _currentLine;

    protected int                   _currentCol;

    protected StreamSource          _inputSource;

    protected IoRuntime             _ioRuntime;

    protected int                   _count;

    protected int                   _state;

    protected ExecutionStatusInternal _results;


    /**
     * Constructor
     * 
     * @param results the status to which problems are reported
     */
    protected AbstractFileReader(ExecutionStatusInternal results)
    {
        if(_log.isDebugEnabled()) 
        {
            _log.debug("init");
        }
        _results = results;
        // Line and column numbers are 1-based.
        _currentLine = 1;
        _currentCol = 1;
    }
    
    /**
     * @param runtime
     */
    public void setIoRuntime(IoRuntime runtime)
    {
        _ioRuntime = runtime;
    }

    /**
     * Verify that a source is a streamsource. Return true if it is, false
     * otherwise.
     * 
     * @param source the input source
     * @return
     */
    protected boolean checkSource(Source source)
    {
        // A null source also fails this test. The problem is reported, without the Source
        // description, and no handler callback is made.
        if (!(source instanceof StreamSource))
        {
            StatusItemInternal si = _results.addItem(64, 338);
            if (source != null)
            {
                si.addDescription("Source", //$NON-NLS-1$
                        source + " (" + SourceResultDescriber.getDescription(source.getClass()) //$NON-NLS-1$
                                + ")"); //$NON-NLS-1$
            }
            si.addDescription(Messages.AbstractFileReader_0_A, StreamSource.class.getName() + " (" //$NON-NLS-1$
                    + SourceResultDescriber.getDescription(StreamSource.class) + ")"); //$NON-NLS-1$
            return false;
        }
        return true;
    }

    /**
     * Parse from the supplied source, sending parse events to the registered
     * ContentHandler.
     * 
     * @param source The source of the input data
     * @exception IOException
     *                if an I/O error occurs
     * @exception SAXException
     *                if a non-I/O error occurs
     */
    public void parse(Source source) throws IOException, SAXException
    {
        ContentHandler ch = getContentHandler();

        // Make sure it is the proper type
        if (!checkSource(source))
            return;

        _inputSource = (StreamSource) source;
        if (_log.isDebugEnabled())
        {
            _log.debug("parse from: " + _inputSource + " ch: " + ch); //$NON-NLS-1$ //$NON-NLS-2$
        }

        boolean binary = false;
        String encoding = null;
        // Without an IoRuntime the character reader is used with a null encoding.
        if (_ioRuntime != null)
        {
            binary = _ioRuntime.getRepRuntime().isUseBinaryStream();
            encoding = _ioRuntime.getRepRuntime().getEncoding();
        }

        _reader = binary ? ReaderUtils.getByteBufferedReader(_inputSource) : ReaderUtils
                .getBufferedReader(_inputSource, encoding);
                
        // The source no longer refers to the reader. _reader is closed in the finally block below.
        _inputSource.setReader(null);

        // The locator is set before startDocument, so handlers can query the position from the
        // first event.
        ch.setDocumentLocator(this);
        ch.startDocument();
        // endDocument is sent only when parsing completes normally. The reader is closed either
        // way.
        try
        {
            parseSubclass();
            ch.endDocument();
        }
        finally
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("closing reader");
            }
            _reader.close();
        }
    }

    protected void parseSubclass() throws IOException, SAXException
    {
        // The count restarts at zero on every parse.
        _count = 0;
        while (true)
        {
            int c = _reader.read();
            // processEof is called only when the input runs out. A stop requested by processBuffer
            // skips it.
            if (c == EOF)
            {
                processEof();
                break;
            }

            // Check for a line end
            boolean incrCol = false;
            // A '\n' starts a new line at column 1. A '\r' leaves the column unchanged, so "\r\n"
            // counts as one line end. In "ab\ncd" the 'c' is at line 2, column 1.
            if (c == '\n')
            {
                _currentLine++;
                _currentCol = 1;
            }
            else
            {
                if (c != '\r')
                {
                    // Anything except an end-of-line needs the count incremented
                    incrCol = true;
                }
            }

            // processBuffer sees the position of c itself, because the column advances afterwards.
            // In "ab" the 'a' is at column 1 and the 'b' is at column 2.
            if (!processBuffer(c))
                break;

            if (incrCol)
                _currentCol++;
        }
    }

    /**
     * Process one character read from the input.
     * 
     * @return false to stop reading
     * @throws SAXException
     * @throws IOException
     */
    protected abstract boolean processBuffer(int c) throws SAXException, IOException;

    /**
     * Do final processing at end of file
     * 
     * @throws SAXException
     */
    protected void processEof() throws SAXException
    {
    }

    ////////////////////////////////////////////////////////////////////
    // Locator Methods.
    ////////////////////////////////////////////////////////////////////

    /**
     * Return the current column number.
     * 
     * @return The current column number.
     */
    public int getColumnNumber()
    {
        return _currentCol;
    }

    /**
     * Return the current line number.
     * 
     * @return The current line number.
     */
    public int getLineNumber()
    {
        return _currentLine;
    }

    public void setColumnNumber(int columnNumber)
    {
        _currentCol = columnNumber;
    }

    public void setLineNumber(int lineNumber)
    {
        _currentLine = lineNumber;
    }

    /**
     * Return the public identifier.
     * 
     * @return The public identifier, which may be null if the value in the
     *         input source was null.
     */
    public String getPublicId()
    {
        // _inputSource is set only by parse, so this needs a parse call first.
        return _inputSource.getPublicId();
    }

    /**
     * Return the system identifier.
     * 
     * @return The system identifier, which may be null if the value in the
     *         input source was null.
     */
    public String getSystemId()
    {
        return _inputSource.getSystemId();
    }

    public int compareTo(Object other)
    {
        // Ordering is not supported for readers, so reaching here is reported through
        // Util.impossible.
        Util.impossible("should not be called here"); //$NON-NLS-1$
        return 0;
    }

    /**
     * This loops because a single read may return fewer characters than asked for. It returns the
     * count actually read, which is below length only at end of input. For length 10 with reads of
     * 6 and 4, it returns 10. A length of 0 returns 0 without reading.
     */
    public static int readFully(Reader input, char buffer[], int offset, int length)
            throws IOException
    {
        if (length < 0)
        {
            throw new IllegalArgumentException("Length must not be negative: " + length); //$NON-NLS-1$
        }

        int remaining = length;
        while (remaining > 0)
        {
            int location = length - remaining;
            int count = input.read(buffer, offset + location, remaining);
            if (-1 == count)
            { // EOF
                break;
            }
            remaining -= count;
        }

        return length - remaining;
    }

    public static BufferedReader toBufferedReader(Reader reader)
    {
        // A reader that is already buffered is returned as is, without a second wrapper.
        return reader instanceof BufferedReader ? (BufferedReader) reader
                : new BufferedReader(reader);
    }

}
