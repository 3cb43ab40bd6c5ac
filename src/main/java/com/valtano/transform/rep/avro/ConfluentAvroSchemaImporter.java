/*
 * Imports Avro schemas held by a schema registry into the workspace, one folder per subject and
 * version. A caller first runs fetchSchemas, which keeps either the list or the exception for
 * later reads. It then passes the chosen subset to setSelectedSchemas before doImportSubclass
 * runs. Each selected schema is placed in a folder, parsed, and translated into that folder;
 * finishImport runs once at the end unless the job is cancelled.
 */
package com.valtano.transform.rep.avro;

import com.valtano.transform.importing.ModelImporterApi;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.monitor.StandardProgressMonitor;

import java.util.List;
import java.util.concurrent.CancellationException;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Parser;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;
import org.talend.transform.confluent.schema.registry.ConfluentSchema;
import org.talend.transform.confluent.schema.registry.ConfluentSchemaRegistry;
import org.talend.transform.confluent.schema.registry.ConfluentServer;
import org.talend.transform.confluent.schema.registry.ConfluentServerFactory;

public class ConfluentAvroSchemaImporter extends AvroSchemaImporter {

	private List<ConfluentSchema>	_allSchemas;
	private Exception				_fetchAllSchemasException;
	private List<ConfluentSchema>	_selectedSchemas;

	private ModelImporterApi		_importApi;

	@Override
	protected void startImport() {

		// The import API is built after the base class starts, and createFolder depends on it, so
		// this must run before any schema is handled.
		super.startImport();
		_importApi = new ModelImporterApi(getEditorApi(), _createdNodeDirAction);
	}

	@Override
	public void doImportSubclass(IProgressMonitor pm) throws Exception {

		// Each schema uses five units: three from importSchema's steps, one from the child monitor
		// in translate, and one from the loop. The final 1 is for finishImport, so three schemas
		// give 16.
		int totalWork = 1 + (_selectedSchemas.size() * 5);
		SubMonitor sm = SubMonitor.convert(pm, totalWork);
		sm.subTask(NLS.bind(Messages.ConfluentAvroSchemaImporter_BeginTask, _selectedSchemas.size()));

		startImport();

		for (ConfluentSchema schema : _selectedSchemas) {
			sm.subTask(NLS.bind(Messages.ConfluentAvroSchemaImporter_SubTask, schema.getSubject(), schema.getVersion()));
			if (sm.isCanceled()) {
				break;
			}

			importSchema(schema, sm);
			sm.worked(1);
		}
		// A cancelled run returns without calling finishImport.
		if (sm.isCanceled()) {
			return;
		}

		sm.subTask(Messages.ConfluentAvroSchemaImporter_FinishSubTask);
		finishImport();
		sm.worked(1);
		sm.done();
	}

	private void importSchema(ConfluentSchema schema, SubMonitor pm) {

		pm.subTask(NLS.bind(Messages.ConfluentAvroSchemaImporter_CreateFolderTask, schema.getSubject(), schema.getVersion()));
		IContainer folder = createFolder(schema);
		if (pm.isCanceled()) {
			return;
		}
		pm.worked(1);

		pm.subTask(NLS.bind(Messages.ConfluentAvroSchemaImporter_ParseSchemaTask, schema.getSubject(), schema.getVersion()));
		Schema avroSchema = parseAvroSchema(schema);
		if (pm.isCanceled()) {
			return;
		}
		pm.worked(1);

		pm.subTask(NLS.bind(Messages.ConfluentAvroSchemaImporter_TranslateSchemaTask, schema.getSubject(), schema.getVersion()));
		translate(schema, avroSchema, folder, pm);
		if (pm.isCanceled()) {
			return;
		}
		pm.worked(1);
	}

	public void fetchSchemas(String host, String key, String secret, String oauthPoolId, String oauthClusterId, String oauthToken, IProgressMonitor pm) {

		// Results from an earlier fetch are cleared, so a failed fetch leaves no stale list
		// behind.
		_allSchemas = null;
		_fetchAllSchemasException = null;

		ConfluentServer server = ConfluentServerFactory.get(host, key, secret, oauthPoolId, oauthClusterId, oauthToken);
		ConfluentSchemaRegistry csr = new ConfluentSchemaRegistry(server);
		try {
			_allSchemas = csr.getAllSchemas(StandardProgressMonitor.convert(pm));
			if (pm.isCanceled()) {
				// Cancellation is recorded as an exception, but _allSchemas still holds whatever
				// the registry call returned.
				_fetchAllSchemasException = new CancellationException(Messages.ConfluentAvroSchemaImporter_FetchingCancelled);
			}
		}
		catch (Exception e) {
			// Failures are kept for getFetchSchemasException rather than thrown to the caller.
			_fetchAllSchemasException = e;
		}
	}

	public void setSelectedSchemas(List<ConfluentSchema> selectedSchemas) {
		_selectedSchemas = selectedSchemas;
	}

	public List<ConfluentSchema> getAllSchemas() {
		return _allSchemas;
	}

	public Exception getFetchSchemasException() {
		return _fetchAllSchemasException;
	}

	private IContainer createFolder(ConfluentSchema schema) {

		try {
			IContainer container = getContainerResource();
			return _importApi.createFolder(container, getStructureFolderName(schema));
		}
		catch (Exception e) {
			// Each step's failure is wrapped with the subject and version, so the message names
			// the schema that failed.
			throw new RuntimeException(NLS.bind(Messages.ConfluentAvroSchemaImporter_CreateFolderFailed,
					new Object[] { schema.getSubject(), schema.getVersion(), getContainerResource() }), e);
		}
	}

	private Schema parseAvroSchema(ConfluentSchema schema) {

		try {
			Parser parser = new Parser();
			return parser.parse(schema.getSchema());
		}
		catch (Exception e) {
			throw new RuntimeException(NLS.bind(Messages.ConfluentAvroSchemaImporter_ParseSchemaFailed,
					schema.getSubject(), schema.getVersion()), e);
		}
	}

	private void translate(ConfluentSchema schema, Schema avroSchema, IContainer folder, SubMonitor pm) {
		IContainer originalFolder = getContainerResource();
		try {
			// The importer's directory is pointed at the schema's folder only while this schema is
			// translated.
			setDirNode(folder);
			SubMonitor sm = pm.newChild(1);
			doImportSingle(sm, avroSchema, null);
		}
		catch (Exception e) {
			throw new RuntimeException(NLS.bind(Messages.ConfluentAvroSchemaImporter_TranslateSchemaFailed,
					schema.getSubject(), schema.getVersion()), e);
		}
		finally {
			// Restoring the directory in finally means later schemas and finishImport use the
			// first container, even after a failure.
			setDirNode(originalFolder);
		}
	}

	private String getStructureName(ConfluentSchema schema) {

		String name = schema.getSubject();
		// Dots in the subject become underscores, so the subject com.acme.Order at version 2 gives
		// the folder name com_acme_Order_v2.
		return name.replace('.', '_');
	}

	private String getStructureFolderName(ConfluentSchema schema) {

		String name = getStructureName(schema);
		return name + "_v" + schema.getVersion(); //$NON-NLS-1$
	}
}
