/*
 * Base for resource listeners that classifies workspace paths by their second segment and by file
 * extension. A path counts as managed unless its extension is properties.
 */
package com.valtano.transform.runtime;

import com.valtano.base.BaseResourceListener;

import org.eclipse.core.runtime.IPath;

public abstract class AbstractResourceListener implements BaseResourceListener
{
    protected boolean isStruct(IPath locationPath)
    {
        // '/resource/Structures'
        if ((locationPath == null) || (locationPath.segmentCount() < 3)) {
            return false;
        }
        return "Structures".equals(locationPath.segment(1));
    }

    protected boolean isMap(IPath locationPath)
    {
        // '/resource/Maps'
        if ((locationPath == null) || (locationPath.segmentCount() < 3)) {
            return false;
        }
        return "Maps".equals(locationPath.segment(1));
    }

    protected boolean isSample(IPath locationPath)
    {
        // '/resource/Sample Data'
        if ((locationPath == null) || (locationPath.segmentCount() < 3)) {
            return false;
        }
        return "Sample Data".equals(locationPath.segment(1));
    }

    protected boolean isManaged(IPath locationPath)
    {
        // Properties files are not managed
        if (isProperties(locationPath)) {
            return false;
        }

        return true;
    }

    protected boolean isProperties(IPath locationPath)
    {
        // The extension is compared without the dot and case-sensitively, so a.properties matches
        // but a.PROPERTIES does not.
        return "properties".equals(locationPath.getFileExtension());
    }

}
