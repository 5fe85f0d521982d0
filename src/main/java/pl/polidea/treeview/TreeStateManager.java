package pl.polidea.treeview;

import android.database.DataSetObserver;

import java.util.List;

/**
 * Holds a tree of node ids and which nodes are expanded. A null id stands for the invisible root,
 * whose children are the top-level nodes. Every change is reported to the registered observers.
 */
public interface TreeStateManager<T> {

    TreeNodeInfo<T> getNodeInfo(T id);

    /**
     * Adds id as the last child of parent (null: a top-level node).
     */
    void addChild(T parent, T id);

    /**
     * Expands id and every node below it, so the whole subtree shows.
     */
    void expandEverythingBelow(T id);

    /**
     * Collapses id and every node below it, so only id itself stays visible.
     */
    void collapseChildren(T id);

    void clear();

    /**
     * Ids of the nodes whose ancestors are all expanded, in display order.
     */
    List<T> getVisibleList();

    void registerDataSetObserver(DataSetObserver observer);
}
