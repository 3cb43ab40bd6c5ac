/*
 * Caps how many characters can be read through a delegate Reader. With a non-negative length,
 * reads are shortened to the remaining count; once it reaches zero, read returns -1, ready returns
 * false and skip returns 0, and each of those calls records a status item in the execution
 * context. A negative length passes read straight to the delegate.
 */
package com.valtano.transform.runtime.func;

import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.StatusItemImpl;

import java.io.IOException;
import java.io.Reader;

/**
 * Reader that limits the number of characters read from a delegate reader.
 * A negative limit means no limit.
 */
public class LimitedReader extends Reader
{

  private Reader                  _delegate;

  private long                    _limit;

  /**
   * Lowered by every read and every skip while limited; a large skip can push it below zero, which
   * still counts as the limit being reached.
   */
  private long                    _remaining;

  private MapExecutionContextInternal _ec;

  /**
   * Create length limited reader
   * 
   * @param reader
   * @param length
   * @param ec
   */
  public LimitedReader(Reader reader, long length, MapExecutionContextInternal ec)
  {
    _delegate = reader;
    _limit = length;
    _remaining = length;
    _ec = ec;
  }

  @Override
  public void close() throws IOException
  {
    _delegate.close();
  }

  private boolean isLimited()
  {
    if (_limit >= 0)
      return true;
    return false;
  }

  private boolean isLimitReached()
  {
    if (_limit >= 0 && _remaining <= 0)
      return true;
    return false;
  }

  public boolean ready() throws IOException
  {
    if (isLimitReached()) {
      notifyLimitReached();
      return false;
    }
    return _delegate.ready();
  }

  public long skip(long n) throws IOException
  {
    if (isLimitReached()) {
      notifyLimitReached();
      return 0;
    }

    // Could skip more than limit
    long skipped = _delegate.skip(n);
    if (isLimited() && skipped >= 0)
      _remaining -= skipped;

    return skipped;
  }

  @Override
  public int read(char[] cbuf, int off, int len) throws IOException
  {

    if (!isLimited())
      return _delegate.read(cbuf, off, len);

    // else -> limited read

    if (isLimitReached()) {
      notifyLimitReached();
      return -1;
    }

    // Could read more than remaining
    if (len > _remaining)
      len = (int) _remaining;

    int read = _delegate.read(cbuf, off, len);
    // A -1 end-of-stream result leaves the count unchanged.
    if (read >= 0)
      _remaining -= read;
    return read;
  }

  /**
   * Runs on every call made after the limit is reached, so repeated calls add repeated status
   * items, each carrying the limit as its description argument.
   */
  private void notifyLimitReached()
  {
    StatusItemImpl re = _ec.getExecutionStatusInternal().addItem(1, 343);
    re.addDescription(com.valtano.transform.runtime.Messages.IoReadRuntimeImpl_Limit,
                      Long.toString(_limit));
  }

}
