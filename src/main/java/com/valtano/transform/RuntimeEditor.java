/*
 * Defines the contract an editor exposes to transform runtime code, on top of AppEditor. Callers
 * use it to get the current element and effective representation, refresh or delete the selected
 * node, show map elements and fetch expression trees. It also reads editor preferences and asks
 * about map structure. The constants give integer tree-type codes and an input-check switch.
 */
package com.valtano.transform;

import com.valtano.base.AppEditor;
import com.valtano.base.BaseNode;
import com.valtano.base.IBaseTree;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;

public interface RuntimeEditor extends AppEditor
{
    /**
     * The tree-type codes are distinct consecutive ints from 2 to 10; none below 2 is defined
     * here.
     */
    public static final int TREE_TYPE_ELEM = 2;

    public static final int TREE_TYPE_MAPELEM_IN = 3;

    public static final int TREE_TYPE_MAPELEM_OUT = 4;

    public static final int TREE_TYPE_NAMESPACE = 5;

    public static final int TREE_TYPE_EXPR = 6;

    public static final int TREE_TYPE_TESTSUITE_IN = 7;

    public static final int TREE_TYPE_TESTSUITE_OUT = 8;

    public static final int TREE_TYPE_TESTCASE = 9;

    public static final int TREE_TYPE_COMPARE = 10;

    /**
     * Being a compile-time constant true, any branch that tests CHECK_INPUT is fixed when compiled
     * rather than chosen at run time.
     */
    public static final boolean CHECK_INPUT = true;

    public void initializePrefs();

    public void refreshEditorSelectedNode(BaseNode node);

    public void deleteEditorSelectedNode(BaseNode node);

    public ElemNode getCurrentElemNode();

    public RepNode getCurrentEffectiveRep();

    public void showMapElemNode(IBaseTree valueTree, MapElemNode elemNode);

    public IBaseTree getExprTree(int where);

    public EditorApi getEditorApi();

    public boolean isPrettyPrintTestOutput();

    public boolean isOfferMapInheritance();

    public void askMapStruct(MapNode node, boolean create);
}
