package pl.polidea.treeview;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * List adapter over the visible nodes of a tree. Each row is an indented expand/collapse mark
 * ("+" collapsed, "-" expanded, blank for a leaf) followed by the subclass's view of the node.
 * The adapter follows its state manager, so rows refresh whenever the tree changes.
 */
public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {
    private static final int INDENT_DP = 16;

    private final Activity activity;
    private final TreeStateManager<T> treeStateManager;
    private final int numberOfLevels;
    private final int indentWidth;
    private int indicatorGravity = Gravity.START | Gravity.CENTER_VERTICAL;

    /**
     * numberOfLevels caps the indentation: deeper nodes are indented as far as that level.
     */
    public AbstractTreeViewAdapter(final Activity activity, final TreeStateManager<T> treeStateManager,
                                   final int numberOfLevels) {
        this.activity = activity;
        this.treeStateManager = treeStateManager;
        this.numberOfLevels = numberOfLevels;
        this.indentWidth = Math.round(INDENT_DP * activity.getResources().getDisplayMetrics().density);
        treeStateManager.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * A new view showing the node.
     */
    public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

    /**
     * Refills a view made by getNewChildView for another node.
     */
    public abstract View updateView(View view, TreeNodeInfo<T> treeNodeInfo);

    public Activity getActivity() {
        return activity;
    }

    public TreeStateManager<T> getManager() {
        return treeStateManager;
    }

    public T getTreeId(final int position) {
        return treeStateManager.getVisibleList().get(position);
    }

    /**
     * Where the expand/collapse mark sits in its indented cell (a Gravity value).
     */
    public void setGravity(final int gravity) {
        indicatorGravity = gravity;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return treeStateManager.getVisibleList().size();
    }

    @Override
    public Object getItem(final int position) {
        return getTreeId(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final TreeNodeInfo<T> nodeInfo = treeStateManager.getNodeInfo(getTreeId(position));
        final LinearLayout row;
        final TextView indicator;
        if (convertView == null) {
            row = new LinearLayout(activity);
            indicator = new TextView(activity);
            row.addView(indicator);
            row.addView(getNewChildView(nodeInfo),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        } else {
            row = (LinearLayout) convertView;
            indicator = (TextView) row.getChildAt(0);
            updateView(row.getChildAt(1), nodeInfo);
        }
        final int depth = Math.max(0, Math.min(nodeInfo.getLevel(), numberOfLevels - 1));
        indicator.setLayoutParams(new LinearLayout.LayoutParams(indentWidth * (depth + 1),
                ViewGroup.LayoutParams.MATCH_PARENT));
        indicator.setPadding(indentWidth * depth, 0, 0, 0);
        indicator.setGravity(indicatorGravity);
        indicator.setText(nodeInfo.isWithChildren() ? (nodeInfo.isExpanded() ? "-" : "+") : "");
        return row;
    }

    /**
     * Called by TreeViewList when a row is tapped: collapses an expanded node, expands a
     * collapsed one.
     */
    @SuppressWarnings("unchecked")
    public void handleItemClick(final View view, final Object id) {
        final T treeId = (T) id;
        if (treeStateManager.getNodeInfo(treeId).isExpanded()) {
            treeStateManager.collapseChildren(treeId);
        } else {
            treeStateManager.expandEverythingBelow(treeId);
        }
    }
}
