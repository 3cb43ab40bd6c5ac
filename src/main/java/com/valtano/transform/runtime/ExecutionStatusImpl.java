/*
 * Collects the status items produced by a transform run into one Eclipse status whose severity is
 * the highest item severity seen. Every addItem overload builds a StatusItemImpl through
 * createStatusItem and then goes through addItem(StatusItem, boolean). That method appends the
 * item, stamps its causing activity and sequence number, passes it to the section provider, and
 * raises the severity. add and getAddedItems compare statuses through a cached _itemSet, which
 * populateItemSet builds. While that set is cached, plain adds are refused, and a
 * duplicate-checked add clears it. A section provider set before items arrive is finished by
 * executionTerminated, which turns its main section into _section.
 */
package com.valtano.transform.runtime;

import com.valtano.base.AppEditor;
import com.valtano.base.AppRuntime;
import com.valtano.base.BaseExecutionStatus;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.ImportExportObject;
import com.valtano.base.ImportExportXml;
import com.valtano.base.ReposDelegate;
import com.valtano.util.Util;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapOrStructRuntime;
import org.talend.transform.runtime.api.MapRuntime;
import org.talend.transform.runtime.api.RuntimeEngine;
import org.talend.transform.runtime.api.Section;
import org.talend.transform.runtime.common.ExecutionStatusReport;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;
import org.talend.transform.runtime.common.StatusMajorSection;
import org.talend.transform.runtime.common.StatusSection;
import org.talend.transform.runtime.common.StatusSectionProvider;
import org.xml.sax.SAXParseException;

/**
 * Status supplies the IStatus base, but getSeverity and isOK are overridden, so the inherited
 * severity passed to super is never read.
 */
