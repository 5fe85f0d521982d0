package pl.polidea.treeview;

import static org.junit.Assert.assertEquals;

import android.database.DataSetObserver;

import java.util.Arrays;

import org.junit.Test;

public class InMemoryTreeStateManagerTest {

    @Test
    public void builtTreeCollapsesExpandsAndNotifies() {
        InMemoryTreeStateManager<Long> manager = new InMemoryTreeStateManager<>();
        int[] changes = {0};
        manager.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        TreeBuilder<Long> builder = new TreeBuilder<>(manager);
        builder.sequentiallyAddNextNode(0L, 0);
        builder.sequentiallyAddNextNode(1L, 1);
        builder.sequentiallyAddNextNode(2L, 2);
        builder.sequentiallyAddNextNode(3L, 1);
        builder.sequentiallyAddNextNode(4L, 0);
        assertEquals(5, changes[0]);
        assertEquals(Arrays.asList(0L, 1L, 2L, 3L, 4L), manager.getVisibleList());

        manager.collapseChildren(null);
        assertEquals(Arrays.asList(0L, 4L), manager.getVisibleList());
        manager.expandEverythingBelow(0L);
        assertEquals(Arrays.asList(0L, 1L, 2L, 3L, 4L), manager.getVisibleList());
        manager.collapseChildren(1L);
        assertEquals(Arrays.asList(0L, 1L, 3L, 4L), manager.getVisibleList());
        assertEquals(8, changes[0]);
    }
}
