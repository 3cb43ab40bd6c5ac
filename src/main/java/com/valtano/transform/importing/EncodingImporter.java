package com.valtano.transform.importing;

import com.valtano.transform.struct.RepNode;

/**
 * Encoding precedence differs by target: for the input source an existing encoding wins, while for
 * the RepNode a user selection wins.
 */
public abstract class EncodingImporter extends Importer
{
    private String _selectedEncoding;

    private static final String DEFAULT_FILE_ENCODING = "UTF-8";

    public void setSelectedEncoding(String encoding) {
        _selectedEncoding = encoding;
    }

    public String getSelectedEncoding() {
        return _selectedEncoding;
    }

    /**
     * Only fills in an encoding when the input source has none. An existing one is never
     * overwritten.
     */
    public void setupInputSourceEncoding() {
        if (_inputSource.getEncoding() == null) {
            // Use the selected encoding if there is one, otherwise
            // the default file encoding.
            if (getSelectedEncoding() != null) {
                _inputSource.setEncoding(getSelectedEncoding());
            } else {
                _inputSource.setEncoding(DEFAULT_FILE_ENCODING);
            }
        }
    }

    /**
     * With neither a selection nor a source encoding, the RepNode's encoding is left as it is.
     */
    public void setupRepNodeEncoding(RepNode repNode) {
        if (getSelectedEncoding() != null) {
            // If it was selected by the user - use that
            repNode.setEncoding(getSelectedEncoding());
        } else if (_inputSource.getEncoding() != null) {
            // Otherwise use the encoding of the input source, if known
            repNode.setEncoding(_inputSource.getEncoding());
        }
    }
}
