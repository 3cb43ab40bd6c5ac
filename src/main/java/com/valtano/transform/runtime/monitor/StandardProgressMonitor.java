/*
 * Adapts an Eclipse IProgressMonitor to the ProgressMonitor interface by converting it to a
 * SubMonitor and forwarding each call to it. newChild wraps a child SubMonitor in a new instance,
 * so nested work is reported within the parent's share of ticks. adapt exposes the wrapped
 * SubMonitor to callers that need the Eclipse type.
 */
package com.valtano.transform.runtime.monitor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.talend.transform.common.monitor.ProgressMonitor;

public class StandardProgressMonitor implements ProgressMonitor {

	private SubMonitor monitor;

	public static ProgressMonitor convert(IProgressMonitor monitor) {
		SubMonitor subMonitor = SubMonitor.convert(monitor);
		return new StandardProgressMonitor(subMonitor);
	}

	private StandardProgressMonitor(SubMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void beginTask(String taskName, int totalWork) {
		// A totalWork of -1 means the total is unknown and maps to IProgressMonitor.UNKNOWN; any
		// other value is passed through as is.
		if (totalWork == -1) {
			monitor.beginTask(taskName, IProgressMonitor.UNKNOWN);
		} else {
			monitor.beginTask(taskName, totalWork);
		}
		monitor.setTaskName(taskName);
	}

	@Override
	public void setTaskName(String name) {
		monitor.setTaskName(name);
	}

	@Override
	public void worked(int work) {
		monitor.worked(work);
	}

	public void setWorkRemaining(int workRemaining) {
		monitor.setWorkRemaining(workRemaining);
	}

	public void subTask(String name) {
		monitor.subTask(name);
	}

	public ProgressMonitor newChild(int totalWork) {
		SubMonitor subMonitor = monitor.newChild(totalWork);
		return new StandardProgressMonitor(subMonitor);
	}

	public void cancel() {
		monitor.setCanceled(true);
	}

	@Override
	public boolean isCanceled() {
		return monitor.isCanceled();
	}

	@Override
	public void done() {
		monitor.done();
	}

	public <T> T adapt(Class<? extends T> adapter) {
		// Returns the SubMonitor when the requested class is SubMonitor or a supertype such as
		// IProgressMonitor or Object; returns null for any other class.
		if (adapter.isAssignableFrom(SubMonitor.class)) {
			return (T) monitor;
		}
		return null;
	}

}
