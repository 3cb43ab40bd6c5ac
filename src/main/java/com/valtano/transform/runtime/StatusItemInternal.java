/*
 * Declares the runtime-side operations on a status item beyond the public StatusItem view: setting
 * severity, code, side, location and text, attaching description entries and nested items, and
 * linking the item to its execution status and section. StatusItemImpl implements it and stores
 * text, exceptions and generated code as description entries keyed by reason numbers.
 */
package com.valtano.transform.runtime;

import com.valtano.base.AppRuntime;
import com.valtano.base.BaseNode;

import java.util.List;

import javax.xml.transform.SourceLocator;

import org.talend.transform.runtime.common.DescriptionItem;
import org.talend.transform.runtime.common.StatusItem;
import org.xml.sax.Locator;

public interface StatusItemInternal extends StatusItem
{
	/**
	 * True stands for the input side, matching sideToBoolean, which maps side 1 to true and 2 to
	 * false.
	 */
	static final public boolean SIDE_BOOL_INPUT = true;


	public void addNode(BaseNode node);
	
	public void addNode(int reason, BaseNode node);
	
    /**
     * In StatusItemImpl the item is appended to the contained items and then hooked to a section
     * through the execution status, so the argument must also be a StatusItemInternal.
     */
    public void addItem(StatusItem item); 
    
	public ExecutionStatusInternal getExecutionStatus();
	
	public List<DescriptionItem> getUnsortedDescriptionItems();

	public void setDescriptionItems (List<DescriptionItem> descs);

	public String getLocationString();

	public void setSeverity(int severity);

	public void setCode(int code);

	public boolean isStructureValidationCode();

	public void setSourceLocator(SourceLocator loc);

	/**
	 * A null locator resets line and column to 0, byte offset to -1 and both ids to null; a
	 * ByteLocator also supplies the byte offset.
	 */
	public void setLocator(Locator loc);

	public void setException(Throwable exception);

	public boolean isSide();

	public void setSide(boolean input);

	public void setSide(int side);

	public boolean isTransient();

	public void setTransient(boolean t);

	public int getCausingActivity();

	public void setCausingActivity(int causingActivity);

	public void setSection(SectionInternal section);
	
	public String getText();

	public void setText(String text);

	public DescriptionItemInternal addDescription(int reason, Object description);

	public boolean sideToBoolean(int side);
	
	public void setValidationElem(ValidationElemImpl ve);
	
    public ValidationElemImpl getValidationElem();

	public void setupElemError(BaseNode baseNode, String source);

	public AppRuntime getRuntime();
	
}
