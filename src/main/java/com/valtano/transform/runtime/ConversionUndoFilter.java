/*
 * Passes SAX events through an element lookup filter, but holds back the text of elements whose
 * data type falls in category 103. startElement decides for each element whether to buffer, and
 * characters collects the chunks. endElement runs the lenient date converter over the whole text,
 * then forwards either the converted or the original characters before closing the element.
 */
package com.valtano.transform.runtime;

import com.valtano.transform.Types;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.common.ConversionException;
import org.talend.transform.runtime.common.DateConverter;
import org.talend.transform.runtime.common.SeverityLevel;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This filter is responsible for remove the conversion to a common dataformat done by the conversionFilter
 */
public class ConversionUndoFilter extends ElemLookupFilter
{
    private static final Logger _log = LoggerFactory.getLogger(ConversionUndoFilter.class);

    protected MapExecutionContextInternal _mapEc;

    protected MapOrStructRuntimeInternal _mapRuntime;

    protected boolean _doConversion;

    protected StringBuffer _buffer;

    protected DateConverter _dfConverter;

    /**
     * Constructor so that it keeps the ec
     */
    public ConversionUndoFilter(MapExecutionContextInternal ec, RuntimeElemNode rootElem, boolean input)
    {
        super(rootElem, ec, input);
        _mapEc = ec;
        _mapRuntime = ec.getMapRuntime();
        _dfConverter = ec.getDataFormatConverterDate();

        reset();
    }

    protected void reset()
    {
        _doConversion = false;
        _buffer = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
        // The parent call runs first so that getCurrentElem reflects the element just opened; when
        // no element node is found, the conversion state is left as it was.
        super.startElement(uri, localName, qName, atts);

        RuntimeElemNode elemNode = getCurrentElem();
        if (elemNode == null)
            return;
        // 103 is the date category
        _doConversion = Types.isCategory(103, elemNode.getDataType());
        if (_doConversion)  
            _buffer = null;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        if (_doConversion)
        {
            // Text can arrive in several chunks, so it is appended to one buffer and converted
            // only once the element ends.
            if (_buffer == null)
                _buffer = new StringBuffer();
            
            if (_log.isDebugEnabled())
                _log.debug("characters - saving for conversion '" + new String(ch, start, length) + "'");

            _buffer.append(ch, start, length);
        }
        else
        {
            super.characters(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        if (_doConversion && _buffer != null)
        {
            int len = _buffer.length();
            char[] ch = new char[len];
            // -1 marks that no converted text exists, and it stays -1 when the converter throws.
            int outlen = -1;
            _buffer.getChars(0, len, ch, 0);
            try
            {
                outlen =
                    _dfConverter.convertLenient(false, ch, 0, len, -1, -1, 
                        getCurrentElem().getDataType(),
                        getCurrentElem().getDataFormat(), null, null);
            }
            catch (ConversionException e)
            {
                // A conversion error is recorded in the execution status with ERROR severity, and
                // parsing continues with the unconverted text.
                e.report(_mapEc.getExecutionStatusInternal(), SeverityLevel.ERROR);
            }
            if (outlen == -1)
                super.characters(ch, 0, len);
            else
                super.characters(_dfConverter.getOutputBuffer(), 0, outlen);
            // The conversion state is cleared only after text has been collected.
            reset();
        }

        // Runs after the text is forwarded, so the characters belong to the element being closed;
        // getCurrentElem above still refers to that element because this call has not happened
        // yet.
        super.endElement(uri, localName, qName);
    }

}
