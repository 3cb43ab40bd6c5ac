package com.valtano.base;

import com.valtano.utillog.Log;

/**
 * Makes loggers named by the class that asks for them.
 */
public class LoggerSupport
{
    private static final StackWalker WALKER =
        StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    /** A logger for the calling class */
    public static Log makeLogger()
    {
        return new Log(WALKER.getCallerClass());
    }
}
