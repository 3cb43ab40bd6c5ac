/*
 * Imports Avro schemas as structures from a non-file input source, from a single file, or from
 * every .avsc file in a folder. doImportSubclass resolves the input, each schema is parsed,
 * AvroSchemaRepFactory.getDefaultRep picks its representation, and a translator from
 * AvroSchemaTranslatorFactory turns it into structures. Every translator run merges its results
 * into two maps that startImport resets, so startImport must run before any translation and
 * finishImport after it. finishImport registers the created store paths and element hookups, then
 * hands over to the superclass. Progress and cancellation pass through the IProgressMonitor,
 * partly by way of the inner TranslateListener.
 */
package com.valtano.transform.rep.avro;

import com.valtano.transform.importing.Importer;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.rep.StructWriterErrorReportImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.schema.SchemaExternalConstants;
import org.xml.sax.InputSource;

public class AvroSchemaImporter

	extends Importer

{
	private static final Logger _log = LoggerFactory
			.getLogger(AvroSchemaImporter.class);
	/**
	 * When true, a folder import passes one Schema.Parser instance to every file instead of a
	 * fresh one per file. It is read only on the folder path.
	 */
	private boolean _reuseParser;

	/**
	 * Maps store path to structure, gathered across all translator runs of one import. It is null
	 * until startImport, and getStructFromNative and getNativeStructs read it.
	 */
	private Map<String, StructNode> _structuresCreatedByStorePath;
	/**
	 * Maps store path to the elements that need hookup. If it is empty, finishImport treats the
	 * import as having produced nothing and returns early.
	 */
	private Map<String, List<ElemNode>> _elemsByStructStorePath;

	@Override
	public void doImportSubclass(IProgressMonitor pm) throws Exception
	{
		// Start processing
		if (getExecutionStatusInternal() == null)
		{
			// TranslateListener hands this status to its error-report base class, so an import
			// cannot run without it.
			Util.impossible(getImporterName()
					+ " requires an execution status to report results");
		}

		if (_log.isDebugEnabled())
		{
			_log.debug(getImporterName() + " started");
		}

		// Must come before any translation, because doTranslate calls putAll on the maps created
		// here.
		startImport();

		StructNode structNode = (StructNode) getImportReposNode();

		int structuresCreated = 0;

		// In cases where there is a single schema we either use the
		// inputsource as given, or if it's a file, we use the file;
		// a folder imports all the schemas it contains

		File file = getFile(_inputSource);

		// A null file means the source has no system id, the id does not start with "file", or the
		// URI would not convert, so the InputSource itself is parsed.
		if (file == null)
		{
			// It's not from a file
			structuresCreated = doImportSingle(pm, _inputSource, structNode);
		}
		else
		{
			// It *is* from a file; a missing file imports nothing
			if (file.exists())
			{
				if (file.isDirectory())
				{
					// A folder import ignores structNode, and the translators create their
					// structures under the container resource.
					structuresCreated = doImportFolder(pm, file, _reuseParser);
				}
				else
				{
					structuresCreated = doImportSingle(pm, file, structNode);
				}
			}
		}

		// Runs even when a missing file imported nothing; the maps are empty then and finishImport
		// returns at once.
		finishImport();

		if (_log.isDebugEnabled())
		{
			_log.debug(getImporterName() + " ended, " + structuresCreated
					+ " structures created");
		}
	}

	protected void startImport()
	{
		_structuresCreatedByStorePath = new HashMap<String, StructNode>();
		_elemsByStructStorePath = new HashMap<String, List<ElemNode>>();
	}

	/**
	 * One progress unit covers the parse, then translation fills the given struct node.
	 */
	protected int doImportSingle(IProgressMonitor pm, File file,
			StructNode structNode) throws IOException
	{
		pm.beginTask(Messages.AvroSchemaTranslator_ParsingFiles, 1);
		Schema schema = AvroSchemaUtils.parseSchema(file);
		pm.worked(1);

		return doImportSingle(pm, schema, structNode);
	}

	protected int doImportSingle(IProgressMonitor pm, InputSource inputSource,
			StructNode structNode) throws IOException
	{
		pm.beginTask(Messages.AvroSchemaTranslator_ParsingFiles, 1);
		Schema schema = AvroSchemaUtils.parseSchema(inputSource);
		pm.worked(1);

		return doImportSingle(pm, schema, structNode);
	}

	/**
	 * The representation comes from the schema's "talend.default.rep" property, or AVRO when it is
	 * absent.
	 */
	protected int doImportSingle(IProgressMonitor pm, Schema schema,
			StructNode structNode) throws IOException
	{
		int ret;
		pm.beginTask(Messages.AvroSchemaTranslator_TranslatingSchemas, 1);
		SchemaExternalConstants.Representation defaultRep = AvroSchemaRepFactory
				.getDefaultRep(schema,
						SchemaExternalConstants.Representation.AVRO);
		ret = doTranslate(pm, defaultRep, schema, structNode);
		pm.worked(1);
		return ret;
	}

	protected int doImportFolder(IProgressMonitor pm, File folder,
			boolean reuseParser) throws IOException
	{
		int ret;
		File[] avscFiles = folder.listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				// The match ignores case, so "Order.AVSC" is accepted.
				return name.toLowerCase().endsWith(".avsc"); //$NON-NLS-1$
			}
		});

		// Sort the files by name so the order is repeatable
		Arrays.sort(avscFiles, new Comparator<File>()
		{
			@Override
			public int compare(File o1, File o2)
			{
				// A case-sensitive name order, so "B.avsc" sorts before "a.avsc".
				return o1.getName().compareTo(o2.getName());
			}
		});

		// Schemas are grouped by representation so that each group is translated by one
		// translator.
		Map<SchemaExternalConstants.Representation, ArrayList<Schema>> mapRepToSchemas = new HashMap<SchemaExternalConstants.Representation, ArrayList<Schema>>();

		pm.beginTask(Messages.AvroSchemaTranslator_ParsingFiles,
				avscFiles.length);
		Schema.Parser parser = null;
		// Leaving parser null makes add create a new parser for each file.
		if (reuseParser)
		{
			parser = new Schema.Parser();
		}
		for (File avscFile : avscFiles)
		{
			pm.subTask(avscFile.getName());
			add(mapRepToSchemas, avscFile, parser);
			pm.worked(1);
			if (pm.isCanceled())
			{
				// Cancelling during parsing returns 0 before any schema is translated.
				return 0;
			}
		}

		// The work total is the file count, matching one worked(1) per translated schema in
		// TranslateListener.translated.
		pm.beginTask(Messages.AvroSchemaTranslator_TranslatingSchemas,
				avscFiles.length);
		ret = 0;
		for (Map.Entry<SchemaExternalConstants.Representation, ArrayList<Schema>> entry : mapRepToSchemas
				.entrySet())
		{
			SchemaExternalConstants.Representation defaultRep = entry.getKey();
			ArrayList<Schema> schemas = entry.getValue();
			int nbr = doTranslate(pm, defaultRep, schemas);
			ret += nbr;
			if (pm.isCanceled())
			{
				// On cancel the count so far is returned and the remaining groups are skipped;
				// groups come out in HashMap order.
				return ret;
			}
		}

		return ret;
	}

	/**
	 * Forwards translator callbacks to the progress monitor and reports errors to the execution
	 * status through its base class. Returning false from aboutToTranslate or translated asks the
	 * translator to stop.
	 */
	private class TranslateListener extends StructWriterErrorReportImpl
			implements AvroSchemaTranslator.Listener
	{
		private final IProgressMonitor _pm;
		/**
		 * Counts primitives over the life of this listener; each doTranslate call makes a new one.
		 */
		private int _counter = 0;

		public TranslateListener(ExecutionStatusInternal results,
				IProgressMonitor pm)
		{
			super(results);
			_pm = pm;
		}

		@Override
		public boolean aboutToTranslate(Schema schema)
		{
			_pm.subTask(schema.getFullName());
			return !_pm.isCanceled();
		}

		@Override
		public void primitiveVisited(String name)
		{
			// For example, only the 10th, 20th and 30th primitive update the subtask text.
			_counter++;
			// Only report every tenth primitive
			if ((_counter % 10) == 0)
			{
				_pm.subTask(NLS.bind(Messages.AvroSchemaTranslator_primitiveAdded, name));
			}
		}

		@Override
		public boolean translated(Schema schema)
		{
			_pm.worked(1);
			return !_pm.isCanceled();
		}
	}

	/**
	 * Single-schema path: the translator writes into the given structNode, which is then saved.
	 */
	protected int doTranslate(IProgressMonitor pm,
			SchemaExternalConstants.Representation defaultRep, Schema schema,
			StructNode structNode) throws IOException
	{
		TranslateListener listener = new TranslateListener(
				getExecutionStatusInternal(), pm);
		AvroSchemaTranslator translator = aTranslator(defaultRep, listener,
				schema);
		return doTranslate(translator, structNode, pm);
	}

	/**
	 * Folder path: all schemas of one representation go to a single translator with no target
	 * node.
	 */
	protected int doTranslate(IProgressMonitor pm,
			SchemaExternalConstants.Representation defaultRep,
			List<Schema> schemas) throws IOException
	{
		final int nbr = schemas.size();
		TranslateListener listener = new TranslateListener(
				getExecutionStatusInternal(), pm);
		AvroSchemaTranslator translator = aTranslator(defaultRep, listener,
				schemas.toArray(new Schema[nbr]));
		return doTranslate(translator, pm);
	}

	private int doTranslate(AvroSchemaTranslator translator,
			IProgressMonitor progressMonitor) throws IOException
	{
		return doTranslate(translator, null, progressMonitor);
	}

	/**
	 * With a null structNode the translator creates its own structures under the container. The
	 * results of either path are merged into the importer maps, where a repeated store path
	 * replaces the earlier entry. Returns how many structures this translator created.
	 */
	private int doTranslate(AvroSchemaTranslator translator,
			StructNode structNode, IProgressMonitor progressMonitor)
			throws IOException
	{

		if (structNode == null)
		{
			translator.translate(progressMonitor);
		}
		else
		{
			translator.translate(structNode, progressMonitor);
			// The node was filled in place, so it is marked changed and saved here.
			structNode.modified(0);
			structNode.doSave(0);
		}
		_structuresCreatedByStorePath.putAll(translator
				.getStructuresCreatedByStorePath());
		_elemsByStructStorePath.putAll(translator.getElemsByStructStorePath());
		return translator.getStructuresCreatedByStorePath().size();
	}

	/**
	 * Parses with the shared parser when one is given, then appends to the list for the schema's
	 * representation, creating that list on first use.
	 */
	private void add(
			Map<SchemaExternalConstants.Representation, ArrayList<Schema>> schemas,
			File schemaFile, Schema.Parser parser) throws IOException
	{
		Schema schema = AvroSchemaUtils.parseSchema(schemaFile,
				parser == null ? new Schema.Parser() : parser);
		SchemaExternalConstants.Representation defaultRep = AvroSchemaRepFactory
				.getDefaultRep(schema,
						SchemaExternalConstants.Representation.AVRO);
		ArrayList<Schema> repSchemas = schemas.get(defaultRep);
		if (repSchemas == null)
		{
			repSchemas = new ArrayList<Schema>();
			schemas.put(defaultRep, repSchemas);
		}
		repSchemas.add(schema);
	}

	/**
	 * Only a system id that starts with "file" in any case is tried, as in "file:/data/a.avsc". An
	 * unescaped space throws URISyntaxException, and an opaque "file:a.avsc" makes the File
	 * constructor throw IllegalArgumentException. Both give null, so the source is read as a plain
	 * input source.
	 */
	private File getFile(InputSource schemaSource)
	{
		if (schemaSource.getSystemId() != null
				&& schemaSource.getSystemId().toLowerCase().startsWith("file"))
		{
			try
			{
				return new File(new URI(schemaSource.getSystemId()));
			}
			catch (URISyntaxException e)
			{
				return null;
			}
			catch (IllegalArgumentException e)
			{
				return null;
			}
		}
		return null;
	}

	private AvroSchemaTranslator aTranslator(
			SchemaExternalConstants.Representation defaultRep,
			AvroSchemaTranslator.Listener listener, Schema... schemas)
	{
		// A project puts its structures in its "Structures" folder; any other container is used as
		// it is.
		IContainer dirNode = getContainerResource();
		if (dirNode instanceof IProject)
		{
			dirNode = ((IProject) dirNode).getFolder("Structures"); //$NON-NLS-1$
		}

		return AvroSchemaTranslatorFactory.create(defaultRep,
				getEditorApi().getRuntime(), dirNode, _createdNodeDirAction,
				listener, schemas);
	}

	@Override
	public void finishImport()
	{
		// This return also skips super.finishImport.
		if (_elemsByStructStorePath.size() == 0)
		{
			// Nothing to import, don't do anything
			return;
		}

		for (String storePath : _structuresCreatedByStorePath.keySet())
		{
			// Something is created - signal it because it is possible
			// that no hookups will exist
			addProcessedNative(storePath);
		}

		if (_structuresCreatedByStorePath.size() == 0)
		{
			// All the structures were already imported, pick the
			// first one to call super so it does hookups on all the
			// elements
			addProcessedNative(_elemsByStructStorePath.keySet().iterator()
					.next());
		}

		// Every collected element is queued for hookup under its structure's store path.
		for (String storePath : _elemsByStructStorePath.keySet())
		{
			for (ElemNode node : _elemsByStructStorePath.get(storePath))
			{
				addElemToHookUp(storePath, node);
			}
		}

		super.finishImport();
	}

	private void addElemToHookUp(String storePath, ElemNode elemNode)
	{
		// Visibility is copied from the element at this moment.
		HookupHolder hh = new HookupHolder(storePath);
		hh._elemNode = elemNode;
		hh._visible = elemNode.isVisible();
		addElemToHookUp(hh);
	}

	@Override
	public StructNode getStructFromNative(Object nativeObj)
	{
		// The native object is a store path; the lookup gives null before startImport or when the
		// path is not known.
		return _structuresCreatedByStorePath == null ? null
				: _structuresCreatedByStorePath.get(nativeObj);
	}

	/**
	 * No supertype is resolved from a native object.
	 */
	@Override
	protected Object getSuperFromNative(Object nativeObj)
	{
		// All the entries will be elements
		return null;
	}

	@Override
	protected Collection getNativeStructs()
	{
		// Valid only after startImport has created the map.
		return _structuresCreatedByStorePath.values();
	}

	private String getImporterName()
	{
		return getClass().getSimpleName();
	}

	@Override
	public void setDirPath(String dirPath)
	{
		setupStructDirPath(dirPath);
	}

	public boolean isReuseParser()
	{
		return _reuseParser;
	}

	/**
	 * Must be set before doImportSubclass to affect a folder import.
	 */
	public void setReuseParser(boolean reuseParser)
	{
		_reuseParser = reuseParser;
	}
}
