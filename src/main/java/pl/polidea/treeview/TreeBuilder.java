package pl.polidea.treeview;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a tree from nodes given in display order with their levels: a node of level n becomes
 * the last child of the most recent node of level n - 1.
 */
public class TreeBuilder<T> {
    private final TreeStateManager<T> manager;
    /**
     * lastAtLevel.get(n) is the most recently added node of level n.
     */
    private final List<T> lastAtLevel = new ArrayList<>();

    public TreeBuilder(final TreeStateManager<T> manager) {
        this.manager = manager;
    }

    public void clear() {
        manager.clear();
        lastAtLevel.clear();
    }

    public void sequentiallyAddNextNode(final T id, final int level) {
        manager.addChild(level == 0 ? null : lastAtLevel.get(level - 1), id);
        while (lastAtLevel.size() > level) {
            lastAtLevel.remove(lastAtLevel.size() - 1);
        }
        lastAtLevel.add(id);
    }
}
