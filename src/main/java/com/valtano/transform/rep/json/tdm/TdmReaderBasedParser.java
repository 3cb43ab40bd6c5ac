/*
 * Extends a reader-based JSON parser so that bare function-style values beginning with ISODATE or
 * NumberLong, which plain JSON rejects, come back as VALUE_STRING tokens. _handleUnexpectedValue
 * recognises the name and sets a flag. For NumberLong, the digits are read at once into the text
 * buffer; for ISODATE, the rest of the call through ')' is read only at the next getText. getText
 * clears the flag, so each such token needs one getText call before the next token is read. Other
 * unexpected characters get the usual handling for NaN, single quotes and a leading '+'.
 */
package com.valtano.transform.rep.json.tdm;

import java.io.IOException;
import java.io.Reader;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.io.IOContext;
import org.codehaus.jackson.sym.CharsToNameCanonicalizer;
import org.codehaus.jackson.util.CharTypes;

public class TdmReaderBasedParser extends ReaderBasedParser
{
    /**
     * Set when an ISODATE token has been recognised but its call text not yet read; cleared by
     * getText.
     */
    protected boolean _tokenIsoDate = false;
    /**
     * Set when a NumberLong token has been read into the text buffer; getText returns that buffer
     * and clears the flag.
     */
    protected boolean _tokenNumberLong = false ;


    public TdmReaderBasedParser(IOContext ctxt, int features, Reader r,
            ObjectCodec codec, CharsToNameCanonicalizer st)
    {
        super(ctxt, features, r, codec, st);
    }

    @Override
    public final String getText() throws IOException, JsonParseException
    {
        if(_tokenIsoDate){
            // The flag is cleared before scanning, so a second getText on the same token does not
            // scan again.
            _tokenIsoDate = false ;
            _finishAndReturnFunction();
        }
        if(_tokenNumberLong){
            _tokenNumberLong = false ;
            return _textBuffer.contentsAsString();
        }
        return super.getText();
    }

    protected void _finishAndReturnFunction() throws IOException, JsonParseException
    {
        // Scan up to and including the closing ')' of the function call
        _inputPtr--;
        int ptr = _inputPtr;
        int inputLen = _inputEnd;
        if (ptr < inputLen)
        {
            final int[] codes = CharTypes.getInputCodeLatin1();
            final int maxCode = codes.length;

            do
            {
                int ch = _inputBuffer[ptr];
                if(ch == ')'){
                    // When the whole call is already buffered, the text shares the input buffer
                    // without copying, and the pointer moves just past ')'.
                    _textBuffer.resetWithShared(_inputBuffer, _inputPtr, ptr-_inputPtr+1);
                    _inputPtr = ptr + 1;
                    return ;
                }
            } while (++ptr < inputLen);
        }
        // If no ')' is in the buffered input, copy what is there and keep reading up to ')'.
        _textBuffer.resetWithCopy(_inputBuffer, _inputPtr, ptr-_inputPtr);
        _inputPtr = ptr;
        _finishFunction2();
    }

    @Override
    protected JsonToken _handleUnexpectedValue(int ch)
            throws IOException, JsonParseException
    {
        switch (ch)
        {
            case 'I':
            case 'i' :
                // Either case of the first letter is accepted; the flag defers reading the call's
                // arguments to getText.
                if(_matchToken2("ISODATE",1)){
                    _tokenIsoDate = true;
                    return JsonToken.VALUE_STRING ;
                }
                break ;

            case 'N':
            case 'n' :
                // The form with the trailing '-' is tried before the plain name.
                if( _matchToken2("NumberLong-", 1)){
                    _tokenNumberLong = true;
                    parseNumberLong("NumberLong-");
                    return JsonToken.VALUE_STRING ;
                }
                if( _matchToken2("NumberLong", 1) ){
                    _tokenNumberLong = true;
                    parseNumberLong("NumberLong");
                    return JsonToken.VALUE_STRING ;
                }
                // Any other value starting with N or n must be NaN, which is accepted only when
                // ALLOW_NON_NUMERIC_NUMBERS is on.
                _matchToken("NaN", 1);
                if (isEnabled(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS))
                {
                    return resetAsNaN("NaN", Double.NaN);
                }
                _reportError("Non-standard token 'NaN': enable JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS to allow");
                break;
            case '\'':
                if (isEnabled(JsonParser.Feature.ALLOW_SINGLE_QUOTES))
                {
                    return _handleApostropheValue();
                }
                break;            case '+': // note: '-' is taken as number
                if (_inputPtr >= _inputEnd)
                {
                    if (!loadMore())
                    {
                        _reportInvalidEOFInValue();
                    }
                }
                // The character after '+' is read, loading more input if the buffer is used up,
                // and is passed on as an invalid number start.
                return _handleInvalidNumberStart(_inputBuffer[_inputPtr++], false);
        }
        _reportUnexpectedChar(ch, "expected a valid value (number, String, array, object, 'true', 'false' or 'null')");
    return null;
    }

    /**
     * For NumberLong42, followed by a comma, with startPtr on the N: two digits give intLen 3, and
     * ptr stops 13 past startPtr. It is moved back so that _inputPtr lands on the comma, and the
     * shared text is the 12 characters from startPtr through the last digit.
     */
    protected final void parseNumberLong(final String func)
            throws IOException,
            JsonParseException
    {
        boolean negative = false ;
        final int startPtr = _inputPtr-1;
        int intLen = 1;
        int ptr = startPtr + func.length();


        int ch;
        while (true)
        {
            // If the digits run to the end of the buffered input, the text so far is copied and
            // the remaining digits are read after loading more input.
            if (ptr >= _inputEnd)
            {
                // The partial text is copied, because the buffer is about to be refilled.
                _textBuffer.resetWithCopy(_inputBuffer, startPtr, ptr-startPtr);
                _inputPtr = ptr;
                _finishNumberLong2(negative, intLen);
                return;
            }
            ch = _inputBuffer[ptr++];
            System.out.print((char)ch);
            System.out.print('_');
            if (ch > '9' || ch < '0')
            {
                break;
            }
            intLen++;
        }
        ptr = ptr - func.length() - 1;
        _inputPtr = ptr+func.length();
        int len = (ptr-startPtr)+func.length();
        _textBuffer.resetWithShared(_inputBuffer, startPtr, len);
        reset(negative, intLen, 0, 0);
        _textBuffer.contentsAsString();
    }

    /**
     * Characters are appended one at a time through the closing ')'; input ending first is
     * reported as an invalid EOF.
     */
    private void _finishFunction2() throws IOException, JsonParseException
    {
        while (true)
        {
            if (_inputPtr >= _inputEnd && !loadMore())
            {
                _reportInvalidEOFInValue();
            }
            char c = _inputBuffer[_inputPtr++];
            _textBuffer.append(c);
            if (c == ')')
            {
                return;
            }
        }
    }

    private void _finishNumberLong2(boolean negative, int intLen) throws IOException, JsonParseException
    {
        // The digit run continues across buffer loads, and the first non-digit is left unread for
        // the next token.
        while (_inputPtr < _inputEnd || loadMore())
        {
            char c = _inputBuffer[_inputPtr];
            if (c > '9' || c < '0')
            {
                break;
            }
            _textBuffer.append(c);
            _inputPtr++;
            intLen++;
        }
        reset(negative, intLen, 0, 0);
    }


}
