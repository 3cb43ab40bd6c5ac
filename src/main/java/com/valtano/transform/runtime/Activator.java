/*
 * OSGi activator that makes sure an IContentTypeManager is available when the bundle starts, and
 * shuts down the runtime factory when it stops. start acts only when the platform returns no
 * content type manager. It then borrows the service from the bundle that defines the interface and
 * registers it again here, or else registers the ContentTypeManager singleton. stop shuts down
 * RuntimeFactory and then releases the borrowed service.
 */
package com.valtano.transform.runtime;

import org.eclipse.core.internal.content.ContentTypeManager;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.talend.transform.runtime.api.RuntimeFactory;

public class Activator implements BundleActivator
{
    /**
     * Set only when start borrows the service from the interface's bundle, so stop knows whether a
     * matching ungetService is owed.
     */
    private ServiceReference<IContentTypeManager> ctMgrRef = null;

    public void start(BundleContext context) throws Exception {
        IContentTypeManager contentTypeManager = Platform.getContentTypeManager();
        if (contentTypeManager == null) {
            final Bundle contentTypeBundle = FrameworkUtil.getBundle(IContentTypeManager.class);
            if (contentTypeBundle != null) {
                final BundleContext ctContext = contentTypeBundle.getBundleContext();
                final ServiceReference<IContentTypeManager> ref = (ctContext == null) ? null:ctContext.getServiceReference(IContentTypeManager.class);
                if (ref != null) {
                    contentTypeManager = ctContext.getService(ref);
                    if (contentTypeManager != null) {
                        context.registerService(IContentTypeManager.class, contentTypeManager, null);
                        ctMgrRef = ref;
                    }
                }
            }
            // Reached when no bundle, context, reference or service was found, so the internal
            // singleton is registered instead and ctMgrRef stays null.
            if (contentTypeManager == null) {
                ContentTypeManager inst = ContentTypeManager.getInstance();
                context.registerService(IContentTypeManager.class, inst, null);
            }
        }
    }

    public void stop(BundleContext context) throws Exception {
        // RuntimeFactory is shut down before the borrowed service is released.
        RuntimeFactory.bundleShutdown();
        Bundle contentTypeBundle = FrameworkUtil.getBundle(IContentTypeManager.class);
        if (contentTypeBundle != null) {
            BundleContext ctContext = contentTypeBundle.getBundleContext();
            if (ctContext != null && ctMgrRef != null) {
                ctContext.ungetService(ctMgrRef);
            }
        }
    }

}
