/*
 * Keeps the tree as linked Node objects under a hidden root, with a map from id to node for
 * lookup. Every change goes through changed(), which drops the cached visible list and notifies
 * each registered observer. getVisibleList then rebuilds the cache by a depth-first walk that
 * skips the children of collapsed nodes. Expanding and collapsing reach the whole subtree of the
 * given node, not just the node itself.
 */
package pl.polidea.treeview;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tree state kept in memory. New nodes start expanded.
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

    /**
     * A node's level is its parent's level plus one, and it starts expanded, so a newly added
     * subtree shows at once.
     */
    private static class Node<T> {
        final T id;
        final int level;
        final List<Node<T>> children = new ArrayList<>();
        boolean expanded = true;

        Node(final T id, final int level) {
            this.id = id;
            this.level = level;
        }
    }

    /**
     * The root has a null id and level -1, so its children get level 0; it is never put into the
     * map.
     */
    private final Node<T> root = new Node<>(null, -1);
    /**
     * Adding an id that is already present replaces its map entry, but the earlier node stays in
     * its parent's children.
     */
    private final Map<T, Node<T>> nodes = new HashMap<>();
    private final List<DataSetObserver> observers = new ArrayList<>();
    /**
     * Null means the cache is stale; getVisibleList rebuilds it on demand.
     */
    private List<T> visibleList;

    /**
     * An id that was never added gives null here, so getNodeInfo, addChild and the expand and
     * collapse calls throw NullPointerException for it.
     */
    private Node<T> getNode(final T id) {
        return id == null ? root : nodes.get(id);
    }

    @Override
    public TreeNodeInfo<T> getNodeInfo(final T id) {
        final Node<T> node = getNode(id);
        // The result is a snapshot: later changes to the node do not alter it.
        return new TreeNodeInfo<>(id, node.level, !node.children.isEmpty(), node.expanded);
    }

    @Override
    public void addChild(final T parent, final T id) {
        final Node<T> parentNode = getNode(parent);
        // For example, a child of a top-level node (level 0) gets level 1.
        final Node<T> node = new Node<>(id, parentNode.level + 1);
        parentNode.children.add(node);
        nodes.put(id, node);
        changed();
    }

    @Override
    public void expandEverythingBelow(final T id) {
        setExpanded(getNode(id), true);
        changed();
    }

    @Override
    public void collapseChildren(final T id) {
        setExpanded(getNode(id), false);
        changed();
    }

    /**
     * Every descendant gets the same flag, so collapsing and then expanding leaves the whole
     * subtree expanded, not the mix it had before.
     */
    private void setExpanded(final Node<T> node, final boolean expanded) {
        // The root stays expanded: collapsing it leaves the top-level nodes showing.
        node.expanded = expanded || node == root;
        for (final Node<T> child : node.children) {
            setExpanded(child, expanded);
        }
    }

    @Override
    public void clear() {
        root.children.clear();
        nodes.clear();
        changed();
    }

    @Override
    public List<T> getVisibleList() {
        if (visibleList == null) {
            visibleList = new ArrayList<>();
            addVisible(root, visibleList);
        }
        return visibleList;
    }

    /**
     * Preorder walk: for a top-level A (expanded) with children B and C, and a top-level D, the
     * list is A, B, C, D; if A is collapsed it is A, D.
     */
    private void addVisible(final Node<T> node, final List<T> list) {
        for (final Node<T> child : node.children) {
            list.add(child.id);
            if (child.expanded) {
                addVisible(child, list);
            }
        }
    }

    @Override
    public void registerDataSetObserver(final DataSetObserver observer) {
        observers.add(observer);
    }

    private void changed() {
        // The cache is cleared before notifying, so an observer that reads getVisibleList in
        // onChanged gets the rebuilt list.
        visibleList = null;
        for (final DataSetObserver observer : observers) {
            observer.onChanged();
        }
    }
}
