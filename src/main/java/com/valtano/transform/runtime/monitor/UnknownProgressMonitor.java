package com.valtano.transform.runtime.monitor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.talend.transform.common.monitor.ProgressMonitor;

/**
 * Implementation of a ProgressMonitor that ignores work reporting. Task names,
 * sub tasks and cancellation are passed on to the wrapped monitor; children
 * are this same monitor.
 */
public class UnknownProgressMonitor implements ProgressMonitor {

	private IProgressMonitor monitor;

	public static ProgressMonitor convert(IProgressMonitor monitor) {
		return new UnknownProgressMonitor(monitor);
	}

	private UnknownProgressMonitor(IProgressMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void beginTask(String taskName, int totalWork) {
		// totalWork is ignored; only the name is passed on.
		monitor.setTaskName(taskName);
	}

	@Override
	public void setTaskName(String name) {
		monitor.setTaskName(name);
	}

	@Override
	public void worked(int work) {
	}

	public void setWorkRemaining(int workRemaining) {
	}

	public void subTask(String name) {
		monitor.subTask(name);
	}

	/**
	 * Children share this monitor's name, cancellation and ignored work.
	 */
	public ProgressMonitor newChild(int totalWork) {
		return this;
	}

	public void cancel() {
		monitor.setCanceled(true);
	}

	@Override
	public boolean isCanceled() {
		return monitor.isCanceled();
	}

	/**
	 * Nothing to finish, since no work is tracked.
	 */
	@Override
	public void done() {
	}

	/**
	 * Hands back the wrapped monitor for SubMonitor or a supertype of it,
	 * when the wrapped monitor is an instance of the requested type.
	 */
	public <T> T adapt(Class<? extends T> adapter) {
		if (adapter.isAssignableFrom(SubMonitor.class) && adapter.isInstance(monitor)) {
			return (T) monitor;
		}
		return null;
	}

}
