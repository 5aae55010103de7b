/*
 * Lists downloads from Downloader_service in a ListView through Adapter_Downloader_Service, and
 * registers on the activity a receiver for "adapter_downloader_service" broadcasts. Code 1 on that
 * receiver refreshes the list, while code 2 shows or hides the empty view from the service's
 * static download count. The view also loads a banner ad that stays hidden until it finishes
 * loading. A one-second delayed check shows the empty view if no downloads exist by then, and the
 * options menu opens SettingsActivity.
 */
package com.belrarel.downloader.vvdownloader.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.belrarel.downloader.vvdownloader.Activities.SettingsActivity;
import com.belrarel.downloader.vvdownloader.Adapters.Adapter_Downloader_Service;
import com.belrarel.downloader.vvdownloader.R;
import com.belrarel.downloader.vvdownloader.Services.Downloader_service;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ProgressFragment extends Fragment {

    private BroadcastReceiver mNotifyDataSetchangedRciever;
    /**
     * Public and static so it is reachable without this fragment; each onCreateView replaces it
     * with a new adapter built on the activity.
     */
    public static Adapter_Downloader_Service adapter_downloader_service;
    private ListView listView;

    private AdView mAdView;


    private RelativeLayout mEmptyView;


    /**
     * Needs an AppCompatActivity host with a support action bar; setHasOptionsMenu(true) is what
     * makes onCreateOptionsMenu be called.
     */
    private void setActionBar() {
        setHasOptionsMenu(true);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (!actionBar.isShowing()) {
            actionBar.show();
        }
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setTitle("Progress");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.progress_fragment_activity, container, false);

        setActionBar();

        mEmptyView = view.findViewById(R.id.pr_empty_view_container);


        adapter_downloader_service = new Adapter_Downloader_Service(getActivity());
        listView = view.findViewById(R.id.progress_ly_listview);
        listView.setAdapter(adapter_downloader_service);
        mNotifyDataSetchangedRciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The default 0 matches neither branch, so broadcasts without a "CODE" extra
                // change nothing.
                int code = intent.getIntExtra("CODE", 0);
                if (code == 1) {
                    adapter_downloader_service.notifyDataSetChanged();
                } else if (code==2) {
                    // The empty view follows the service's static counter rather than the
                    // adapter's item count.
                    if (Downloader_service.total_number_of_downloads==0) {
                        if (!mEmptyView.isShown()){
                            mEmptyView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        mEmptyView.setVisibility(View.GONE);
                    }
                }
            }
        };
        // Not exported. It is registered on the activity, and onDestroyView unregisters it from
        // that same activity.
        ContextCompat.registerReceiver(getActivity(), mNotifyDataSetchangedRciever, new IntentFilter("adapter_downloader_service"),
                ContextCompat.RECEIVER_NOT_EXPORTED);



        //Add Google Admod Ads
        mAdView = view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad starts hidden so it takes no space; the listener below reveals it only after a
        // successful load, so a failed load leaves it hidden.
        mAdView.setVisibility(View.GONE);
        mAdView.loadAd(adRequest);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }
        });

        //Delay in showing empty view
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The no-argument Handler posts to the looper of the thread running onCreateView,
                // the main thread, and the count is read one second later rather than now. This
                // check can only show the empty view; hiding it is left to code 2 broadcasts.
                if (Downloader_service.total_number_of_downloads==0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            }
        },1000);//1 second delay

        return view;
    }

    @Override
    public void onDestroyView() {
        // onCreateView registers a new receiver with each new view.
        getActivity().unregisterReceiver(mNotifyDataSetchangedRciever);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.progress_fragment_new, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()){
            case R.id.nav_progress_settings_main:
                // Opens SettingsActivity, where the download limit and home page read by
                // BrowseFragment are chosen.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;
        }


        return super.onOptionsItemSelected(item);
    }
}
