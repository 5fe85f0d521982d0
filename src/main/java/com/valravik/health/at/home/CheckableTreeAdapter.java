/*
 * Shows a tree of Long node ids, with one row per node inflated from a list-item layout and filled
 * with the text stored for that id. Texts are stored with setDescription before rows are drawn,
 * and getNewChildView inflates a row and passes it to updateView to fill it. Clicks on nodes with
 * children fall through to the base class's tree handling. The checked-change listener keeps a
 * caller-supplied set of checked ids.
 */
package com.valravik.health.at.home;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Set;

import pl.polidea.treeview.AbstractTreeViewAdapter;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;

/**
 * Tree adapter showing a description per node and tracking the checked node ids
 */
class CheckableTreeAdapter extends AbstractTreeViewAdapter<Long> {

    /**
     * Held by reference, so the caller sees every add and remove; the set must be mutable.
     */
    private final Set<Long> checkedIds;
    private HashMap<Long, String> descriptions;

    private final CompoundButton.OnCheckedChangeListener checkedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(final CompoundButton buttonView,
                                             final boolean isChecked) {
                    // The button's tag must hold a Long, or the cast throws ClassCastException.
                    final Long id = (Long) buttonView.getTag();
                    updateSelection(isChecked, id);
                }
            };

    public CheckableTreeAdapter(final Activity activity,
                                final Set<Long> checkedIds, final TreeStateManager<Long> treeStateManager,
                                final int numberOfLevels) {
        super(activity, treeStateManager, numberOfLevels);
        this.checkedIds = checkedIds;
        descriptions = new HashMap<>();
    }

    private String getDescription( final long index ) {
        // Gives "" for a node with no stored text, so updateView never sets null text.
        if( descriptions.get(index) == null ) {
            return "";
        } else {
            return descriptions.get(index);
        }
    }

    private void updateSelection(final boolean isChecked, final Long id) {
        // Adding an id already present, or removing an absent one, leaves the set unchanged.
        if (isChecked) {
            checkedIds.add(id);
        } else {
            checkedIds.remove(id);
        }
    }

    public void setDescription(final long index, final String description ) {
        descriptions.put( index, description );
    }

    @Override
    public LinearLayout updateView(View convertView, TreeNodeInfo<Long> id) {
        // convertView must be a LinearLayout holding both text views from tree_list_item; the
        // level text is always cleared.
        final LinearLayout layout = (LinearLayout) convertView;

        final TextView description = (TextView) layout.findViewById(R.id.tree_list_item_description);
        final TextView level = (TextView) layout.findViewById(R.id.tree_list_item_level);

        description.setText(getDescription(id.getId()));

        level.setText("");
        return layout;
    }

    @Override
    public long getItemId(int position) {
        return getTreeId(position);
    }

    @Override
    public View getNewChildView(final TreeNodeInfo<Long> id) {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.tree_list_item, null);
        return updateView(view, id);
    }

    @Override
    public void handleItemClick(View view, Object id) {
        // Leaf clicks are not passed to the superclass.
        if (this.getManager().getNodeInfo((Long) id).isWithChildren()) {
            super.handleItemClick(view, id);
        } else {
            final ViewGroup overallLayout = (ViewGroup) view;
        }
    }
}
