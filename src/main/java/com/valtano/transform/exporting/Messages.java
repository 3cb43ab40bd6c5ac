/*
 * Holds the Avro exporter's localized error message templates as public static strings, which
 * Eclipse NLS fills from a properties bundle when the class is first loaded. The getters bind call
 * arguments into some of these templates. Other code can also pass the fields straight to
 * NLS.bind, as OperandHPathPending does.
 */
package com.valtano.transform.exporting;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * Base name of the properties bundle. NLS fills each public static String field from the
     * bundle key with the same name, so renaming a field needs the same change in the bundle.
     */
    private static final String BUNDLE_NAME = "com.valtano.transform.exporting.messages"; //$NON-NLS-1$

    public static String ExporterAvro_SchemaBuildError;

    public static String ExporterAvro_InvalidMapGroupElementError;

    public static String ExporterAvro_InvalidDefaultValue;

    public static String ExporterAvro_UnsupportedXmlAttributes;

    public static String CobolExporterAvro_InvalidOccursMaxTimesError;

    public static String ExpressionExporterAvro_CannotComputeHPath;

    public static String ExpressionExporterAvro_UnknownSetElemProperty;

    public static String ExpressionExporterAvro_UnsupportedExpressionType;

    public static String OperandHPathPending_InvalidHPathPlaceHolder;
    public static String ExpressionExporterAvro_CannotComputeAvroLocation;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * The private constructor stops instantiation, since every member is static.
     */
    private Messages() {
    }

    /**
     * Each helper substitutes its arguments into the numbered placeholders of one template through
     * NLS.bind. The static block fills the templates when the class is first used.
     */
    public static String getSchemaBuildError(Object... objects) {
        return NLS.bind(ExporterAvro_SchemaBuildError, objects);
    }

    public static String getInvalidMapGroupElementError(Object... objects) {
        return NLS.bind(ExporterAvro_InvalidMapGroupElementError, objects);
    }

    public static String getInvalidOccursMaxTimes(Object... objects) {
        return NLS.bind(CobolExporterAvro_InvalidOccursMaxTimesError, objects);
    }

    public static String getInvalidDefaultValueError(Object... objects) {
        return NLS.bind(ExporterAvro_InvalidDefaultValue, objects);
    }

    public static String getUnsupportedXmlAttributes(Object... objects) {
        return NLS.bind(ExporterAvro_UnsupportedXmlAttributes, objects);
    }

}
