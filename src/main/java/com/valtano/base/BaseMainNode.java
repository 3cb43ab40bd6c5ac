package com.valtano.base;

/**
 * The top node of a tree stored as one file in a workspace project (struct, map, namespace
 * container, user function, database).
 */
public interface BaseMainNode extends BaseNode
{
    /** Writes the node to its resource; options are passed on from the caller. */
    void doSave(int options);

    void setDirty(boolean dirty);

    boolean isDirty();

    void setReposDelegate(ReposDelegate delegate);

    void uiOpen();

    /** The id of the help page for the node; null when there is none */
    String getHelpId();
}
