package com.valtano.base;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Access to the editor of the application, if there is one.
 */
public class AppEditorHelper
{
    private static final Logger _log = LoggerFactory.getLogger(AppEditorHelper.class);

    protected static volatile AppEditor _editor;

    /** The editor most recently set on a runtime, or null */
    public static AppEditor getEditor()
    {
        return _editor;
    }

    public static void setEditor(AppEditor editor)
    {
        _editor = editor;
    }

    /** Shows the text as the sub task of the editor's progress monitor, or logs it */
    public static void reportProgress(String text)
    {
        AppEditor editor = _editor;
        if (editor != null && editor.getModalProgressMonitor() != null)
            editor.getModalProgressMonitor().subTask(text);
        else
            _log.debug(text);
    }
}
