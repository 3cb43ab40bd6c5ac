package com.valtano.base;

/**
 * A tree view of nodes in an editor. Its type tells which tree it is (the numbers belong to the
 * editor: input, output, structs, ...). Without a user interface there are no trees and null is
 * passed where a tree is asked for.
 */
public interface IBaseTree
{
    int getType();

    int getNumber();

    String getName();

    void expandNode(BaseNode node);

    void expandNodeAndChildren(BaseNode node);

    void refresh(Object node);

    void refreshViewer();

    void selectNode(BaseNode node);

    void userSelectNode(BaseNode node);

    void setRootNode(BaseNode node);
}
