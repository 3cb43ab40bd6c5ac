/*
 * Factory for the runtime engine that refuses to build one unless an Eclipse environment is
 * running. Two shorter overloads fill in defaults and hand off to the three-argument form, which
 * constructs RuntimeEngineImpl.
 */
package com.valtano.transform.runtime;

import com.valtano.base.AppEditor;
import com.valtano.util.Util;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.RuntimeEngine;

//--------------------------------------------------------------------------
public class RuntimeFactoryInternal {
  //--------------------------------------------------------------------------

  @SuppressWarnings("unused")
  private static final Logger _log = LoggerFactory.getLogger(RuntimeFactoryInternal.class);
  private static final String TEST_REPOS = "TEST_REPOS";

  /**
   * The option values are separate bits (1, 2, 4, 8), so they can be combined with OR; for example
   * 1 | 8 gives 9.
   */
  public static final int RUNTIME_OPTIONS_IMPORT = 1;

  public static final int RUNTIME_OPTIONS_NO_BUILTIN = 2;

  public static final int RUNTIME_NO_DATA_PLUGINS = 4;
  
  public static final int RUNTIME_NO_LICENSE_CHECK = 8;
  
  /**
   * The correct way to create a runtime engine.
   */
  public static RuntimeEngine createRuntime() {
    // No editor and no options.
    return createRuntime(null, 0);
  }

  public static RuntimeEngine createRuntime(AppEditor appEditor,
                                            int options) {
    // Flags default to zero.
    return createRuntime(appEditor, options, 0);
  }

  /**
   * Creates the runtime engine; requires a running Eclipse environment.
   */
  public static RuntimeEngine createRuntime(AppEditor appEditor,
                                            int options, int flags) {
    try {
      if (!EclipseStarter.isRunning()) {
        throw new java.lang.IllegalStateException(Messages.RuntimeFactoryInternal_MustBeRunningEclipse);
      }
      return new RuntimeEngineImpl(appEditor, options, flags);
    }
    catch (RuntimeException e) {
      // Runtime exceptions, including the IllegalStateException above, reach the caller unchanged.
      throw e;
    }
    catch (Exception e) {
      // Checked exceptions go to Util.impossible; null is returned only if that call returns
      // normally.
      Util.impossible(e);
    }

    return null;
  }
}
