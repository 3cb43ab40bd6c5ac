/*
 * Polls one input directory and processes every file whose modification time is later than the
 * highest one seen so far. Validation checks the directory and takes an exclusive lock on a lock
 * file inside it. Each runSubclass call then lists the newer files, passes each one to
 * processDpStruct and sleeps for the polling interval. The LastModFilter and the loop share
 * _lastModTime, which only moves forward. Subclasses replace processDpStruct, and terminated
 * releases the lock.
 */
package com.valtano.transform.external;

import com.valtano.base.ImportExportContentHandler;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOutputContentHandler;
import com.valtano.transform.runtime.MapRuntimeImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.util.FileUtils;
import com.valtano.util.Util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import javax.xml.transform.stream.StreamSource;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * OSDT class that polls a directory (periodically runs map on a directory) for
 * new files and processes each file.
 */
public class DirectoryPollingMapRuntimeImpl extends MapRuntimeImpl
{

    private static final Logger _log = LoggerFactory.getLogger(DirectoryPollingMapRuntimeImpl.class);

    /**
     * The lock file is created inside the input directory and is skipped by the polling loop.
     */
    protected static final String LOCK_FILE_NAME = ".osdtLock";

    protected DirectoryPollingMapNodeImpl _dpMap;

    /**
     * Starts at 0, so the first pass accepts every file with a positive modification time.
     */
    protected long _lastModTime;

    protected File _pollDir;

    /**
     * Created only at the very end of a validation that succeeds.
     */
    protected LastModFilter _lastModFilter;

    /**
     * Stays null when tryLock finds the file already locked, and terminated relies on this to
     * choose its cleanup path.
     */
    protected FileLock _lock;

    protected RandomAccessFile _lockFileAccess;

    protected File _lockFile;

    /**
     * The first context that runs claims the directory; any other context is rejected in
     * runSubclass.
     */
    protected MapExecutionContext _currentExecutionContext;

    public DirectoryPollingMapRuntimeImpl(final RuntimeEngineInternal runtime, final MapNode map)
    {
        super(runtime, map);
        _dpMap = (DirectoryPollingMapNodeImpl) map;
    }

    @Override
    protected void validateSubclass(final MapExecutionContextInternal ec)
    {
        super.validateSubclass(ec);
        // Each failure returns at once, so _pollDir, the lock fields and the filter may remain
        // unset.
        if (_dpMap.getInputDir() == null) {
            ec.getExecutionStatusInternal().addItem(64, 2001, null);
            return;
        }
        _pollDir = new File(_dpMap.getInputDir());
        if (!_pollDir.isDirectory()) {
            // If we can't even find the directory, there is no reason to wait
            // around.
            final StatusItemInternal re = ec.getExecutionStatusInternal().addItem(64, 2000);
            re.setText(_dpMap.getInputDir());
            return;
        }
        // Attempt to lock this directory so only one process is accessing it
        try {
            // Opening the file in "rw" mode creates it if it is missing. tryLock returns null when
            // another process holds the lock. A lock already held within this JVM makes tryLock
            // throw instead, and the catch below records that.
            _lockFile = new File(_dpMap.getInputDir() + File.separator + LOCK_FILE_NAME);
            _lockFileAccess = new RandomAccessFile(_lockFile, "rw");
            final FileChannel channel = _lockFileAccess.getChannel();
            _lock = channel.tryLock();
            if (_lock == null) {
                final StatusItemInternal re = ec.getExecutionStatusInternal().addItem(64, 2002);
                re.setText(_dpMap.getInputDir());
                return;
            }
        }
        catch (final Exception ex) {
            final StatusItemInternal re = (StatusItemInternal) ec.getExecutionStatusInternal().addItem(64, 306, ex);
            re.setText(NLS.bind(Messages.DirectoryPollingMapRuntimeImpl_GettingLockFor, _dpMap.getInputDir()));
            return;
        }
        _lastModFilter = new LastModFilter();
    }

    /**
     * Accepts only files strictly newer than _lastModTime as read during the listing. With
     * _lastModTime 1000 and files dated 1000 and 1500, only the 1500 one passes.
     */
    class LastModFilter implements FileFilter
    {
        @Override
        public boolean accept(final File file)
        {
            if (_log.isDebugEnabled()) {
                _log.debug("file: " + file + " lastMod: " + file.lastModified() + " check time: " + _lastModTime);
            }
            if (file.lastModified() > _lastModTime) {
                return true;
            }
            return false;
        }
    }

