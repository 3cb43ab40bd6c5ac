/*
 * Builds the CSV reader and writer setup from a CSV runtime: the io-layer CSV configuration plus
 * the class names of the CSV SAX reader and writer factories. Optional string settings are copied
 * only when isDefined accepts them. Integer settings are turned into enums: the new-line type by
 * ordinal, and the quote mode through CsvQuoteMode. Any runtime other than CsvRepRuntimeImpl
 * yields null from every method.
 */
package com.valtano.transform.rep.csv;

import com.valtano.transform.rep.config.RepConfigProvider;
import com.valtano.transform.runtime.rep.CsvRepRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;

import org.talend.transform.io.config.CsvRepConfig;
import org.talend.transform.io.config.NewLineType;
import org.talend.transform.io.config.QuoteMode;
import org.talend.transform.io.config.RepConfigBase;
import org.talend.transform.io.csv.CsvQuoteMode;
import org.talend.transform.io.csv.CsvSaxReaderFactory;
import org.talend.transform.io.csv.CsvSaxWriterFactory;

public class CsvRepConfigProvider implements RepConfigProvider {

    public static final String CSV_SAX_READER_FACTORY_CLASS_NAME = CsvSaxReaderFactory.class.getName();

    public static final String CSV_SAX_WRITER_FACTORY_CLASS_NAME = CsvSaxWriterFactory.class.getName();

    @Override
    public RepConfigBase getRepConfig(RepRuntime repRuntime) {
        if (repRuntime instanceof CsvRepRuntimeImpl) {
            CsvRepRuntimeImpl csvRepRuntime = (CsvRepRuntimeImpl) repRuntime;
            // The CsvRepConfig returned by newBuilder acts as the builder. Each setter's result is
            // reassigned so that later conditional steps extend the same chain.
            CsvRepConfig builder = CsvRepConfig.newBuilder()
                    .setSkipHeaderReading(csvRepRuntime.isSkipHeaderReading())
                    .setSkipHeaderWriting(csvRepRuntime.isSkipHeaderWriting())
                    .setGenerateDefaultHeader(csvRepRuntime.isGenerateDefaultHeader());
            // Header, delimiter, quote, comment, escape, new-line and encoding strings are set
            // only when non-null and non-empty. Otherwise the configuration keeps whatever the io
            // layer uses when the setter is never called.
            if (isDefined(csvRepRuntime.getDefaultHeader())) {
                builder = builder.setDefaultHeader(csvRepRuntime.getDefaultHeader());
            }
            if (isDefined(csvRepRuntime.getDelimiter())) {
                builder = builder.setDelimiter(csvRepRuntime.getDelimiter());
            }
            if (isDefined(csvRepRuntime.getQuoteCharacter())) {
                builder = builder.setQuoteCharacter(csvRepRuntime.getQuoteCharacter());
            }
            // A null quote mode leaves the setter uncalled, just as an undefined string does.
            QuoteMode quoteMode = getQuoteMode(csvRepRuntime);
            if (quoteMode != null) {
                builder = builder.setQuoteMode(quoteMode);
            }
            if (isDefined(csvRepRuntime.getCommentStartCharacter())) {
                builder = builder.setCommentStartCharacter(csvRepRuntime.getCommentStartCharacter());
            }
            if (isDefined(csvRepRuntime.getEscapeCharacter())) {
                builder = builder.setEscapeCharacter(csvRepRuntime.getEscapeCharacter());
            }
            // The new-line type is always set, and then an explicit new-line string, if defined,
            // is also passed on.
            builder = builder.setIgnoreSurroundingSpaces(csvRepRuntime.isIgnoreSurroundingSpaces())
                    .setIgnoreEmptyLines(csvRepRuntime.isIgnoreEmptyLines())
                    .setNewLineType(getNewLineType(csvRepRuntime));
            if (isDefined(csvRepRuntime.getNewLine())) {
                builder = builder.setNewLine(csvRepRuntime.getNewLine());
            }
            builder = builder.setTrim(csvRepRuntime.isTrim());
            if (isDefined(csvRepRuntime.getEncoding())) {
                // The cast keeps the chain typed as CsvRepConfig so that build() produces the CSV
                // configuration.
                builder = (CsvRepConfig) builder.setEncoding(csvRepRuntime.getEncoding());
            }
            return builder.build();
        }
        return null;
    }

    /**
     * Only null and "" count as undefined. A string of spaces such as " " is defined and gets
     * passed on.
     */
    protected boolean isDefined(String value) {
        if (value != null && !value.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Treats the runtime's integer as an ordinal, so 0 selects the first NewLineType constant. A
     * negative or too-large index throws ArrayIndexOutOfBoundsException.
     */
    protected NewLineType getNewLineType(CsvRepRuntimeImpl csvRepRuntime) {
        int newLineTypeIndex = csvRepRuntime.getNewLineType();
        return NewLineType.values()[newLineTypeIndex];
    }

    /**
     * Translates the CSV module's quote mode into the io-layer QuoteMode by matching names. Any
     * other constant returns null, and the caller then skips setting a quote mode. If
     * CsvQuoteMode.getQuoteMode returns null, the switch throws NullPointerException.
     */
    protected QuoteMode getQuoteMode(CsvRepRuntimeImpl csvRepRuntime) {
        int quoteModeIndex = csvRepRuntime.getQuoteMode();
        CsvQuoteMode csvQuoteMode = CsvQuoteMode.getQuoteMode(quoteModeIndex);
        switch (csvQuoteMode) {
        case ALL:
            return QuoteMode.ALL;
        case MINIMAL:
            return QuoteMode.MINIMAL;
        case NON_NUMERIC:
            return QuoteMode.NON_NUMERIC;
        case NEVER:
            return QuoteMode.NEVER;
        default:
            break;
        }
        return null;
    }

    @Override
    public String getReaderFactoryClassName(RepRuntime repRuntime) {
        if (repRuntime instanceof CsvRepRuntimeImpl) {
            return CSV_SAX_READER_FACTORY_CLASS_NAME;
        }
        return null;
    }

    @Override
    public String getWriterFactoryClassName(RepRuntime repRuntime) {
        if (repRuntime instanceof CsvRepRuntimeImpl) {
            return CSV_SAX_WRITER_FACTORY_CLASS_NAME;
        }
        return null;
    }

}
