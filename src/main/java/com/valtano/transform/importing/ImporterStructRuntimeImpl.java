package com.valtano.transform.importing;

import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.struct.StructWithMapRuntime;

import javax.xml.transform.Result;
import javax.xml.transform.sax.SAXResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Picks the SAX handler for the mode given at construction and wraps it in a SAXResult, so
 * transform output flows into the structure readers.
 */
public class ImporterStructRuntimeImpl implements StructWithMapRuntime
{

    private static final Logger _log = LoggerFactory
            .getLogger(ImporterStructRuntimeImpl.class);

    protected DefaultHandler _structReader;

    public static final int IMPORT = 0;

    public static final int UPDATE = 1;

    public static final int UPDATE_BY_KEY = 2;

    protected int _type;

    public ImporterStructRuntimeImpl(int type) {
        _type = type;
    }

    @Override
    public Result getOutputResult(MapExecutionContextInternal ec) {

        // Setup the SAX2 handler and the SAXResult that feeds it
        try {
            // IMPORT and UPDATE share ImporterStructReader and differ only in the update flag; a
            // type outside the three constants leaves the handler unchanged.
            switch (_type) {
            case IMPORT:
                _structReader = new ImporterStructReader(ec, false);
                break;
            case UPDATE:
                _structReader = new ImporterStructReader(ec, true);
                break;
            case UPDATE_BY_KEY:
                _structReader = new ImporterStructUpdateByKeyReader(ec);
                break;
            }

            SAXResult result = new SAXResult();
            result.setHandler(_structReader);
            return result;
        } catch (Exception ex) {
            // A failure while building the handler is recorded as a status item with the
            // exception, and the method then returns null.
            ec.getExecutionStatusInternal().addItem(64, 306, ex);
        }

        return null;
    }
}
