/*
 * Holds SAP connection settings and IDoc query criteria, opens a metadata-only connection on
 * demand, and runs searches and fetches against the IDoc metadata service. Settings come either
 * from the setters or from a connection URL parsed by setConnectionProperties.
 * getConnectionProperties turns them into the jco.client properties the connection factory
 * receives. search fills the search results, whose entries also serve as fetch criteria, and fetch
 * turns a criteria list into the fetch results list; each connects first when no live connection
 * exists. SAP failures are reported through the error reporter with a numeric code and signalled
 * by a false or null return.
 */
package com.valtano.transform.rep.idocs;

import com.valtano.transform.rep.Messages;
import com.valtano.transform.rep.StructImportErrorReporter;
import com.valtano.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.osgi.util.NLS;
import org.talend.sap.ISAPConnection;
import org.talend.sap.ISAPConnectionFactory;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPConnectionFactory;
import org.talend.sap.model.idoc.ISAPIDocType;
import org.talend.sap.model.idoc.ISAPIDocTypeMetadata;
import org.talend.sap.model.idoc.query.ISAPIDocTypeQuery;
import org.talend.sap.service.ISAPIDocMetadataService;

public class SapIDocsMetaClient implements
		SapIDocsMetaConnectionParms, SapIDocsMetaQueryParms, SapIDocsMetaProvider {

	// Connections are opened for metadata access only.
	private static final boolean METADATA_ONLY_SAP_CONNECTION = true;

	public static final String URL_MODEL = "sap:cimt://<user>:<password>@<host>:<sysnr>/<client>?lang=<language>"
			+ "<;property=value><;property=value>";
	public static final Pattern URL_PATTERN = Pattern.compile("sap:cimt://(.*?):(.*?)@(.*?)(?:\\:(.*?))?(?:/(.*?))?" + "(?:\\?lang=([^;]*?))?(?:;(.*?))?", Pattern.CASE_INSENSITIVE);

	// SAP connection parameters.
	private String _sapClient = "800";
	private String _sapUser = DEFAULT_SAP_USER;
	private String _sapPassword = DEFAULT_SAP_PASSWORD;
	private String _sapLanguage = "EN";
	private String _sapHost = DEFAULT_SAP_HOST;
	private String _sapSysnr = "00";
	private Map<String, String> _sapOptionConnectionProperties;

	// SAP meta query and fetch parameters.
	private String _queryName;
	private String _queryDescription;
	private String _queryExtension;
	private String _queryRelease;
	private ReleaseOperator _queryReleaseOperator = ReleaseOperator.EQ;
	private Map<String, String> _querySegments;

	/**
	 * Static, so one factory is shared by all clients; connect creates it only while it is null,
	 * and setFactory can install another one beforehand.
	 */
	private static ISAPConnectionFactory _factory;
	private ISAPConnection _connection;
	private ISAPIDocMetadataService _metadataService;

	// SAP query and fetch results.
	private List<SearchResult> _searchResults;
	private List<FetchCriteria> _fetchCriteria;
	private List<ISAPIDocTypeMetadata> _fetchResults;

	private StructImportErrorReporter _errorReporter;

	public SapIDocsMetaClient(StructImportErrorReporter errorReporter) {
		_errorReporter = errorReporter;
		_querySegments = new HashMap<>();
		_fetchCriteria = new ArrayList<>();
	}

	public void setErrorReporter(StructImportErrorReporter errorReporter) {
		_errorReporter = errorReporter;
	}

	@Override
	public boolean connect() {
		Properties connectionProperties = getConnectionProperties();

		try {
			// Since METADATA_ONLY_SAP_CONNECTION is true, the factory is obtained once and then
			// reused.
			if ((_factory == null) || !METADATA_ONLY_SAP_CONNECTION) {
				_factory = SAPConnectionFactory.getInstance();
			}

			// Every call opens a new connection and replaces the field, which is why the callers
			// in this class check isConnected first.
			_connection = _factory.createConnection(connectionProperties, METADATA_ONLY_SAP_CONNECTION);
			_metadataService = _connection.getIDocMetadataService();
			return true;
		} catch (SAPException se) {
			_errorReporter.error(751, NLS.bind(Messages.SapIDocsClientConnectError_message,
					se.getErrorMessage()), se);
			return false;
		} catch (LinkageError le) {
			// A LinkageError from the SAP library classes is also caught, reported with code 754
			// and turned into a false return rather than escaping.
			_errorReporter.error(754, Messages.SapLibraryNotFound_instructions, le);
			return false;
		}
	}

	@Override
	public boolean isConnected() {
		if ((_connection != null) && _connection.isAlive()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean search() {
		return search(this);
	}

	private boolean search(SapIDocsMetaQueryParms queryParms) {
		if (!isConnected() && !connect()) {
			return false;
		}

		ISAPIDocTypeQuery query = _metadataService.createIDocTypeQuery();
		query.name(queryParms.getQueryName()).description(queryParms.getQueryDescription()).extension(queryParms.getQueryExtension());

		// The release filter is added only for a non-blank release. The operator then selects
		// before, after or equal, and any other operator adds no release filter.
		if (StringUtils.isNotBlank(queryParms.getQueryRelease())) {
			switch (queryParms.getQueryReleaseOperator()) {
			case LT:
				query.release().before(queryParms.getQueryRelease());
				break;
			case GT:
				query.release().after(queryParms.getQueryRelease());
				break;
			case EQ:
				query.release().equalTo(queryParms.getQueryRelease());
				break;
			default:
				break;
			}
		}

		try {
			// The list is replaced at each search, so earlier results are dropped even when this
			// query then fails.
			_searchResults = new ArrayList<>();
			for (ISAPIDocType idocType : SapIDocsUtils.sort(query.query())) {
				_searchResults.add(new IDocTypeSearchResult(idocType));
			}

			return true;
		} catch (SAPException se) {
			_errorReporter.error(752,
					NLS.bind(Messages.SapIDocsClientSearchError_message, query.toString(), se.getErrorMessage()), se);
			return false;
		}
	}

	@Override
	public boolean fetch() {
		return fetch(_fetchCriteria);
	}

	@Override
	public boolean fetch(List<FetchCriteria> idocTypes) {
		return fetch(idocTypes, null);
	}

	@Override
	public boolean fetch(List<FetchCriteria> idocTypes, FetchListener listener) {
		if (!isConnected() && !connect()) {
			return false;
		}

		// A new list is started for every fetch, so after an early false return it holds the
		// metadata fetched so far. The importer treats any non-null list as fetched beforehand.
		_fetchResults = new ArrayList<>();
		for (FetchCriteria idocType : idocTypes) {
			try {
				// The listener can stop the run before or after each type by returning false.
				if ((listener != null) && !listener.fetching(idocType)) {
					return false;
				}

				String segmentRelease = idocType.getSapRelease();
				// Criteria without a release, such as a search result whose release was never set,
				// use the partner release of the open connection.
				if ((segmentRelease == null) || segmentRelease.isEmpty()) {
					segmentRelease = getConnectionRelease();
				}

				ISAPIDocTypeMetadata idocMeta = _metadataService.getIDocMetadataByNameAndRelease(idocType.getIDocTypeName(),
						segmentRelease, idocType.getIDocTypeExtension());
				_fetchResults.add(idocMeta);

				if ((listener != null) && !listener.fetched(idocType)) {
					return false;
				}
			} catch (SAPException se) {
				_errorReporter.error(753,
						NLS.bind(Messages.SapIDocsClientFetchError_message, idocType.getIDocTypeFriendlyName(), se.getErrorMessage()), se);
				return false;
			}
		}

		return true;
	}

	public ISAPIDocTypeMetadata fetch(String idocTypeResourceName) {
		if (!isConnected() && !connect()) {
			return null;
		}

		// The resource name is split by SapIDocsNamingUtils, and the first two elements are passed
		// as the name and the second argument of getIDocMetadataByName.
		String[] idocId = SapIDocsNamingUtils.toIDocId(idocTypeResourceName);
		try {
			return _metadataService.getIDocMetadataByName(idocId[0], idocId[1]);
		} catch (SAPException se) {
			_errorReporter.error(753, idocTypeResourceName, se);
			return null;
		}
	}

	public void disconnect() {
		// The reference is kept after closing, so the next search or fetch relies on isConnected
		// to decide whether to reconnect.
		if (_connection != null) {
			_connection.close();
		}
	}

	public static void setFactory(ISAPConnectionFactory factory) {
		_factory = factory;
	}

	public Properties getConnectionProperties() {
		Properties properties = new Properties();
		putProperty(properties, "jco.client.client", _sapClient);
		putProperty(properties, "jco.client.user", _sapUser);
		putProperty(properties, "jco.client.passwd", _sapPassword);
		putProperty(properties, "jco.client.lang", _sapLanguage);
		putProperty(properties, "jco.client.ashost", _sapHost);
		putProperty(properties, "jco.client.sysnr", _sapSysnr);

		// Option properties are added last, so one with the same key as a standard jco.client
		// entry replaces it.
		if (_sapOptionConnectionProperties != null) {
			properties.putAll(_sapOptionConnectionProperties);
		}

		return properties;
	}

	private void putProperty(Properties properties, String key, String value) {
		// Null settings are skipped because Properties, a Hashtable, rejects null values.
		if (value == null) {
			return;
		}
		properties.put(key, value);
	}

	public SapIDocsMetaClient setConnectionProperties(String url) {
		Matcher matcher = URL_PATTERN.matcher(url);
		// A URL that does not match is reported with code 755, and the current settings are left
		// unchanged.
		if (!matcher.matches()) {
			_errorReporter.error(755,
					url + " [" + URL_MODEL + "]");
			return this;
		}

		// User, password and host are always captured when the pattern matches, though they may be
		// empty. Optional parts keep the current value when absent, so a URL without /client keeps
		// the client set before.
		setSapUser(matcher.group(1) == null ? _sapUser : matcher.group(1));
		setSapPassword(matcher.group(2) == null ? _sapPassword : matcher.group(2));

		setSapHost(matcher.group(3) == null ? _sapHost : matcher.group(3));
		setSapSysnr(matcher.group(4) == null ? _sapSysnr : matcher.group(4));
		setSapClient(matcher.group(5) == null ? _sapClient : matcher.group(5));
		setSapLanguage(matcher.group(6) == null ? _sapLanguage : matcher.group(6));
		if ((matcher.groupCount() > 6) && (matcher.group(7) != null)) {
			Map<String, String> optionProperties = new HashMap<>();
			// Each semicolon-separated entry is split at its first equals sign, and an entry
			// without one maps to an empty string, so a=1;b gives a to 1 and b to empty. A URL
			// without options keeps the previous option map.
			String[] keyValues = matcher.group(7).split(";");
			for (int i = 0; i < keyValues.length; i++) {
				String[] parts = keyValues[i].split("=", 2);
				optionProperties.put(parts[0], parts.length > 1 ? parts[1] : "");
			}

			_sapOptionConnectionProperties = optionProperties;
		}

		return this;
	}

	/**
	 * Copies the connection settings only; query settings and results stay here, and the option
	 * map is passed on as the same reference.
	 */
	@Override
	public void copyTo(SapIDocsMetaConnectionParms connProps) {
		connProps.setSapClient(getSapClient());
		connProps.setSapHost(getSapHost());
		connProps.setSapLanguage(getSapLanguage());
		connProps.setSapPassword(getSapPassword());
		connProps.setSapSysnr(getSapSysnr());
		connProps.setSapUser(getSapUser());
		connProps.setSapOptionConnectionProperties(getSapOptionConnectionProperties());
	}

	@Override
	public SapIDocsMetaClient setSapClient(String sapClient) {
		_sapClient = sapClient;
		return this;
	}

	@Override
	public SapIDocsMetaClient setSapUser(String sapUser) {
		_sapUser = sapUser;
		return this;
	}

	@Override
	public SapIDocsMetaClient setSapPassword(String sapPassword) {
		_sapPassword = sapPassword;
		return this;
	}

	@Override
	public SapIDocsMetaClient setSapLanguage(String sapLanguage) {
		_sapLanguage = sapLanguage;
		return this;
	}

	@Override
	public SapIDocsMetaClient setSapHost(String sapHost) {
		_sapHost = sapHost;
		return this;
	}

	@Override
	public SapIDocsMetaClient setSapSysnr(String sapSysnr) {
		_sapSysnr = sapSysnr;
		return this;
	}

	@Override
	public SapIDocsMetaClient setSapOptionConnectionProperties(Map<String, String> sapOptionConnectionProperties) {
		_sapOptionConnectionProperties = sapOptionConnectionProperties;
		return this;
	}

	@Override
	public String getSapClient() {
		return _sapClient;
	}

	@Override
	public String getSapUser() {
		return _sapUser;
	}

	@Override
	public String getSapPassword() {
		return _sapPassword;
	}

	@Override
	public String getSapLanguage() {
		return _sapLanguage;
	}

	@Override
	public String getSapHost() {
		return _sapHost;
	}

	@Override
	public String getSapSysnr() {
		return _sapSysnr;
	}

	@Override
	public Map<String, String> getSapOptionConnectionProperties() {
		return _sapOptionConnectionProperties;
	}

	@Override
	public String getQueryName() {
		return _queryName;
	}

	@Override
	public SapIDocsMetaQueryParms setQueryName(String name) {
		_queryName = name;
		return this;
	}

	@Override
	public String getQueryDescription() {
		return _queryDescription;
	}

	@Override
	public SapIDocsMetaQueryParms setQueryDescription(String description) {
		_queryDescription = description;
		return this;
	}

	@Override
	public String getQueryExtension() {
		return _queryExtension;
	}

	@Override
	public SapIDocsMetaQueryParms setQueryExtension(String extension) {
		_queryExtension = extension;
		return this;
	}

	@Override
	public String getQueryRelease() {
		return _queryRelease;
	}

	@Override
	public SapIDocsMetaQueryParms setQueryRelease(String release) {
		_queryRelease = release;
		return this;
	}

	@Override
	public ReleaseOperator getQueryReleaseOperator() {
		return _queryReleaseOperator;
	}

	@Override
	public SapIDocsMetaQueryParms setQueryReleaseOperator(ReleaseOperator releaseOperator) {
		_queryReleaseOperator = releaseOperator;
		return this;
	}

	@Override
	public List<SearchResult> getSearchResults() {
		return _searchResults;
	}

	@Override
	public List<FetchCriteria> getFetchCriteria() {
		return _fetchCriteria;
	}

	@Override
	public void setFetchCriteria(List<FetchCriteria> fetchCriteria) {
		_fetchCriteria = fetchCriteria;
	}

	public List<ISAPIDocTypeMetadata> getFetchResults() {
		return _fetchResults;
	}

	public void setFetchResults(List<ISAPIDocTypeMetadata> fetchResults) {
		_fetchResults = fetchResults;
	}

	@Override
	public String getConnectionRelease() {
		// Needs an open connection; within this class it is called only from fetch, after the
		// connection check.
		return _connection.getMetadata().getPartnerRelease();
	}

	/**
	 * Implements both SearchResult and FetchCriteria, so entries of the search results can be
	 * handed back to fetch. The release stays null until setSapRelease is called.
	 */
	private class IDocTypeSearchResult implements SearchResult, FetchCriteria {

		private final String name;
		private final String extension;
		private final String friendlyName;
		private final String description;

		private String sapRelease;

		public IDocTypeSearchResult(ISAPIDocType idocType) {
			name = idocType.getName();
			extension = idocType.getExtensionName();
			description = idocType.getDescription();
			// The friendly name is computed once here and is used in fetch error messages.
			friendlyName = SapIDocsUtils.toDocString(idocType);
		}

		@Override
		public String getIDocTypeName() {
			return name;
		}

		@Override
		public String getIDocTypeExtension() {
			return extension;
		}

		@Override
		public String getIDocTypeDescription() {
			return description;
		}

		@Override
		public String getIDocTypeFriendlyName() {
			return friendlyName;
		}

		@Override
		public void setSapRelease(String releaseVersion) {
			sapRelease = releaseVersion;
		}

		@Override
		public String getSapRelease() {
			return sapRelease;
		}
	}
}
