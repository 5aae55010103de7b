/*
 * Builds MainActivity under Robolectric from the launch intent the package manager gives for the
 * app's package, then prints what the first screen holds. It prints the activity name, the address
 * field's hint, the bottom navigation titles with the checked one marked, the fragment in
 * fragment_container, the tab count with the current tab's URL, and any activity started next.
 * Nothing is asserted, so it passes unless one of these lookups throws.
 */
package com.belrarel.downloader.vvdownloader;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.belrarel.downloader.vvdownloader.Activities.MainActivity;
import com.belrarel.downloader.vvdownloader.Fragments.BrowseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the README's start command. Launches the app from its launcher intent under
 * Robolectric and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.belrarel.downloader.vvdownloader");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        // The address field lives in the action bar's custom view, not in the activity layout.
        View bar = activity.getSupportActionBar().getCustomView();
        EditText address = bar.findViewById(R.id.et_url_to_load);
        System.out.println("Screen: " + launcher.getComponent().getShortClassName());
        System.out.println("Action bar: address field (hint \"" + address.getHint() + "\"), refresh button, options menu");
        Menu items = activity.bottomNavigationView.getMenu();
        StringBuilder navigation = new StringBuilder("Bottom navigation:");
        for (int i = 0; i < items.size(); i++) {
            // Titles are joined with single spaces, and " (selected)" is added after each checked
            // item.
            navigation.append(' ').append(items.getItem(i).getTitle()).append(items.getItem(i).isChecked() ? " (selected)" : "");
        }
        System.out.println(navigation);
        System.out.println("Fragment: " + activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass().getSimpleName());
        System.out.println("Tabs open: " + MainActivity.webViewArrayList.size() + ", the tab shows " + BrowseFragment.currentwebView.getUrl());
        Intent next = shadowOf(activity).getNextStartedActivity();
        // A null next intent means the launch started no other screen; it prints "nothing".
        System.out.println("Then opens: " + (next == null ? "nothing" : next.getComponent().getShortClassName()));
    }
}
