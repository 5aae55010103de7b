/*
 * Shows a four-page swipe-through of download tips with the PaperOnboarding library and closes
 * when the user swipes right past the last page. The launching intent's from extra decides whether
 * that exit records the tips as seen. Only a value equal to the from_value_splash string writes
 * the flag to the ITSpurtPref preferences; any other value, or none, leaves the flag as it was.
 */
package com.belrarel.downloader.vvdownloader.Activities;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrarel.downloader.vvdownloader.R;
import com.ramotion.paperonboarding.PaperOnboardingFragment;
import com.ramotion.paperonboarding.PaperOnboardingPage;
import com.ramotion.paperonboarding.listeners.PaperOnboardingOnRightOutListener;

import java.util.ArrayList;

public class TipsActivity extends AppCompatActivity {
    private String from;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips);
        FragmentManager fragmentManager = getSupportFragmentManager();
        from = getIntent().getStringExtra(getResources().getString(R.string.from_key));
        PaperOnboardingFragment paperOnboardingFragment = PaperOnboardingFragment.newInstance(getDataForOnboarding());
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.tips_fragment_container, paperOnboardingFragment);
        fragmentTransaction.commit();
        paperOnboardingFragment.setOnRightOutListener(new PaperOnboardingOnRightOutListener() {
            @Override
            public void onRightOut() {
                if (from != null && from.equals(getString(R.string.from_value_splash))) {
                    SharedPreferences preferences = getSharedPreferences("ITSpurtPref", MODE_PRIVATE);
                    // commit writes to disk synchronously, so the flag is stored before finish
                    // closes the screen.
                    preferences.edit().putBoolean(getResources().getString(R.string.tips_seen_key), true).commit();
                }
                finish();
            }
        });
    }

    /**
     * Pages appear in the order they are added to the list. The fourth page passes 0 where the
     * others pass a content image resource.
     */
    private ArrayList<PaperOnboardingPage> getDataForOnboarding() {
        // prepare data
        PaperOnboardingPage page1 = new PaperOnboardingPage("1", "Visit the desired website", Color.parseColor("#678FB4"), R.drawable.tip_1, R.drawable.ic_lens_black_24dp);
        PaperOnboardingPage page2 = new PaperOnboardingPage("2", "Click on play icon", Color.parseColor("#65B0B4"), R.drawable.tip_2, R.drawable.ic_lens_black_24dp);
        PaperOnboardingPage page3 = new PaperOnboardingPage("3", "Click Download Button", Color.parseColor("#9B90BC"), R.drawable.tip_3, R.drawable.ic_lens_black_24dp);
        PaperOnboardingPage page8 = new PaperOnboardingPage("Cannot Download From Youtube", "Youtube videos are not allowed to be downloaded due to legal restrictions", Color.parseColor("#9B90BC"), 0, R.drawable.ic_lens_black_24dp);
        ArrayList<PaperOnboardingPage> elements = new ArrayList<>();
        elements.add(page1);
        elements.add(page2);
        elements.add(page3);
        elements.add(page8);
        return elements;
    }

}
