/*
 * Keeps a map from each main node file to the set of files its node refers to, built lazily in
 * getReferences by walking every accessible project, and answers reverse and transitive lookups
 * from it. Registered as a workspace listener, resourceChanged turns removals, moves and content
 * changes into calls on the referring nodes. ignoreNotifications suspends both tracking and
 * validation; on its outermost exit it validates the deferred nodes and drops the map, so the next
 * lookup rebuilds it from the workspace.
 */
package com.valtano.base;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Knows which main node files refer to which (the main nodes a node's getReferencedNodes gives),
 * and tells the referring nodes when a referenced file is moved, deleted or changed in the
 * workspace. The index is built on first use by reading every main node of the open projects,
 * and kept up to date by referencedFilesChanged.
 */
public class DependencyManager implements IResourceChangeListener
{
    private static final Logger _log = LoggerFactory.getLogger(DependencyManager.class);

    protected final AppRuntime _runtime;

    protected final ProjectProperties _projectProperties;

    /** Referenced files by referencing file; null until first used */
    protected Map<IFile, Set<IFile>> _references;

    /** More than 0 while notifications are ignored */
    protected int _ignore;

    /** Nodes to validate when notifications are no longer ignored */
    protected final Set<BaseMainNode> _toValidate = new LinkedHashSet<>();

    /** The project properties are the runtime's if null */
    public DependencyManager(AppRuntime runtime, ProjectProperties projectProperties)
    {
        _runtime = runtime;
        _projectProperties = projectProperties != null ? projectProperties : runtime.getProjectProperties();
        // Registration happens here, so resourceChanged receives every post-change delta from
        // construction on.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
    }

    public ProjectProperties getProjectProperties()
    {
        return _projectProperties;
    }

    /** Runs the runnable without reacting to the resource changes and node changes it makes */
    public void ignoreNotifications(Runnable runnable)
    {
        synchronized (this)
        {
            // A counter rather than a flag lets calls nest: outer raises it to 1, inner to 2,
            // inner exit lowers to 1 and does nothing, outer exit reaches 0 and flushes.
            _ignore++;
        }
        try
        {
            runnable.run();
        }
        finally
        {
            List<BaseMainNode> validate = new ArrayList<>();
            synchronized (this)
            {
                // The map is dropped because changes made while ignoring were not tracked in it.
                if (--_ignore == 0)
                {
                    validate.addAll(_toValidate);
                    _toValidate.clear();
                    _references = null;
                }
            }
            // Validation runs outside the lock, as uiValidate may call back into this manager.
            for (BaseMainNode node : validate)
                validate(node);
        }
    }

    /** The node must be validated again (now, or once notifications are no longer ignored) */
    public void needsValidation(BaseMainNode node)
    {
        // The counter is read under the lock, but validation itself runs unlocked.
        synchronized (this)
        {
            if (_ignore > 0)
            {
                _toValidate.add(node);
                return;
            }
        }
        validate(node);
    }

    protected void validate(BaseMainNode node)
    {
        // Nodes that are not BaseNodeImpl are not validated.
        if (node instanceof BaseNodeImpl)
            ((BaseNodeImpl)node).uiValidate(0);
    }

    /** The node's references changed: its entry in the index is made again */
    public synchronized void referencedFilesChanged(BaseMainNode node)
    {
        // Nothing is recorded before the map exists (it will be read fresh) or while ignoring (it
        // is dropped afterwards).
        if (_references != null && _ignore == 0 && node.getResource() != null)
            _references.put(node.getResource(), referencesOf(node));
    }

    protected Set<IFile> referencesOf(BaseMainNode node)
    {
        Set<IFile> files = new HashSet<>();
        // Nodes that are not BaseNodeImpl report no references.
        if (!(node instanceof BaseNodeImpl))
            return files;
        Set<Object> nodes = new HashSet<>();
        ((BaseNodeImpl)node).getReferencedNodes(nodes, true);
        for (Object n : nodes)
        {
            IFile file = n instanceof BaseMainNode ? ((BaseMainNode)n).getResource() : null;
            // A file is left out of its own set, so a node referring to its own file adds no
            // entry.
            if (file != null && !file.equals(node.getResource()))
                files.add(file);
        }
        return files;
    }

    protected synchronized Map<IFile, Set<IFile>> getReferences()
        throws CoreException
    {
        if (_references == null)
        {
            // The map is assigned before indexing because index writes into the field.
            _references = new HashMap<>();
            try
            {
                for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects())
                {
                    if (project.isAccessible())
                        index(project);
                }
            }
            catch (CoreException e)
            {
                // A failed walk leaves null, so the next call retries instead of using a partial
                // map.
                _references = null;
                throw e;
            }
        }
        return _references;
    }

    protected void index(IContainer container)
        throws CoreException
    {
        for (IResource res : container.members())
        {
            if (res instanceof IContainer)
                index((IContainer)res);
            else if (BaseTypeNode.possibleReposObject(res.getName())
                     && _runtime.getResourceType(res) != null)
            {
                BaseMainNode node = _runtime.findMainNode((IFile)res);
                if (node != null)
                    _references.put((IFile)res, referencesOf(node));
            }
        }
    }

    /** The files that refer to the file directly */
    public List<IFile> findReferencingFiles(IFile file)
    {
        List<IFile> result = new ArrayList<>();
        try
        {
            // The map is keyed by referrer, so this reverse lookup scans every entry.
            for (Map.Entry<IFile, Set<IFile>> e : getReferences().entrySet())
            {
                if (e.getValue().contains(file))
                    result.add(e.getKey());
            }
        }
        catch (CoreException e)
        {
            _log.error("findReferencingFiles: " + file, e); //$NON-NLS-1$
        }
        return result;
    }

    /** Every reference made, directly or through other files, to one of the files */
    public Set<NodeReferenceInfo> findAllReferencingNodeReferenceInfos(IFile[] files)
        throws CoreException
    {
        Map<IFile, Set<IFile>> refs = getReferences();
        Set<NodeReferenceInfo> result = new LinkedHashSet<>();
        Set<IFile> seen = new HashSet<>();
        // Works as a stack, following referrers of referrers; seen stops cycles. Example: A refers
        // to B, B to C, files is {C}: pop C gives (B,C) and pushes B, pop B gives (A,B) and pushes
        // A, pop A finds nothing.
        Deque<IFile> todo = new ArrayDeque<>(List.of(files));
        while (!todo.isEmpty())
        {
            IFile referenced = todo.pop();
            if (!seen.add(referenced))
                continue;
            for (Map.Entry<IFile, Set<IFile>> e : refs.entrySet())
            {
                if (e.getValue().contains(referenced))
                {
                    result.add(new NodeReferenceInfo(e.getKey(), referenced));
                    todo.push(e.getKey());
                }
            }
        }
        return result;
    }

    /** The files the file refers to, directly or through other files */
    public Set<IFile> findTransitivelyReferencedFiles(IFile file)
        throws CoreException
    {
        Map<IFile, Set<IFile>> refs = getReferences();
        Set<IFile> result = new LinkedHashSet<>();
        Deque<IFile> todo = new ArrayDeque<>();
        todo.push(file);
        while (!todo.isEmpty())
        {
            // A file with no entry (never indexed or not a main node) contributes nothing.
            for (IFile f : refs.getOrDefault(todo.pop(), Set.of()))
            {
                // The start file is never part of the result: with A referring to B and B to A,
                // starting at A gives {B}.
                if (!f.equals(file) && result.add(f))
                    todo.push(f);
            }
        }
        return result;
    }

    // --------------------------------------------------------------------- workspace changes

    @Override
    public void resourceChanged(IResourceChangeEvent event)
    {
        synchronized (this)
        {
            // Nothing is done while ignoring or before the map is built, since a later build reads
            // the current state.
            if (_ignore > 0 || _references == null || event.getDelta() == null)
                return;
        }
        try
        {
            event.getDelta().accept(delta -> {
                // Returning true descends into folders; file deltas return false as they have no
                // children.
                if (!(delta.getResource() instanceof IFile))
                    return true;
                IFile file = (IFile)delta.getResource();
                if (delta.getKind() == IResourceDelta.REMOVED)
                {
                    // A removal with MOVED_TO is a move and gets the new file; a plain delete
                    // gives null.
                    IFile to = (delta.getFlags() & IResourceDelta.MOVED_TO) != 0
                        ? ResourcesPlugin.getWorkspace().getRoot().getFile(delta.getMovedToPath()) : null;
                    moved(file, to);
                }
                else if (delta.getKind() == IResourceDelta.CHANGED
                         && (delta.getFlags() & IResourceDelta.CONTENT) != 0)
                {
                    // A content change is passed to each node that refers to the file directly.
                    for (IFile ref : findReferencingFiles(file))
                    {
                        BaseMainNode node = _runtime.findMainNode(ref);
                        if (node instanceof BaseNodeImpl)
                            ((BaseNodeImpl)node).referencedNodeModified(file);
                    }
                }
                return false;
            });
        }
        catch (CoreException e)
        {
            _log.error("resourceChanged", e); //$NON-NLS-1$
        }
    }

    /** The file moved (to null: was deleted); the nodes referring to it are told */
    protected void moved(IFile from, IFile to)
    {
        Set<IFile> refs;
        synchronized (this)
        {
            // The moved file's own entry is taken out first; it is put back under the new path at
            // the end.
            refs = _references.remove(from);
        }
        // The referrers are still found because their sets still name the old file.
        for (IFile ref : findReferencingFiles(from))
        {
            BaseMainNode node = _runtime.findMainNode(ref);
            // A node is marked dirty only when it reports that it changed its reference.
            if (node instanceof BaseNodeImpl && ((BaseNodeImpl)node).referencedNodeMoved(from, to))
                node.setDirty(true);
            if (node != null)
                referencedFilesChanged(node);
        }
        // Carrying the old entry over avoids reading the moved node again; on delete it is simply
        // dropped.
        if (to != null && refs != null)
        {
            synchronized (this)
            {
                _references.put(to, refs);
            }
        }
    }
}