    @Override
    protected void runSubclass(final MapExecutionContextInternal ec)
    {
        super.runSubclass(ec);
        if (ec.isAsync()) {
            // Names the worker thread only for asynchronous runs, so a caller's thread is left
            // unchanged.
            Thread.currentThread().setName("DirectoryPolling");
        }
        // The directory is claimed and scanned under this object's monitor, so passes from
        // different threads never interleave.
        synchronized (this) {
            if (_currentExecutionContext == null) {
                _currentExecutionContext = ec;
            }
            else if (_currentExecutionContext != ec) {
                // Another execution context is already polling this directory
                final StatusItemInternal re = ec.getExecutionStatusInternal().addItem(64, 2002);
                re.setText(_dpMap.getInputDir());
                return;
            }
            // listFiles returns null on an I/O error, and the loop condition treats that as an
            // empty directory.
            final File[] files = _pollDir.listFiles(_lastModFilter);
            for (int i = 0; files != null && i < files.length; i++) {
                // The high-water mark is raised before directories and the lock file are skipped,
                // so their times count too. Files dated 1200 and 1500 leave it at 1500, and later
                // passes take only files newer than that.
                final long fileLastMod = files[i].lastModified();
                if (fileLastMod > _lastModTime) {
                    _lastModTime = fileLastMod;
                }
                // Always ignore the lock file
                if (files[i].isDirectory() || files[i].getName().equals(LOCK_FILE_NAME)) {
                    continue;
                }
                final DirectoryPollingStruct dpStruct = new DirectoryPollingStruct();
                dpStruct.setLastModTime(fileLastMod);
                try {
                    // A file whose path cannot be resolved is skipped, but its time has already
                    // been counted, so later passes do not retry it unless it is modified.
                    dpStruct.setFileName(files[i].getCanonicalPath());
                }
                catch (final IOException e1) {
                    _log.error(
                            NLS.bind(Messages.DirectoryPollingMapRuntimeImpl_ExceptionGettingPathFor, files[i]) + " "
                                    + Messages.DirectoryPollingMapRuntimeImpl_skippingFile, e1);
                    // Not much we can do, skip this one
                    continue;
                }
                dpStruct.setStreamSource(new StreamSource(files[i]));
                if (_log.isDebugEnabled()) {
                    _log.debug("Found file: " + dpStruct);
                }
                processDpStruct(ec, dpStruct);
            }
        } // synchronized
        // Sleeping happens outside the monitor, so each call does one scan followed by one wait.
        // An interrupt only cuts the wait short.
        try {
            if (_log.isDebugEnabled()) {
                _log.debug(this + " waiting for polling interval: " + _dpMap._pollingInterval);
            }
            Thread.sleep(_dpMap.getPollingInterval());
        }
        catch (final InterruptedException e) {
            // We're done!
            if (_log.isDebugEnabled()) {
                _log.debug("interrupted");
            }
        }
    }

    /**
     * By default this writes the struct's description as one SAX document into the map output.
     * Both checked exceptions are handed to Util.impossible.
     */
    protected void processDpStruct(final MapExecutionContextInternal ec, final DirectoryPollingStruct dpStruct)
    {
        final ContentHandler ch = new MapOutputContentHandler(ec, this);
        try {
            ch.startDocument();
            ImportExportContentHandler.exportToContentHandler(ec.getRuntime(), ch, dpStruct);
            ch.endDocument();
        }
        catch (final IOException e) {
            Util.impossible(e);
        }
        catch (final SAXException e) {
            Util.impossible(e);
        }
    }

    @Override
    protected void terminated(final MapExecutionContextInternal ec)
    {
        // When the lock is held, it is released, the file is closed and the lock file is deleted.
        // Otherwise only an opened file is closed. An IOException is logged, so super.terminated
        // is still reached.
        try {
            if (_lock != null) {
                _lock.release();
                _lockFileAccess.close();
                // Remove the lock file if present
                FileUtils.deleteFile(_lockFile);
            }
            else if (_lockFileAccess != null) {
                // The lock was not obtained, so only the opened lock file is closed.
                _lockFileAccess.close();
            }
        }
        catch (final IOException e) {
            _log.error(
                    NLS.bind(Messages.DirectoryPollingMapRuntimeImpl_ErrorWhenReleasingLockFileFor, this), e);
        }
        super.terminated(ec);
    }
}
