// Stand-in for the maker's IO library (org.talend.transform.io.idocs), which can't be had; written from this project's callers.
package org.talend.transform.io.idocs;

/**
 * The settings of the IDocs reader and writer. The IDoc, extension and message types go in the
 * control records written when the records leave them blank (by default taken from the root
 * element's name "IDOCTYP[.CIMTYP]", the message type being the IDoc type without its two-digit
 * version). With trimTrailingEmptyFields the writer ends each record after its last non-blank
 * field; with trimTrailingZeroFields, trailing fields holding only zeros count as blank.
 */
public class SapIDocsConfiguration {

    String _cimtyp;

    String _idoctyp;

    String _mestyp;

    String _encoding;

    boolean _trimTrailingEmptyFields;

    boolean _trimTrailingZeroFields;

    public SapIDocsConfiguration setCimtyp(String cimtyp) { _cimtyp = cimtyp; return this; }

    public SapIDocsConfiguration setIdoctyp(String idoctyp) { _idoctyp = idoctyp; return this; }

    public SapIDocsConfiguration setMestyp(String mestyp) { _mestyp = mestyp; return this; }

    public SapIDocsConfiguration setEncoding(String encoding) { _encoding = encoding; return this; }

    public SapIDocsConfiguration setTrimTrailingEmptyFields(boolean trimTrailingEmptyFields) { _trimTrailingEmptyFields = trimTrailingEmptyFields; return this; }

    public SapIDocsConfiguration setTrimTrailingZeroFields(boolean trimTrailingZeroFields) { _trimTrailingZeroFields = trimTrailingZeroFields; return this; }
}
