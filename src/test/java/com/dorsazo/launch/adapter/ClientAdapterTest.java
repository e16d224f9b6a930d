/*
 * Counts the pages that ClientAdapter makes from tiles of chosen grid sizes. The last two
 * LaunchData arguments, 2 and 3, give six cells per page, as the assertions show. For example,
 * sizes 2,2,1,1,1 take 7 cells, which is more than six, so the adapter returns two pages.
 */
package com.dorsazo.launch.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.dorsazo.base.data.GridData;
import com.dorsazo.base.data.LaunchData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Pages of the grid: row * column cells each, a tile taking gridSize cells. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClientAdapterTest {

    private static int pages(int... gridSizes) {
        List<GridData> tiles = new ArrayList<>();
        for (int i = 0; i < gridSizes.length; i++) {
            // Each tile gets id i+1 and the given gridSize; only the first tile is marked as the
            // first item.
            tiles.add(new GridData(0, 122, i + 1, "Tile " + i, null, null, null, 0, gridSizes[i], "com.example.t" + i,
                    null, null, null, null, 0, 0, i == 0, null, i + 1, null, null, null, 0, 0));
        }
        ClientAdapter adapter = new ClientAdapter(RuntimeEnvironment.getApplication(), null);
        // The LaunchData carries the tiles plus the 2 and 3 that set the page size; its other
        // fields are left empty.
        adapter.setClientData(new LaunchData(0, tiles, null, null, null, null, null, null, true, "ST", null, null,
                null, null, null, null, 2, 3));
        return adapter.getCount();
    }

    @Test
    public void aPageHoldsRowTimesColumnCells() {
        // Five single-cell tiles take five of the six cells, which is one page.
        assertEquals(1, pages(1, 1, 1, 1, 1));
        // Six cells fill the first page exactly: no empty page after it.
        assertEquals(1, pages(2, 1, 1, 1, 1));
        // Seven cells overflow the six of one page, so a second page is needed.
        assertEquals(2, pages(2, 2, 1, 1, 1));
    }
}
