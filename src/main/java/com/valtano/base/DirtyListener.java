package com.valtano.base;

/**
 * Told when a main node becomes dirty (modified and not saved) or clean again.
 */
public abstract class DirtyListener
{
    /** What the listener is for, as the one who registered it defines */
    public abstract int getPurpose();

    public abstract void setDirty(BaseNode node, boolean dirty);
}
