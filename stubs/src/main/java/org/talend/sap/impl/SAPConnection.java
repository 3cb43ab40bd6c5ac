// Stand-in for the maker's SAP connector (org.talend.sap), which can't be had, in place of a SAP system connection;
// written from this project's callers. IDoc metadata comes from local JSON descriptions (see impl.SAPConnectionFactory).
package org.talend.sap.impl;

import com.valtano.transform.rep.idocs.SapIDocsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.talend.sap.ISAPConnection;
import org.talend.sap.exception.SAPException;
import org.talend.sap.model.idoc.ISAPIDocType;
import org.talend.sap.model.idoc.ISAPIDocTypeMetadata;
import org.talend.sap.model.idoc.query.ISAPIDocTypeQuery;
import org.talend.sap.service.ISAPIDocMetadataService;

/**
 * A stand-in connection: its system holds the IDoc types of the JSON descriptions at a file or
 * folder, read when it opens. Its release is the newest release of those types.
 */
class SAPConnection implements ISAPConnection, ISAPConnection.Metadata, ISAPIDocMetadataService {

    private final List<ISAPIDocTypeMetadata> _types = new ArrayList<>();

    private boolean _alive = true;

    /**
     * Unlike a connection to a SAP system, this one never logs on; it only reads files. A folder
     * gives its *.json files in sorted path order, a single path is read whatever its name, and a
     * read or parse failure ends up as a SAPException.
     */
    SAPConnection(String location) throws SAPException {
        Path path = Path.of(location);
        try (Stream<Path> files = Files.isDirectory(path) ? Files.list(path) : Stream.of(path)) {
            for (Path file : files.filter(f -> !Files.isDirectory(f) && f.toString().endsWith(".json") || f.equals(path))
                    .sorted().toList()) {
                try (InputStream in = Files.newInputStream(file)) {
                    _types.add(SapIDocsUtils.load(in));
                } catch (RuntimeException e) {
                    throw new SAPException(file + ": " + e.getMessage(), e);
                }
            }
        } catch (IOException e) {
            throw new SAPException("Cannot read the IDoc metadata at " + location + ": " + e, e);
        }
    }

    @Override
    public Metadata getMetadata() {
        return this;
    }

    @Override
    public String getPartnerRelease() {
        return _types.stream().map(ISAPIDocType::getRelease).filter(Objects::nonNull)
                .max(Comparator.naturalOrder()).orElse(null);
    }

    @Override
    public ISAPIDocMetadataService getIDocMetadataService() throws SAPException {
        if (!_alive) {
            throw new SAPException("The connection is closed");
        }
        return this;
    }

    @Override
    public boolean isAlive() {
        return _alive;
    }

    @Override
    public void close() {
        // Closing only clears the flag that getIDocMetadataService and query() check; there is no
        // logon session to end.
        _alive = false;
    }

    @Override
    public ISAPIDocTypeMetadata getIDocMetadataByName(String name, String extension) throws SAPException {
        return getIDocMetadataByNameAndRelease(name, null, extension);
    }

    @Override
    public ISAPIDocTypeMetadata getIDocMetadataByNameAndRelease(String name, String release, String extension)
            throws SAPException {
        return _types.stream()
                .filter(t -> t.getName().equals(name) && Objects.equals(t.getExtensionName(), extension)
                        && (release == null || t.getRelease() == null || t.getRelease().compareTo(release) <= 0))
                .max(Comparator.comparing(t -> Objects.toString(t.getRelease(), "")))
                .orElseThrow(() -> new SAPException("IDoc type " + name + (extension == null ? "" : "." + extension)
                        + (release == null ? "" : " of release " + release) + " not found"));
    }

    @Override
    public ISAPIDocTypeQuery createIDocTypeQuery() {
        return new Query();
    }

    private class Query implements ISAPIDocTypeQuery, ISAPIDocTypeQuery.Release {

        private String _name, _description, _extension, _release;

        /** -1 before, 0 equal, 1 after. */
        private int _releaseSign;

        @Override
        public ISAPIDocTypeQuery name(String pattern) { _name = pattern; return this; }

        @Override
        public ISAPIDocTypeQuery description(String pattern) { _description = pattern; return this; }

        @Override
        public ISAPIDocTypeQuery extension(String pattern) { _extension = pattern; return this; }

        @Override
        public Release release() { return this; }

        @Override
        public ISAPIDocTypeQuery before(String release) { return release(release, -1); }

        @Override
        public ISAPIDocTypeQuery after(String release) { return release(release, 1); }

        @Override
        public ISAPIDocTypeQuery equalTo(String release) { return release(release, 0); }

        private ISAPIDocTypeQuery release(String release, int sign) {
            _release = release;
            _releaseSign = sign;
            return this;
        }

        @Override
        public List<ISAPIDocType> query() throws SAPException {
            getIDocMetadataService();
            return new ArrayList<>(_types.stream()
                    .filter(t -> matches(_name, t.getName()) && matches(_description, t.getDescription())
                            && matches(_extension, t.getExtensionName())
                            && (_release == null || t.getRelease() != null
                                    && Integer.signum(t.getRelease().compareTo(_release)) == _releaseSign))
                    .toList());
        }

        private boolean matches(String pattern, String value) {
            if (pattern == null || pattern.isBlank()) {
                return true;
            }
            String regex = Stream.of(pattern.trim().split("\\*", -1)).map(Pattern::quote)
                    .reduce((a, b) -> a + ".*" + b).get();
            return value != null && Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(value).matches();
        }

        @Override
        public String toString() {
            return "name=" + _name + ", description=" + _description + ", extension=" + _extension
                    + (_release == null ? "" : ", release " + (_releaseSign < 0 ? "<" : _releaseSign > 0 ? ">" : "=")
                            + " " + _release);
        }
    }
}
