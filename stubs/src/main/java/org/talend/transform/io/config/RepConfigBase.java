// Stand-in for the maker's IO library (org.talend.transform.io.config), which can't be had; written from this project's callers.
package org.talend.transform.io.config;

import org.json.JSONObject;

/**
 * The settings of a representation that its reader and writer factories need, filled by the rep
 * config providers and written into the exported IO configurations. A subclass is its own builder:
 * its setters return T, and build() returns the finished settings.
 *
 * @param <T> the type the setters return
 */
public abstract class RepConfigBase<T extends RepConfigBase<T>> {

    private String _encoding;

    private boolean _trimInput;

    private boolean _padOutput;

    private boolean _outputInvisibleElements;

    private boolean _useDSELForExpressions;

    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    public T setEncoding(String encoding) { _encoding = encoding; return self(); }

    public T setTrimInput(boolean trimInput) { _trimInput = trimInput; return self(); }

    public T setPadOutput(boolean padOutput) { _padOutput = padOutput; return self(); }

    public T setOutputInvisibleElements(boolean v) { _outputInvisibleElements = v; return self(); }

    public T setUseDSELForExpressions(boolean v) { _useDSELForExpressions = v; return self(); }

    public T build() {
        return self();
    }

    /** The settings as JSON, in the form IOConfigUtils writes them. */
    public JSONObject getJSONObject() {
        return new JSONObject(IOConfigUtils.toJson(this));
    }

    @Override
    public String toString() {
        return IOConfigUtils.toJson(this);
    }

    public String getEncoding() { return _encoding; }

    public boolean isTrimInput() { return _trimInput; }

    public boolean isPadOutput() { return _padOutput; }

    public boolean isOutputInvisibleElements() { return _outputInvisibleElements; }

    public boolean isUseDSELForExpressions() { return _useDSELForExpressions; }
}
