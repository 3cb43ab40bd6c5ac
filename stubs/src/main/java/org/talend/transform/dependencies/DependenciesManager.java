// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dependencies;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Knows which maps use which structures and sample files. The references are read from the
 * saved files of maps and structures (a reference is an element whose text is the workspace
 * path of a file in a project's "Structures" or "Sample Data" folder), and kept up to date as
 * files are moved, deleted and modified.
 */
public class DependenciesManager {

    private static final Logger _log = LoggerFactory.getLogger(DependenciesManager.class);

    private static final DependenciesManager _instance = new DependenciesManager();

    /** Referenced structure and sample paths by the path of the referencing file */
    private final Map<IPath, Set<IPath>> _references = new HashMap<>();

    public static DependenciesManager getInstance() {
        return _instance;
    }

    private static boolean isIn(IPath path, String folder) {
        return path.segmentCount() >= 3 && folder.equals(path.segment(1));
    }

    /** Reads the references of a map or structure file (none for other files). */
    public void buildDependencies(IFile file) {
        if (file == null || !isIn(file.getFullPath(), "Maps") && !isIn(file.getFullPath(), "Structures")) {
            return;
        }
        Set<IPath> refs = new LinkedHashSet<>();
        try (InputStream is = file.getContents(true)) {
            SAXParserFactory.newInstance().newSAXParser().parse(is, new DefaultHandler() {
                private final StringBuilder _text = new StringBuilder();

                @Override
                public void startElement(String uri, String localName, String qName, Attributes atts) {
                    _text.setLength(0);
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    _text.append(ch, start, length);
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    String s = _text.toString().trim();
                    if (s.startsWith("/") && s.indexOf('\n') < 0) {
                        IPath p = new Path(s);
                        if (isIn(p, "Structures") || isIn(p, "Sample Data")) {
                            refs.add(p);
                        }
                    }
                    _text.setLength(0);
                }
            });
        } catch (Exception e) {
            _log.warn("Can't read the references of " + file.getFullPath(), e);
        }
        synchronized (this) {
            _references.put(file.getFullPath(), refs);
        }
    }

    /** Forgets the project's references and reads those of all its maps and structures. */
    public void buildProjectDependencies(IProject project, IProgressMonitor pm) throws CoreException {
        synchronized (this) {
            _references.keySet().removeIf(p -> project.getName().equals(p.segment(0)));
        }
        project.accept(r -> {
            if (pm != null && pm.isCanceled()) {
                return false;
            }
            if (r.getType() == IResource.FILE && !"properties".equals(r.getFileExtension())) {
                buildDependencies((IFile)r);
            }
            return true;
        });
    }

    /** The maps that reference the structure. */
    public synchronized Iterable<IPath> getMapsUsingStruct(IPath struct) {
        Set<IPath> maps = new HashSet<>();
        _references.forEach((p, refs) -> {
            if (isIn(p, "Maps") && refs.contains(struct)) {
                maps.add(p);
            }
        });
        return maps;
    }

    /** The maps that reference the sample, directly or through a structure. */
    public synchronized Iterable<IPath> getMapsUsingSample(IPath sample) {
        Set<IPath> maps = new HashSet<>();
        _references.forEach((p, refs) -> {
            if (refs.contains(sample)) {
                if (isIn(p, "Maps")) {
                    maps.add(p);
                } else {
                    getMapsUsingStruct(p).forEach(maps::add);
                }
            }
        });
        return maps;
    }

    public synchronized void onMapMoved(IPath movedTo, IPath movedFrom) {
        Set<IPath> refs = _references.remove(movedFrom);
        if (refs != null) {
            _references.put(movedTo, refs);
        }
    }

    public synchronized void onMapDeleted(IPath map) {
        _references.remove(map);
    }

    /** The structure's own references move with it, and references to it follow it. */
    public synchronized void onStructMoved(IPath movedTo, IPath movedFrom) {
        onMapMoved(movedTo, movedFrom);
        onSampleMoved(movedTo, movedFrom);
    }

    public synchronized void onStructDeleted(IPath struct) {
        _references.remove(struct);
        onSampleDeleted(struct);
    }

    /** References to the moved file now name its new path. */
    public synchronized void onSampleMoved(IPath movedTo, IPath movedFrom) {
        for (Set<IPath> refs : _references.values()) {
            if (refs.remove(movedFrom)) {
                refs.add(movedTo);
            }
        }
    }

    public synchronized void onSampleDeleted(IPath sample) {
        _references.values().forEach(refs -> refs.remove(sample));
    }

    /** Reads the structure's references again. */
    public void onStructModified(IPath struct) {
        onStructModified(ResourcesPlugin.getWorkspace().getRoot().getFile(struct));
    }

    public void onStructModified(IFile struct) {
        if (struct != null && struct.exists()) {
            buildDependencies(struct);
        }
    }
}
