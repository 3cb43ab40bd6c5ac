package com.valtano.transform.runtime;

import com.valtano.base.BaseExecutionStatus;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapOrStructRuntime;
import org.talend.transform.runtime.common.StatusItem;
import org.talend.transform.runtime.common.StatusSectionProvider;

/**
 * The ExecutionStatus represents a compound status object. The status contains
 * a section and a list of StatusItem.
 */
public interface ExecutionStatusInternal
         extends IStatus, ExecutionStatus, BaseExecutionStatus {
    
    /**
     * Name of the root element used when exporting to XML.
     */
    String  ROOT_ELEM_NAME  = "ExecutionStatus";

    /**
     * Bit mask with every severity bit 1, 2, 4 and 64 set, for use with matches.
     */
    int     STATUS_ALL      = 71;

    boolean DUPLICATE_CHECKED = true;
        
    void reset();
    
    boolean isEmpty();

    void setMapExecutionContext(MapExecutionContextInternal mapExecutionContext);

    void setTitle(String title);

    StatusItemImpl addItem(int severity, int type);

    StatusItem addItem(int severity, int type, Throwable exception);

    StatusItemImpl addItem(int severity, int type, Throwable exception,
                            String queryString);

    StatusItemImpl addItem(int severity, int type, int side, Throwable exception);

    /**
     * Pass true when the caller has already excluded duplicates. False fails if the duplicate set
     * has been built.
     */
    void addItem(StatusItem item, boolean duplicateChecked);

    void addItem(StatusItem item);

    void add(MultiStatus results);

    void setMap(MapOrStructRuntime map);

    void extractToMultiStatus(MultiStatus status);

    /** 
     * Sets the overall severity of this status
     * @param severity the numeric severity value
     */
    void setSeverity(int severity);

    /**
     * Sets the topmost section
     * @param section section or null if there is no section information
     */
    void setSection(SectionInternal section);

    /**
     * Provide an execution status which contains just the items that were added from newerEs
     * @param newerEs
     * @return null if any items were deleted. Otherwise, an executionStatus with items that were added
     */
    ExecutionStatusInternal getAddedItems(ExecutionStatusInternal newerEs);
        
    /**
     * Call once after all items are added, so sections are built and the provider is released.
     */
    void executionTerminated();
    
    /** 
     * This is for hooking up to the "after-run" information processing.
     * @param sectionProvider Once this is provided, status items added are
     *   passed to it to be assigned to sections.
     */
    void setStatusSectionProvider(StatusSectionProvider sectionProvider);
    
    /**
     * Hook a status item to its section through the section provider
     * @param itemInternal
     */
    void hookStatusItemToSection(StatusItemInternal itemInternal);
}
