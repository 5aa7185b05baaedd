/*
 * Exercises the draggable grid with a seven-item adapter laid out at 400 by 800 px, sending touch
 * events to the centres of its child cells. A tap must reach the item-click listener with the
 * cell, its position and the adapter's id. A long press followed by a move and a release must
 * report one rearrangement in data positions and reorder the children. Emptying the grid must hand
 * every cell back through onCellRecycled, and refreshing must take those same instances back
 * through the adapter's convertible-cell lookup and rebind them in order.
 */
package com.calrato.android.dgv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DraggableGridViewTest {

    /**
     * Minimal cell that records its bound position and whether the grid has recycled it.
     */
    static class Cell extends View implements DraggableGridViewCell {
        int position;
        boolean recycled;

        Cell(Context context) {
            super(context);
        }

        public void onCellRecycled() {
            recycled = true;
        }

        /**
         * Every cell shares one identifier, so any recycled cell can serve any position.
         */
        public String getConvertIdentifier() {
            return "CELL";
        }

        public int getPositionInData() {
            return position;
        }

        /**
         * Rebinding clears the recycled mark, so the refresh test can see that a reused cell was
         * bound again.
         */
        public boolean changeDataForCell(Object newData) {
            position = (Integer) newData;
            recycled = false;
            return true;
        }
    }

    private DraggableGridView grid;
    private final List<int[]> rearranged = new ArrayList<int[]>();

    /**
     * Each test starts from a freshly laid-out grid whose children already exist, filled from the
     * adapter.
     */
    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        grid = new DraggableGridView(context, null);
        grid.setAdapter(new DraggableGridViewAdapter(context) {
            public int getCount() {
                return 7;
            }

            public Object getItem(int position) {
                return position;
            }

            // Ids are offset by 100 so a reported id cannot be mistaken for a position: position 2
            // gives 102.
            public long getItemId(int position) {
                return 100 + position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a cell the grid handed back under the same identifier and builds a new
                // one only when none is waiting.
                Cell cell = (Cell) getConvertibleCell("CELL");
                if (cell == null) {
                    cell = new Cell(getContext());
                }
                cell.changeDataForCell(position);
                return cell;
            }
        });
        grid.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 400, 800);
    }

    /**
     * Sends one event at the centre of the cell's current bounds; callers pass the same down time
     * for every event of a gesture. Dispatch is synchronous, so the event can be recycled right
     * after it.
     */
    private void touch(int action, View cell, long downTime) {
        float x = (cell.getLeft() + cell.getRight()) / 2f, y = (cell.getTop() + cell.getBottom()) / 2f;
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        grid.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void tapReportsTheCellAndLongPressDragReportsDataPositions() {
        final View[] clicked = new View[1];
        final long[] clickedAt = new long[2];
        grid.setOnItemClickListener((parent, view, position, id) -> {
            clicked[0] = view;
            clickedAt[0] = position;
            clickedAt[1] = id;
        });
        grid.setOnRearrangeListener((from, to) -> rearranged.add(new int[] { from, to }));

        View third = grid.getChildAt(2);
        long downTime = SystemClock.uptimeMillis();
        // A down and an up with no pause between them make a tap.
        touch(MotionEvent.ACTION_DOWN, third, downTime);
        touch(MotionEvent.ACTION_UP, third, downTime);
        assertSame(third, clicked[0]);
        assertEquals(2, clickedAt[0]);
        assertEquals(102, clickedAt[1]);
        assertTrue(rearranged.isEmpty());

        // Cells 0..6 lie in rows of three; drag the first cell onto the fifth.
        View first = grid.getChildAt(0), fifth = grid.getChildAt(4);
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, first, downTime);
        // Advancing the main looper past the long-press timeout, with a 50 ms margin, lets the
        // pending long press fire before the move arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        touch(MotionEvent.ACTION_MOVE, fifth, downTime);
        touch(MotionEvent.ACTION_UP, fifth, downTime);

        // With three cells per row, the fifth cell is index 4; the drop reports data positions 0
        // to 4, exactly once.
        assertEquals(1, rearranged.size());
        assertEquals(0, rearranged.get(0)[0]);
        assertEquals(4, rearranged.get(0)[1]);
        // The dragged cell takes index 4 and the cells behind it shift back by one, so the old
        // index-4 cell now sits at 3.
        assertSame(first, grid.getChildAt(4));
        assertSame(fifth, grid.getChildAt(3));
    }

    /**
     * Snapshots the children, empties the grid and checks that each one was recycled, then
     * refreshes and checks that all seven come back as the same instances, bound to their own
     * positions.
     */
    @Test
    public void refreshHandsCellsBackForReuse() {
        List<View> before = new ArrayList<View>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            before.add(grid.getChildAt(i));
        }

        grid.emptyGridView();
        assertEquals(0, grid.getChildCount());
        for (View cell : before) {
            assertTrue(((Cell) cell).recycled);
        }

        grid.refreshGrid();
        assertEquals(7, grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertTrue(before.contains(grid.getChildAt(i)));
            assertEquals(i, ((Cell) grid.getChildAt(i)).position);
        }
    }
}
