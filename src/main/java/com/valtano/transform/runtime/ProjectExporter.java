/*
 * Builds a zip archive of a project folder in the temporary directory and returns its URL. The
 * private createZipFile turns the project location into a local directory, then walks chosen
 * top-level folders with processFiles, which recurses into directories and adds each file its
 * FileExportHandler accepts, after an optional line-by-line rewrite through a FileContentHandler.
 * In the maps-and-dependencies mode, PopulateStructuresHandler and DetectDatabaseFuncHandler
 * record referenced structure files as a side effect of that walk, so processDependencies can only
 * run after the Maps folder is done.
 */
package com.valtano.transform.runtime;

import com.valtano.base.AppRuntime;
import com.valtano.transform.EditorApi;
import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.FileUtils;
import com.valtano.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class ProjectExporter {
	public static final boolean DATA_PROJECT = true;

	/**
	 * Chooses which of the Structures and Maps folders createZipFile walks, and whether structure
	 * files referenced from maps are gathered and added.
	 */
	public enum OptimizationOptions {
		EXPORT_ALL, // Export all structures maps etc.
		STRUCTURES_AND_DEPENDENCIES,
		MAPS_AND_DEPENDENCIES
	}

	/**
	 * The stream opened here is closed by the overload below, even when writing fails.
	 */
	protected void addToZipFile(File file, ZipOutputStream zos, String targetRootFolder) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		addToZipFile(fis, file.getName(), zos, targetRootFolder);
	}

	protected void addToZipFile(InputStream inputStream, String fileName, ZipOutputStream zos,
			String targetRootFolder) throws IOException {
		// The entry name is the target folder plus the bare file name, e.g. root "Target/Maps" and
		// "a.xml" give "Target/Maps/a.xml"; zip entry names use forward slashes.
		ZipEntry zipEntry = new ZipEntry(targetRootFolder + "/" + fileName);
		try {
			zos.putNextEntry(zipEntry);
			// Copies in 8192-byte chunks until read returns -1.
			byte[] bytes = new byte[8192];
			int length;
			while ((length = inputStream.read(bytes)) >= 0) {
				zos.write(bytes, 0, length);
			}

			zos.closeEntry();
		} finally {
			// The caller hands over the stream: it is closed here whether or not the copy
			// succeeds.
			inputStream.close();
		}
	}

	/**
	 * Without an IProject, PopulateStructuresHandler accepts maps without inspecting them and
	 * processDependencies is not called, so only folder contents are exported.
	 */
	public URL createZipFile(URL projectUrl, String targetProjectName, String prjectName, boolean asDataProject,
			boolean all) throws IOException {
		return createZipFile(null, projectUrl, targetProjectName, prjectName, asDataProject, null,
				all ? OptimizationOptions.EXPORT_ALL : OptimizationOptions.MAPS_AND_DEPENDENCIES);
	}

	public URL createZipFile(IProject project, String targetProjectName, String prjectName, boolean asDataProject,
			OptimizationOptions optimization) throws IOException {
		// The project must have a location URI that converts to a URL.
		URL projectUrl = project.getLocationURI().toURL();
		return createZipFile(project, projectUrl, targetProjectName, prjectName, asDataProject, null, optimization);
	}

	private URL createZipFile(IProject project, URL projectUrl, String targetProjectName, String prjectName,
			boolean asDataProject, String fileName, OptimizationOptions optimization) throws IOException {
		// The temp file only locates the temporary directory and is deleted straight away; the
		// archive is named fileName + ".zip", with fileName defaulting to targetProjectName.
		File temp = File.createTempFile("tdmtemp", null);
		File tempFolder = temp.getParentFile();

		temp.delete();

		if (fileName == null) {
			fileName = targetProjectName;
		}

		File zipFile = new File(tempFolder, fileName + ".zip");
		zipFile.delete();
		FileOutputStream fos = new FileOutputStream(zipFile);
		ZipOutputStream zos = new ZipOutputStream(fos);
		try {

		File source = null;
		try {
			String projectStr = projectUrl.toString();
			// The URL goes through a URI to become a File, which needs a file: URL; conversion
			// failures are passed to Util.impossible.
			source = new File(new URI(projectStr));
		} catch (Exception e) {
			Util.impossible("Problem with URL: " + projectUrl, e);
		}
		// A data project copies only META-INF and the folder named after the target, unfiltered,
		// with entry paths starting at those folder names.
		if (asDataProject) {
			processFiles(new File(source, "META-INF"), zos, null);
			processFiles(new File(source, targetProjectName), zos, null);
		} else {
			if (prjectName != null) {
				// When a source project name is given, every occurrence of it in .project is
				// replaced by the target name before the text is stored as
				// targetProjectName/.project.
				String projectStr = FileUtils.getStringFromFile(new File(source, ".project"));
				projectStr = projectStr.replace(prjectName, targetProjectName);
				ByteArrayInputStream bas = new ByteArrayInputStream(projectStr.getBytes());
				addToZipFile(bas, ".project", zos, targetProjectName);
			} else {
				processFiles(new File(source, ".project"), zos, targetProjectName);
			}

			FileExportHandler xmlFilesHandler = new XmlFileHandler(false);
			PopulateStructuresHandler populateStructuresHandler = new PopulateStructuresHandler(source, project,
					optimization.equals(OptimizationOptions.EXPORT_ALL));

			// Map lines have each "/source/" path prefix changed to "/target/", so references
			// inside maps point at the renamed project.
			ReplaceContentHandler replacer = new ReplaceContentHandler("/" + prjectName + "/",
					"/" + targetProjectName + "/");
			// Rewritten copies are written into the temporary directory under the input file's own
			// name.
			FileContentHandler contentHandler = new FileContentHandler(tempFolder);
			contentHandler.addHandler(replacer);

			switch (optimization) {
			case EXPORT_ALL: {
				processFiles(new File(source, "Structures"), zos, targetProjectName, new XmlFileHandler(false));
				processFiles(new File(source, "Maps"), zos, targetProjectName, new XmlFileHandler(false),
						contentHandler);
				break;
			}
			case STRUCTURES_AND_DEPENDENCIES: {
				processFiles(new File(source, "Structures"), zos, targetProjectName, new XmlFileHandler(false));
				break;
			}
			case MAPS_AND_DEPENDENCIES: {
				DetectDatabaseFuncHandler dbHandler = new DetectDatabaseFuncHandler(project);
				// Put first so it reads each line before the replacer changes project paths in it.
				contentHandler.addHandler(dbHandler, true);
				// XmlFileHandler runs first, so PopulateStructuresHandler only inspects XML map
				// files.
				processFiles(new File(source, "Maps"), zos, targetProjectName,
						new CompositeHandler(xmlFilesHandler, populateStructuresHandler), contentHandler);
				if (project != null) {
					// Both sets are filled by the Maps walk just above; merging them in a HashSet
					// adds a structure referenced both ways only once.
					Set<IFile> dependencies = new HashSet<>();
					
					dependencies.addAll(populateStructuresHandler.getStructureFiles());
					dependencies.addAll(dbHandler.getDBStructureFiles());
					processDependencies(zos, project.getName(), targetProjectName, dependencies);
				}
				break;
			}
			}

			// These three folders are exported in every non-data mode; Reports skips only the
			// three listed file names.
			processFiles(new File(source, "Namespace Containers"), zos, targetProjectName, new XmlFileHandler(false));
			processFiles(new File(source, "Databases"), zos, targetProjectName, new XmlFileHandler(false));
			processFiles(new File(source, "Reports"), zos, targetProjectName,
					new FileExtensionHandler(new String[] { ".properties", ".gitkeep", ".gitignore" }, false));
		}

		} finally {
			try {
				// The zip stream is closed first so its trailing directory is written; the file
				// stream is then closed even if that fails.
				zos.close();
			} finally {
				fos.close();
			}
		}

		// The archive is removed when the JVM exits, so callers must use or copy it before then.
		zipFile.deleteOnExit();

		return zipFile.toURI().toURL();
	}
	
	void processDependencies(ZipOutputStream zos, String originalProjectName, String targetProjectName, Set<IFile> dependencies)  throws IOException {
		if (dependencies == null) {
			return;
		}
		for (IFile dependency : dependencies) {
			try {
				IPath containerPath = dependency.getProjectRelativePath().removeLastSegments(1);
				
				// Only files of the original project are added, each under the target name plus
				// its project-relative folder, e.g. "Structures/sub/a.xml" becomes entry
				// "Target/Structures/sub/a.xml".
				if (dependency.getProject().getName().equals(originalProjectName)) { // referenced from current project
					String osString = containerPath.toOSString().replace("\\", "/");
				    addToZipFile(dependency.getContents(), dependency.getName(), zos, targetProjectName + "/" + osString);
				}
			} catch (CoreException e) {
				// Any CoreException from a dependency ends the whole export as an IOException.
				throw new IOException(e);
			}
		}	
	}

	protected void processFiles(File root, ZipOutputStream zos, String targetRootFolder) throws IOException {
		processFiles(root, zos, targetRootFolder, null, null);
	}

	protected void processFiles(File root, ZipOutputStream zos, String targetRootFolder, FileExportHandler handler,
			FileContentHandler contentHandler) throws IOException {
		// Missing or unreadable roots are skipped silently.
		if (!root.canRead()) {
			return;
		}
		if (root.isDirectory()) {
			for (File file : root.listFiles()) {
				// Each directory level appends its own name: root "Maps" with target "T" puts
				// children under "T/Maps", and with a null target under "Maps". Handlers are only
				// asked about files, never directories.
				processFiles(file, zos, (targetRootFolder == null ? root.getName() : targetRootFolder + "/" + root.getName()), handler,
						contentHandler);
			}
		} else {
			if (handler == null || handler.exportFile(root))
				addToZipFile(
						(contentHandler == null ? root : contentHandler.handle(root)), zos, targetRootFolder);
		}
	}

	protected void processFiles(File root, ZipOutputStream zos, String targetRootFolder, FileExportHandler handler)
			throws IOException {
		processFiles(root, zos, targetRootFolder, handler, null);
	}

	public interface FileExportHandler {
		public boolean exportFile(File file) throws IOException;
	}

	/**
	 * Accepts a file only if every handler does, stopping at the first rejection so later handlers
	 * (and their side effects) never see that file; with no handlers it accepts everything.
	 */
	public class CompositeHandler implements FileExportHandler {
		private List<FileExportHandler> _handlers = new ArrayList<FileExportHandler>();
		
		public CompositeHandler(FileExportHandler... handlers) {
			for (FileExportHandler handler : handlers) {
				_handlers.add(handler);
			}
		}

		@Override 
		public boolean exportFile(File file) throws IOException {
			for (FileExportHandler handler : _handlers) {
				if (!handler.exportFile(file)) {
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * Excludes files with the given extensions
	 */
	public class FileExtensionHandler implements FileExportHandler {
		/**
		 * These are extensions to reject, matched with endsWith on the whole name, so ".gitkeep"
		 * also matches a file named exactly ".gitkeep".
		 */
		private String[] _invalidExtensions;
		private boolean _exportAll; 
		
		public FileExtensionHandler(String[] validExtensions, boolean exportAll) {
			_invalidExtensions = validExtensions;
			_exportAll = exportAll;
		}
		
		@Override
		public boolean exportFile(File file) throws IOException {
			if (_exportAll) {
				return true;
			}
			for (String validExt : _invalidExtensions) {
				if (file.getName().endsWith(validExt)) {
					return false;
				}
			}
			return true;
		}
		
	}
	/**
	 * Excludes non-XML files 
	 *
	 */
	public class XmlFileHandler implements FileExportHandler {
		private boolean _exportAll; 
		
		public XmlFileHandler(boolean exportAll) {
			_exportAll = exportAll;
		}
		
		@Override
		public boolean exportFile(File file) throws IOException {
			// Without exportAll, only names ending in ".xml" (case-sensitive) pass.
			return _exportAll ? true : file.getName().endsWith(".xml");
		}
		
	}
	/**
	 * Excludes files that are not in the given set of files to export
	 *
	 */
	public class FilterFileHandler implements FileExportHandler {
		private boolean _exportAll; 
		private IProject _project;
		private Set<IFile> _filesToExport = new HashSet<>();
		private File _root;
		
		public FilterFileHandler(File root, Set<IFile> filesToExport, IProject project, boolean exportAll) {
			_root = root;
			_filesToExport.addAll(filesToExport);
			_project = project;
			_exportAll = exportAll;
		}
		
		@Override
		public boolean exportFile(File file) {
			if (_exportAll || _project == null) {
				return true;
			}

			// Both sides become paths starting with the project folder name: root /ws/Proj and
			// file /ws/Proj/Maps/a.xml give "Proj/Maps/a.xml", and IFile full path
			// /Proj/Maps/a.xml stripped of its root gives the same, so it matches only when the
			// root folder carries the project's name.
			Path rootPath = _root.toPath();
			Path rootParent = rootPath.getParent();
			Path filePath = file.toPath();
			Path relFilePath = rootParent.relativize(filePath);

			for (IFile filesToExport : _filesToExport) {
				File f = filesToExport.getFullPath().toFile();
				Path fp = f.toPath();
				Path root = fp.getRoot();
				Path relToExport = root.relativize(fp);
				
				if(relFilePath.equals(relToExport)) {
					return true;
				}
			}
			return false;
		}

	}
	/**
	 * Collects the structure files that are referenced by the exported maps. 
	 *
	 */
	public class PopulateStructuresHandler implements FileExportHandler {
		private boolean _exportAll;
		private File _root;
		private IProject _project;
		/**
		 * Accumulates across every file this handler sees and is read after the walk through
		 * getStructureFiles.
		 */
		private Set<IFile> _structureFiles = new HashSet<>();
		
		public PopulateStructuresHandler(File root, IProject project, boolean exportAll) {
			_exportAll = exportAll;
			_root = root;
			_project = project;
		}
		
		public Set<IFile> getStructureFiles() {
			return _structureFiles;
		}
		
		@Override
		public boolean exportFile(File file) throws IOException {
			// Always accepts the file; its only job is the side effect of recording referenced
			// structures.
			if (_exportAll || _project == null) {
				return true;
			}

			EditorApi editorApi = EditorApi.getEditorApi();
			RuntimeEngineInternal runtime = editorApi.getRuntime();

			Path rootPath = _root.toPath();
			Path filePath = file.toPath();
			Path relMapPath = rootPath.relativize(filePath);
			String mapPath = relMapPath.toString();
			// The map path is relative to the project with the leading "Maps" folder and separator
			// removed, e.g. "Maps/sub/m.xml" becomes "sub/m.xml".
			if (mapPath.startsWith("Maps")) {
				mapPath = mapPath.substring("Maps".length() + 1);
			}
			
			MapNode mapNode = runtime.findMap(_project, mapPath);
			
			// Files that don't resolve to a map are still exported.
			if (mapNode == null) {
				return true;
			}
			
			// Only maps using structure validation contribute structure files.
			if (mapNode.isUseStructValidation()) {
				try {
					Set<IFile> referencedFiles = editorApi.getDependencyManager().findTransitivelyReferencedFiles(mapNode.getResource());
					for (IFile referencedFile : referencedFiles) {
						String fileExtension = referencedFile.getFileExtension();
						if (fileExtension != null && fileExtension.equals("xml")) {
							// Keeps referenced XML files whose first project-relative folder is
							// "Structures".
							IPath parentFolder = referencedFile.getProjectRelativePath().uptoSegment(1);
							if (parentFolder != null && parentFolder.toOSString().equals("Structures") == true) {
								_structureFiles.add(referencedFile);
							}
							
						}
					}
				} catch (CoreException e) {
					throw new IOException(e);
				}
			}
			return true;
		}
	}
	/**
	 * Receives one line without its terminator; the returned text replaces that line.
	 */
	public interface ContentHandler { 
		String handleLine(String line);
	}

	public class ReplaceContentHandler implements ContentHandler {

		private final String  _originalString;
		private final String _replacementString;

		public ReplaceContentHandler(String originalString, String replacementString) {
			super();
			_originalString = originalString;
			_replacementString = replacementString;
		}
		
		@Override
		public String handleLine(String line) {
			// Literal, not regular-expression, replacement of every occurrence.
			return line.replace(_originalString, _replacementString);
		}
	}

	public class FileContentHandler {
		private List<ContentHandler> _handlers = new ArrayList<>();
		private final File _tempFolder;

		public FileContentHandler(File tempFolder) {
			_tempFolder = tempFolder;
		}

		public void addHandler(ContentHandler handler) {
			addHandler(handler, false);
		}

		/**
		 * firstPosition puts the handler ahead of all those added so far, so it sees each line
		 * before they change it.
		 */
		public void addHandler(ContentHandler handler, boolean firstPosition) {
			if (firstPosition) {
				_handlers.add(0, handler);
			} else {
				_handlers.add(handler);
			}
		}

		/**
		 * Reads with the platform charset and ends every output line with the platform separator,
		 * so line endings may change and a final newline is always written. The output file is
		 * reused for inputs of the same name, which processFiles zips immediately after each call.
		 */
		public File handle(File inFile) throws IOException {
			BufferedReader reader = null;
			BufferedWriter writer = null;
			try {
				File outFile = new File(_tempFolder, inFile.getName());
				outFile.deleteOnExit();

				reader = new BufferedReader(new InputStreamReader(new FileInputStream(inFile)));
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile)));

				String content = null;
				while ((content = reader.readLine()) != null) {
					for (ContentHandler handler : _handlers) {
						content = handler.handleLine(content);
					}
					writer.write(content);
					writer.newLine();
				}
				writer.flush();
				return outFile;
			} finally {
				if (reader != null) {
					reader.close();
				}
				if (writer != null) {
					writer.close();
				}
			}
		}
	}
	
	/**
	 * Leaves lines unchanged and only records database column paths used by database functions in
	 * maps.
	 */
	public static class DetectDatabaseFuncHandler implements ContentHandler {
		private static final String[] DB_FUNC_NAMES = { "DatabaseColumn", "DatabaseLookup", "DatabaseLookupAndUpdate"};
		
		private Set<String> _dbColumnPaths = new HashSet<>();
		private IProject _project;
		
		public DetectDatabaseFuncHandler(IProject project) {
			_project = project;
		}
		
		@Override
		public String handleLine(String line) {
			for(String dbFuncName : DB_FUNC_NAMES) {
				if (line.contains(dbFuncName)) {
					populateDbColumnPaths(line, dbFuncName);
				}
			}
			return line;
		}
		
		private void populateDbColumnPaths(String line, String dbFuncName) {
			// Finds each "Name([column=" followed directly by a quote and keeps the quoted text,
			// e.g. DatabaseLookup([column="db.T.C" records "db.T.C"; empty values are dropped. The
			// "([column=" suffix keeps "DatabaseLookup" from matching inside
			// "DatabaseLookupAndUpdate".
			String dbFuncColAttr = dbFuncName + "([column=";
			int index = line.indexOf(dbFuncColAttr);
			while(index >= 0) {
				index += dbFuncColAttr.length();
				if (line.charAt(index) == '"') {
					int i1 = line.indexOf("\"", index);
					int i2 = line.indexOf("\"", i1 + 1);
					if (i2 > i1) {
						String dbColumnPath = line.substring(i1 + 1, i2);
						if ( ! dbColumnPath.isEmpty()) {
							_dbColumnPaths.add(dbColumnPath);
						}
					}
				}
				// Searching resumes past the current prefix, so each occurrence on a line is
				// visited once.
				index = line.indexOf(dbFuncColAttr, index);
			}
		}

		private IFile getFileForDBColumnPath(AppRuntime runtime, String dbColumnPath) {
			if (dbColumnPath == null) {
				return null;
			}
			
			StringTokenizer st = new StringTokenizer(dbColumnPath, ".");
			st.nextToken(); // database name
			// After the database token, three more tokens mean struct, table and column, giving
			// fullTable "S.T" for "db.S.T.C"; two mean table and column, giving "T" for "db.T.C".
			String table1 = st.nextToken();
			String maybeTable2 = st.nextToken();
			
			String fullTable;
			if (st.hasMoreElements()) { // struct/table/column
				st.nextToken(); 
				fullTable = table1 + "." + maybeTable2;
			} else {
				fullTable = table1;
			}
			
			DatabaseNode dbNode = getDatabaseNode(runtime, dbColumnPath);
			
			if (dbNode != null) {
				StructNode dbStructNode = dbNode.findSingleTableStruct(fullTable);
				if (dbStructNode != null) {
					return dbStructNode.getResource();
				}				
			}
			return null;
		}
		
		private DatabaseNode getDatabaseNode(AppRuntime runtime, String dbColumnPath) {
			if (dbColumnPath == null) {
				return null;
			}
			
			StringTokenizer st = new StringTokenizer(dbColumnPath, ".");
			
			String dbPath = st.nextToken();
			
			// The first dotted token is taken as a workspace path to the database node.
			return (DatabaseNode) runtime.findMainNodeFullPath(new org.eclipse.core.runtime.Path(dbPath));
		}
		
		/**
		 * Column paths are resolved only when this is called; unresolved ones are dropped and a
		 * new set is returned each time.
		 */
		public Set<IFile> getDBStructureFiles() {
			EditorApi editorApi = EditorApi.getEditorApi();
			RuntimeEngineInternal runtime = editorApi.getRuntime();
			
			Set<IFile> _dbStructFiles = new HashSet<>();

			for(String dbColumnPath : _dbColumnPaths) {
				IFile file = getFileForDBColumnPath(runtime, dbColumnPath);
				if (file != null) {
					_dbStructFiles.add(file);
				}
			}
			
			return _dbStructFiles;
		}
		
	}
}
