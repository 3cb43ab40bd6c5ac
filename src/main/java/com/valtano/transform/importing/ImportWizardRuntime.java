/*
 * Receives two root BaseNode trees, one through each setter.
 */
package com.valtano.transform.importing;

import com.valtano.base.BaseNode;

public interface ImportWizardRuntime
{
    void setRepNode(BaseNode root);

    void setPropsNode(BaseNode root);
}
