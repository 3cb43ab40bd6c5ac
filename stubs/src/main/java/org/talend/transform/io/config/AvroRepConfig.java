// Stand-in for the maker's IO library (org.talend.transform.io.config), which can't be had; written from this project's callers.
package org.talend.transform.io.config;

/**
 * The settings of the Avro representation.
 */
public class AvroRepConfig extends RepConfigBase<AvroRepConfig.Builder> {

    private String _avroNamespace;

    private boolean _serializedWithoutSchema;

    private int _numberOfBytesToSkip;

    AvroRepConfig() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Builder setAvroNamespace(String avroNamespace) { _avroNamespace = avroNamespace; return self(); }

    public Builder setSerializedWithoutSchema(boolean serializedWithoutSchema) { _serializedWithoutSchema = serializedWithoutSchema; return self(); }

    public Builder setNumberOfBytesToSkip(int numberOfBytesToSkip) { _numberOfBytesToSkip = numberOfBytesToSkip; return self(); }

    public String getAvroNamespace() { return _avroNamespace; }

    public boolean isSerializedWithoutSchema() { return _serializedWithoutSchema; }

    public int getNumberOfBytesToSkip() { return _numberOfBytesToSkip; }

    /** The builder that newBuilder returns; what it builds is itself. */
    public static class Builder extends AvroRepConfig {
    }
}