public class ExecutionStatusImpl extends Status implements
        ExecutionStatusInternal, ImportExportObject, ExecutionStatus {

    /**
     * Used by addItem to log each added item, only when debug logging is enabled.
     */
    private static final Logger _log          = LoggerFactory
                                                      .getLogger(ExecutionStatusImpl.class);

    /**
     * Never null once the constructor returns; new items and XML export contexts are given this
     * runtime.
     */
    protected RuntimeEngineInternal      _runtime;

    protected String          _title;

    /**
     * Stored as the broader map-or-struct type, but getMap casts it to MapRuntime.
     */
    protected MapOrStructRuntimeInternal _mapRuntime;

    /**
     * Holds the maximum item severity, not a bit union: addItem only raises it,
     * removeCausingActivity recomputes it, and reset or setSeverity overwrite it.
     */
    protected int             _severity;

    protected MapExecutionContextInternal _mapExecutionContext;

    /**
     * Copied onto each added item whose own causing activity is still 0.
     */
    protected int             _causingActivity;

    /**
     * Null until the first add; it keeps insertion order, and each item's sequence number is its
     * 1-based position when it was appended.
     */
    protected List<StatusItem> _items;
    /**
     * Non-null only between populateItemSet and the next duplicate-checked add; while set, an
     * unchecked addItem is reported through Util.impossible.
     */
    protected Set<StatusItem> _itemSet;

    /**
     * The overall section for this runtime information - may be null if there is
     * no section information
     */
    protected SectionInternal _section;

    /**
     * There can be only one test item (used by tests that check status error
     * messages)
     */
    public static StatusItemInternal   _testItem;

    /**
     * Set by setStatusSectionProvider and dropped by executionTerminated or reset; only items
     * added while it is set are assigned to sections.
     */
    private StatusSectionProvider _sectionProvider;

    /**
     * Hides the interface constant of the same name and value.
     */
    public static final boolean DUPLICATE_CHECKED = true;

    /**
     * _testItem is static, so this clears the last added item for every instance at once.
     */
    public static void resetTest() {

        _testItem = null;
    }

    /**
     * This is used for messages printed out from an exception
     */
    @SuppressWarnings("serial")
    public class ExecutionStatusException extends RuntimeException {

        /**
         * The message is computed when read, from the enclosing status's report, so items added
         * after the throw still show up in it.
         */
        @Override
        public String getMessage() {
            return toString();
        }

        @Override
        public String toString() {
            return ExecutionStatusImpl.this.toString();
        }
    }

    /**
     * The Status severity argument is 0 (OK). A runtime that is not a RuntimeEngineInternal fails
     * with ClassCastException at the cast below.
     */
    public ExecutionStatusImpl(AppRuntime runtime) {
        super(0, "com.valtano.transform",
              Messages.ExecutionStatusImpl_ExecutionResulls);
        if (runtime == null) {
            throw new NullPointerException("Runtime must be specified");
        }
        _runtime = (RuntimeEngineInternal) runtime;
    }

    /**
     * Clears severity, items, the duplicate set and the context fields. _section, _title and
     * _causingActivity keep their values.
     */
    public void reset() {
        _severity = 0;
        _items = null;
        _itemSet = null;
        _mapExecutionContext = null;
        _mapRuntime = null;
        // After reset no provider is set, so new items are not assigned to sections until
        // setStatusSectionProvider is called again.
        _sectionProvider = null;
    }

    /**
     * Ids are not stored: getId always returns 0 and setId ignores its argument.
     */
    public int getId() {
        return 0;
    }

    public void setId(int id) {

    };

    public void setCausingActivity(int act) {
        _causingActivity = act;
    }

    public int getCausingActivity() {
        return _causingActivity;
    }

    /**
     * Returns true both before any add and after every item was removed, for example by
     * removeCausingActivity.
     */
    public boolean isEmpty() {

        if (_items == null) {
            return true;
        }

        if (_items.size() == 0) {
            return true;
        }

        return false;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public static String severityToString(int severity) {
        return ExecutionStatusReport.toString(SeverityLevel
                .toSeverityLevel(severity));
    }

    /**
     * Only 0, 1, 2, 4 and 64 have names; any other value, such as 3, yields an unknown-severity
     * text instead of an exception.
     */
    public static String severityToCommandString(int severity) {
        // @formatter:off
        switch (severity) {
        case 0: return "ok";
        case 1: return "info";
        case 2: return "warn";
        case 4: return "error";
        case 64: return "fatal";
        default: return "??? Unknown severity: " + severity;
        }
        // @formatter:on
    }

    /**
     * For an ExecutionStatusImpl, a status of info or lower passes; a failing status of any other
     * class becomes a plain RuntimeException, and ours throws its own ExecutionStatusException.
     */
    public static void throwIfProblem(IStatus status)
            throws ExecutionStatusException {

        if (status.isOK()) {
            return;
        }
        if (!(status instanceof ExecutionStatusImpl)) {
            throw new RuntimeException("bad status: " + status);
        }
        ExecutionStatusImpl es = (ExecutionStatusImpl) status;
        es.throwMyself();
    }

    /**
     * Because _severity is the maximum, not an OR of all items, items of warn (2) and error (4)
     * give 4, so a mask of 2 returns false.
     */
    public boolean matches(int severityMask) {
        // See if the overall severity has any bits set that are
        // also in the mask passed

        if ((_severity & severityMask) != 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isOK() {
        // Info (1) still counts as OK here; warn (2) and above do not.
        if (getOverallSeverity() <= 1) {
            return true;
        }
        return false;
    }

    public boolean isWarn() {
        // True for ok, info and warn, so it means "no worse than a warning", not "exactly a
        // warning".
        if (getOverallSeverity() <= 2) {
            return true;
        }
        return false;
    }

    public boolean needsDisplay() {
        // See if it's something besides OK
        if (getOverallSeverity() >= 1) {
            return true;
        }
        return false;
    }

    public MapRuntime getMap() {
        // The cast throws if setMap was given a runtime that is not a MapRuntime.
        return (MapRuntime) _mapRuntime;
    }

    public void setMap(MapOrStructRuntime argMap) {
        _mapRuntime = (MapOrStructRuntimeInternal) argMap;
    }

    public RuntimeEngine getRuntime() {
        return _runtime;
    }

    public MapExecutionContextInternal getMapExecutionContext() {
        return _mapExecutionContext;
    }

    @Override
    public void setMapExecutionContext(
            MapExecutionContextInternal mapExecutionContext) {
        this._mapExecutionContext = mapExecutionContext;
    }

    public int getOverallSeverity() {
        return getSeverity();
    }

    public void setOverallSeverity(int severity) {
        setSeverity(severity);
    }

    @Override
    public int getSeverity() {
        return _severity;
    }

    @Override
    public void setSeverity(int severity) {
        this._severity = severity;
    }

    @Override
    public List<StatusItem> getStatusItems() {
        return _items;
    }

    @Override
    public Section getSection() {
        return _section;
    }

    @Override
    public void setSection(SectionInternal section) {
        _section = section;
    }

    /**
     * This is called after all the status items are in place
     */
    @Override
    public void executionTerminated() {
        // The provider post-processes first so its main section is final before
        // addSectionsIfNeeded copies it. It is then dropped, so a second call does nothing and
        // leaves _section in place.
        if (_sectionProvider != null) {
            _sectionProvider.postProcessSections();
        }
        addSectionsIfNeeded();
        _sectionProvider = null;
    }

    /**
     * This is used to collapse out status items for activities that succeeded
     * after they had setup some status items
     */
    public void removeCausingActivity(int act) {

        if (_items == null) {
            return;
        }

        // Severity is rebuilt from the kept items. For example, items (activity 3, error 4) and
        // (activity 5, warn 2) with act 3 leave one item and severity 2; removing every item
        // leaves 0.
        setSeverity(0);
        for (Iterator it = _items.iterator(); it.hasNext();) {
            StatusItemInternal item = (StatusItemInternal) it.next();
            if (item.getCausingActivity() == act) {
                it.remove();
            } else {
                if (getSeverity() < item.getSeverity()) {
                    setSeverity(item.getSeverity());
                }
            }
        }
    }

    @Override
    public StatusItemInternal createStatusItem(SeverityLevel severity, int errorCode) {
        // The item points back at this status but is not added; callers must still pass it to
        // addItem.
        StatusItemInternal si = new StatusItemImpl(_runtime, this);
        si.setSeverity(severity.getNumValue());
        si.setCode(errorCode);
        return si;
    }

    @Override
    public StatusItemImpl addItem(int severity, int type) {
        // Defaults used by the short overloads: side 0 and null exception, query string and text.
        return addItem(severity, type, 0, null, null, null);
    }

    @Override
    public StatusItem addItem(int severity, int type, Throwable exception) {
        return addItem(severity, type, 0, exception, null, null);
    }

    @Override
    public StatusItemImpl addItem(int severity, int type, Throwable exception,
            String queryString) {
        return addItem(severity, type, 0, exception, queryString, null);
    }

    @Override
    public StatusItemImpl addItem(int severity, int type, int side,
            Throwable exception) {
        return addItem(severity, type, side, exception, null, null);
    }

    public StatusItemImpl addItem(int severity, int type, int side,
            Throwable exception, String queryString, String errorText) {
        // The cast relies on createStatusItem always building a StatusItemImpl.
        StatusItemImpl re = (StatusItemImpl) createStatusItem(SeverityLevel.toSeverityLevel(severity),
                                                       type);
        re.setSide(side);
        re.setException(exception);
        re.setGeneratedCodeText(queryString);
        re.setText(errorText);

        // Parse exceptions get extra fields copied from the exception, beyond the plain exception
        // reference stored above.
        if (exception instanceof SAXParseException) {
            re.setFromSAXParseException((SAXParseException) exception);
        }

        // Added only after every field is set, so the section provider and the severity update see
        // the complete item.
        addItem(re);

        return re;
    }

    @Override
    public void addItem(StatusItem item) {
        addItem(item, false);
    }

    @Override
    public void addItem(StatusItem item, boolean duplicateChecked) {
        if (_items == null) {
            _items = new ArrayList<>();
        }

        // A duplicate-checked add drops the cached set; add keeps its own reference for the rest
        // of its loop, and the next populateItemSet rebuilds the set from _items.
        if (duplicateChecked) {
            _itemSet = null;
        } else {
            if (_itemSet != null) {
                Util.impossible("Can't add any items after this object has been added to another or duplicate checked");
            }
        }

        _items.add(item);
        StatusItemInternal itemInternal = (StatusItemInternal) item;
        // An item that already names a causing activity keeps it.
        if (itemInternal.getCausingActivity() == 0) {
            itemInternal.setCausingActivity(_causingActivity);
        }
        // Numbers are not reassigned when items are later removed, so gaps can appear. The same
        // item object added to another status gets that status's number.
        itemInternal.setSequenceNumber(_items.size());
        // Overwritten by every add on any instance, so it always holds the most recently added
        // item.
        _testItem = (StatusItemInternal) item;
        hookStatusItemToSection(itemInternal);

        if (_log.isDebugEnabled()) {
            _log.info("Added item: " + item, item.getException());
        }
        // Severity only moves upward here; lowering it needs removeCausingActivity, reset or
        // setSeverity.
        if (getSeverity() < item.getSeverity()) {
            setSeverity(item.getSeverity());
        }
    }

    /** 
     * After duplicate checking, save the set of added items
     */
    protected void populateItemSet() {
        // Relies on StatusItemImpl equals and hashCode. The first of two equal items is kept and
        // later ones are removed from _items, so calling this changes the list.
        if (_items == null) {
            return;
        }

        if (_itemSet != null) {
            // already processed
            return;
        }

        _itemSet = new HashSet<>();

        // We remove the duplicates on the way in
        for (Iterator it = _items.iterator(); it.hasNext();) {
            StatusItemImpl item = (StatusItemImpl) it.next();
            if (!_itemSet.contains(item)) {
                _itemSet.add(item);
            } else {
                it.remove();
            }
        }
    }

    @Override
    public void add(BaseExecutionStatus baseEs) {
        // Merging into itself is skipped; appending to _items while iterating it would fail with
        // ConcurrentModificationException.
        if (baseEs == null || (baseEs == this)) {
            return;
        }

        ExecutionStatusInternal es = (ExecutionStatusInternal) baseEs;

        Collection items = es.getStatusItems();
        if (items == null) {
            return;
        }
        // With no items of our own the set stays null, so nothing is filtered: merging A, A into
        // an empty status adds both.
        populateItemSet();
        Set<StatusItem> itemSet = _itemSet;
        // Avoid duplicates
        for (Iterator it = items.iterator(); it.hasNext();) {
            StatusItemImpl si = (StatusItemImpl) it.next();
            if (itemSet == null || !itemSet.contains(si)) {
                addItem(si, true);
                if (itemSet != null) {
                    itemSet.add(si);
                }
            }
        }

        // Set the section - just use it for the first one
        if (_section == null) {
            // The first merged status with a non-null section supplies it; later merges do not
            // replace it.
            setSection((SectionInternal) es.getSection());
        }
    }

    /**
     * Works by set difference. If this holds {A, B}, newer {A, B, C} yields a status with C, while
     * newer {A, C} yields null because B is gone. Both lists lose duplicates as a side effect, and
     * newerEs must be an ExecutionStatusImpl.
     */
    public ExecutionStatusInternal getAddedItems(ExecutionStatusInternal newerEs) {
        ExecutionStatusInternal addedEs = new ExecutionStatusImpl((AppRuntime) getRuntime());

        populateItemSet();

        // Add all the new items
        if (newerEs.getStatusItems() != null) {
            for (StatusItem item : newerEs.getStatusItems()) {
                if (_itemSet == null || !_itemSet.contains(item)) {
                    addedEs.addItem(item);
                }
            }
        }

        ExecutionStatusImpl newerEsImpl = (ExecutionStatusImpl) newerEs;
        newerEsImpl.populateItemSet();
        // If any items were removed, return null
        Set<StatusItem> newerItemSet = newerEsImpl._itemSet;
        if (getStatusItems() != null) {
            for (StatusItem item : getStatusItems()) {
                if (newerItemSet == null || !newerItemSet.contains(item)) {
                    // Items were deleted
                    return null;
                }
            }
        }
        return addedEs;
    }

    /**
     * Only direct children are read. Children that are not StatusItems become items whose severity
     * comes from the parent MultiStatus, not the child: an ERROR parent turns an INFO child into
     * an error item, and an INFO parent gives OK.
     */
    @Override
    public void add(MultiStatus results) {
        // Propagate all the results from this execution
        IStatus[] errors = results.getChildren();
        for (int i = 0; i < errors.length; i++) {
            // All the status are really StatusItem created by us
            // except for command status errors where we need to convert
            if (errors[i] instanceof StatusItem) {
                addItem((StatusItem) errors[i]);
            } else {
                // Create the item
                StatusItemInternal si = new StatusItemImpl(_runtime, this);
                si.setText(errors[i].getMessage());
                switch (results.getSeverity()) {
                case IStatus.WARNING:
                    si.setSeverity(SeverityLevel.WARN.getNumValue());
                    break;
                case IStatus.ERROR:
                    si.setSeverity(SeverityLevel.ERROR.getNumValue());
                    break;
                default:
                    si.setSeverity(SeverityLevel.OK.getNumValue());
                    break;
                }
                si.setCode(289);
                addItem(si);
            }
        }
    }
    
    @Override
    public void hookStatusItemToSection(StatusItemInternal itemInternal) {
        notifyStatusSectionProvider(itemInternal);
    }

    public AppEditor getEditor() {
        return _runtime.getEditor();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_items == null) ? 0 : _items.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ExecutionStatusImpl other = (ExecutionStatusImpl) obj;
        if (_items == null) {
            if (other._items != null) {
                return false;
            }
        } else if (!_items.equals(other._items)) {
            return false;
        }
        if (_section == null) {
            if (other._section != null) {
                return false;
            }
        } else if (!_section.equals(other._section)) {
            return false;
        }

        return true;
    }

    public String debugSummary() {
        int count = _items != null ? _items.size() : 0;
        return Util.id(this) + " Severity: "
               + severityToString(getOverallSeverity()) + " count: " + count;
    }

    @Override
    public String toString() {
        // Also gives the message of ExecutionStatusException.
        return ExecutionStatusReport.toString(this);
    }

    @Override
    public void exportToXml(Writer w) throws IOException {
        // Each call builds a new XML context writing to w, with ROOT_ELEM_NAME as the element
        // name.
        ImportExportContext context = new ImportExportXml(_runtime, null);
        context.setWriter(w);
        context.exportObject(this, getName());
    }

    public BaseNode cloneTree(int reason) {
        return null;
    }

    @Override
    public void doExport(ImportExportContext context) throws IOException {
        context.setExportAsCopy(true);
        context.setMakeFirstCharUppercase(true);
        context.exportString(Integer.toString(getOverallSeverity()),
                             "overallSeverity");
        context.exportString(severityToString(getOverallSeverity()),
                             "overallSeverityName");
        context.exportChildren(this, "statusItems");
        context.exportObject(_section, "section");
    }

    /**
     * All import hooks are empty, so exported XML is not read back into this object.
     */
    @Override
    public void doImportObjects(ImportExportContext context) throws IOException {
    }

    @Override
    public void doImportProperties(ImportExportContext context)
            throws IOException {
    }

    public void doImportEnd(ImportExportContext context) throws IOException {
    }

    public ImportExportObject getAllChildAtIE(int i) {
        return (ImportExportObject) getItem(i);
    }

    public ImportExportObject getChildAtIE(int i) {
        return getAllChildAtIE(i);
    }

    /**
     * The child count used by export equals the item count, and is 0 when no item was ever added.
     */
    public int getAllChildCount() {
        if (_items == null) {
            return 0;
        }
        return _items.size();
    }

    public int getChildCount() {
        return getAllChildCount();
    }

    public String getName() {
        return ROOT_ELEM_NAME;
    }

    public boolean isIgnoreSetDirty() {
        return false;
    }

    public boolean isReposNode() {
        return false;
    }

    /**
     * Always throws and never returns normally.
     */
    public void throwMyself() throws ExecutionStatusException {
        ExecutionStatusException ex = new ExecutionStatusException();
        throw ex;
    }

    public void endIgnoreSetDirty(boolean prevIgnore) {
    }

    public boolean startIgnoreSetDirty() {
        return false;
    }

    public BaseTypeNode getBaseTypeNode(ImportExportContext context) {
        return null;
    }

    public IProject getProjectNode() {
        return null;
    }

    public ReposDelegate getReposDelegate() {
        return null;
    }

    @Override
    public void extractToMultiStatus(MultiStatus status) {
        if (_items != null) {
            for (Iterator it = _items.iterator(); it.hasNext();) {
                status.add((IStatus) it.next());
            }

        }
    }

    /**
     * Same result as getHighestSeverityLevel.
     */
    public SeverityLevel getStatus() {
        return SeverityLevel.toSeverityLevel(_severity);
    }

    @Override
    public StatusItem addItem(SeverityLevel severityLevel, int errorCode, Throwable exception) {
        return addItem(severityLevel.getNumValue(), errorCode, exception);
    }

    public StatusItem addItem(SeverityLevel severityLevel, int errorCode) {
        return addItem(severityLevel.getNumValue(), errorCode);
    }

    @Override
    public SeverityLevel getHighestSeverityLevel() {
        return SeverityLevel.toSeverityLevel(getOverallSeverity());
    }

    /* 
     * For "after-run" information processing
     */
    @Override
    public void setStatusSectionProvider(StatusSectionProvider sectionProvider) {
        // Items already added before this call are not handed to the new provider.
        _sectionProvider = sectionProvider;
    }
    
    private void notifyStatusSectionProvider(StatusItem statusItem) {
        if (_sectionProvider == null) {
            return;
        }
        // A null result means the provider placed the item nowhere, and no description is added.
        StatusSectionProvider.TypePosition tp = _sectionProvider.addItemToSection(statusItem);
        if (tp != null) {
            addPositionDescription((StatusItemInternal)statusItem, tp);
        }
    }

    /**
     * Adds the innermost position first and then walks outward: a chain of item position, parent
     * and grandparent gives three descriptions in that order.
     */
    private void addPositionDescription(StatusItemInternal statusItem, StatusSectionProvider.TypePosition tp) {
        statusItem.addDescription(tp.getType(), tp.getPosition(), null);
        if (tp.getParentTypePosition() != null) {
            addPositionDescription(statusItem, tp.getParentTypePosition());
        }
    }
    
    private void addSectionsIfNeeded() {
        // Without a provider or a main section, any section set earlier by setSection or add is
        // kept.
        if (_sectionProvider == null || _sectionProvider.getMainSection() == null) {
            return;
        }

        // Replaces any section set earlier.
        _section = createSection(_sectionProvider.getMainSection());
    }
    
    private SectionInternal createSection(StatusSection section) {
        // Major sections get the major wrapper; every other section kind uses the plain
        // SectionImpl.
        if (section instanceof StatusMajorSection) {
            return new MajorSectionImpl((StatusMajorSection)section);
        } else {
            return new SectionImpl(section);
        }
    }
}
