package pl.polidea.treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView for an AbstractTreeViewAdapter. When collapsible, tapping a row hands the node to the
 * adapter's handleItemClick, which expands or collapses it.
 */
public class TreeViewList extends ListView {
    private boolean collapsible;

    public TreeViewList(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener((parent, view, position, id) -> {
            if (collapsible) {
                ((AbstractTreeViewAdapter<?>) getAdapter()).handleItemClick(view, getItemAtPosition(position));
            }
        });
    }

    public void setCollapsible(final boolean collapsible) {
        this.collapsible = collapsible;
    }
}
