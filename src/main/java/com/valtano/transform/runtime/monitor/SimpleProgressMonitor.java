/*
 * Adapts an Eclipse IProgressMonitor to the ProgressMonitor interface by forwarding supported
 * calls to the wrapped monitor, which is its only state.
 */
package com.valtano.transform.runtime.monitor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.talend.transform.common.monitor.ProgressMonitor;

public class SimpleProgressMonitor implements ProgressMonitor {

  private IProgressMonitor monitor;

  /**
   * The monitor is stored without a null check, so passing null fails on the first forwarded call.
   */
  public SimpleProgressMonitor(final IProgressMonitor monitor) {
    this.monitor = monitor;
  }

  public void beginTask(final String taskName, final int totalWork) {
    monitor.beginTask(taskName, totalWork);
  }

  public void setTaskName(final String taskName) {
    monitor.setTaskName(taskName);
  }

  public void worked(final int work) {
    monitor.worked(work);
  }

  /**
   * Callers must not rely on resizing remaining work or on creating child monitors here; both
   * throw.
   */
  public void setWorkRemaining(final int workRemaining) {
    throw new UnsupportedOperationException();
  }

  public void subTask(final String subTaskName) {
    monitor.subTask(subTaskName);
  }

  public ProgressMonitor newChild(final int totalWork) {
    throw new UnsupportedOperationException();
  }

  public void cancel() {
    monitor.setCanceled(true);
  }

  public boolean isCanceled() {
    return monitor.isCanceled();
  }

  public void done() {
    monitor.done();
  }

  @SuppressWarnings("unchecked")
  public <T> T adapt(final Class<? extends T> adapter) {
    // Holds when the requested type is IProgressMonitor or a supertype such as Object; any other
    // type yields null.
    if (adapter.isAssignableFrom(IProgressMonitor.class)) {
      return (T) monitor;
    }
    return null;
  }

}
