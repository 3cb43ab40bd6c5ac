package com.valtano.base.editor;

import com.valtano.base.BaseNode;

/**
 * Chooses the editor that opens a node; null leaves the choice to others.
 */
public interface EditorIdProvider
{
    String getEditorId(BaseNode node);
}
