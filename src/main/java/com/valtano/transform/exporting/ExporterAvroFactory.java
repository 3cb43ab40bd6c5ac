/*
 * Picks an ExporterAvro subclass that matches a runtime repository's representation. Each exporter
 * built from a non-null repository then passes through setUp, which copies over the repository's
 * full-map-validation flag. A null repository yields a bare AvroExporterAvro that skips that
 * setup.
 */
package com.valtano.transform.exporting;

import com.valtano.transform.runtime.rep.RepRuntime;

import java.util.function.Supplier;

public class ExporterAvroFactory {

    private ExporterAvroFactory() {}

    public static ExporterAvro create(RepRuntime rep) {
        if (rep == null) {
            // No repository means there is no flag to copy, so this exporter keeps its default
            // validation setting.
            return new AvroExporterAvro();
        }
        switch (ExporterAvroBase.getRepresentation(rep)) {
        case XML:
            return setUp(XMLExporterAvro::new, rep);
        case JSON:
            return setUp(JsonExporterAvro::new, rep);
        case AVRO:
            return setUp(AvroExporterAvro::new, rep);
        case X12:
            return setUp(X12ExporterAvro::new, rep);
        case COBOL:
            return setUp(CobolExporterAvro::new, rep);
        case FLAT:
            return setUp(FlatExporterAvro::new, rep);
        case SAP_IDOC:
            return setUp(SapIDocsExporterAvro::new, rep);
        default:
            // Unlisted representations still get an Avro exporter configured from the repository.
            return setUp(AvroExporterAvro::new, rep);
        }
    }

    /**
     * The supplier builds a fresh exporter on each call, so no instance is shared between callers.
     */
    private static ExporterAvro setUp(Supplier<ExporterAvro> supplier, RepRuntime rep) {
        ExporterAvro exporter = supplier.get();
        exporter.setRequiresFullMapValidation(rep.requiresFullMapValidation());
        return exporter;
    }

}
