/*
 * Tests the tabs that MainActivity keeps in the static webViewArrayList, with
 * BrowseFragment.currentwebView as the shown tab and ACTIVE_WEB_VIEW_NUMBER as its index.
 * openTabsChooser goes through the switch-tab menu item to ChooseTabsFragment, whose root view is
 * the RecyclerView of tabs. touchCallback gets the list's ItemTouchHelper callback, so the test
 * can call onMove and onSwiped directly instead of simulating drags. The single test runs add,
 * choose, reorder, swipe and close in that order, and each step builds on the tab list the step
 * before left.
 */
package com.belrarel.downloader.vvdownloader;

import android.webkit.WebView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.belrarel.downloader.vvdownloader.Activities.MainActivity;
import com.belrarel.downloader.vvdownloader.Fragments.BrowseFragment;
import com.belrarel.downloader.vvdownloader.Fragments.ChooseTabsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabsTest extends AppTest {

    /** Opens the switch-tab screen and lays its list out. */
    private static RecyclerView openTabsChooser(MainActivity activity) {
        choose(activity, R.id.nav_switch_tab);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ChooseTabsFragment);
        // The cast needs the fragment's root view to be the RecyclerView itself; laidOut is
        // applied so the rows have view holders to click.
        return laidOut((RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView());
    }

    private static ItemTouchHelper.Callback touchCallback(RecyclerView list) throws ReflectiveOperationException {
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        // ItemTouchHelper is attached to a RecyclerView as an item decoration, so this expects it
        // at index 0. The callback is held in the private field mCallback, which is read by
        // reflection.
        return (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0));
    }

    @Test
    public void tabsAreAddedCountedChosenReorderedSwipedAndClosed() throws Exception {
        MainActivity activity = launch();
        WebView first = BrowseFragment.currentwebView;
        choose(activity, R.id.nav_browser_add_new_tab);
        WebView second = BrowseFragment.currentwebView;
        assertEquals(2, MainActivity.webViewArrayList.size());
        assertEquals("https://www.google.com", shadowOf(second).getLastLoadedUrl());
        // With two tabs open, the switch-tab icon must be built from ic_tab_2.
        assertEquals(R.drawable.ic_tab_2, shadowOf(shadowOf(activity).getOptionsMenu().findItem(R.id.nav_switch_tab).getIcon()).getCreatedFromResId());

        RecyclerView list = openTabsChooser(activity);
        assertEquals(2, list.getAdapter().getItemCount());
        // A tap on row 0 must bring back the first tab and set the active index to 0.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertSame(first, BrowseFragment.currentwebView);
        assertEquals(0, MainActivity.ACTIVE_WEB_VIEW_NUMBER);

        list = openTabsChooser(activity);
        ItemTouchHelper.Callback callback = touchCallback(list);
        // Moving row 0 onto row 1 swaps the two tabs in webViewArrayList. The active index follows
        // the tab that was shown: the first tab, active at 0, is now at 1.
        callback.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        assertSame(second, MainActivity.webViewArrayList.get(0));
        assertSame(first, MainActivity.webViewArrayList.get(1));
        assertEquals(1, MainActivity.ACTIVE_WEB_VIEW_NUMBER);
        // The moved row is not bound again before the tap.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertSame(second, BrowseFragment.currentwebView);

        list = openTabsChooser(activity);
        callback = touchCallback(list);
        // Row 0 now holds the second tab, so after this swipe only the first tab is left.
        callback.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        assertEquals(1, MainActivity.webViewArrayList.size());
        assertSame(first, MainActivity.webViewArrayList.get(0));

        // The list is laid out again so that row 0 is bound to the remaining tab before its close
        // button is tapped.
        laidOut(list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ib_tabs_chooser_close_tab).performClick();
        idle();
        // Closing the only tab leaves the app on BrowseFragment with one new WebView, not the
        // closed one, and that WebView loads the google.com home page.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BrowseFragment);
        assertEquals(1, MainActivity.webViewArrayList.size());
        assertNotSame(first, BrowseFragment.currentwebView);
        assertEquals("https://www.google.com", shadowOf(BrowseFragment.currentwebView).getLastLoadedUrl());
    }
}
