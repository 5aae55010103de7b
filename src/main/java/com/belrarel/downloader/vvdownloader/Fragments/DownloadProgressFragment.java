/*
 * Shows live download progress for the list held in DownloadIntentService's static list.
 * onCreateView binds a RecyclerView to that list and registers a receiver for "DownloadProgress"
 * broadcasts. Each broadcast's "result_CODE" extra selects one action: refresh the list and empty
 * view, show a metadata placeholder, update one progress row with byte counts, or hide or finish
 * that row. The receiver is registered on the activity captured in onCreateView and removed in
 * onDestroyView, so each created view has its own registration.
 */
package com.belrarel.downloader.vvdownloader.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrarel.downloader.vvdownloader.Adapters.DownloadRecyclerViewAdapter;
import com.belrarel.downloader.vvdownloader.R;
import com.belrarel.downloader.vvdownloader.Services.DownloadIntentService;

import java.text.DecimalFormat;

public class DownloadProgressFragment extends Fragment {

    private RecyclerView recyclerView;
    private ProgressBar sampleProgressBr;
    private TextView downloadPrecentageTextView, downloadFileNameTextView, downloadFileCompletionRemainingTimeTextView;
    private LinearLayout downloadItemLineanLayout;
    private RelativeLayout emtyViewContainer;
    private MyProgressBroadcastReciver myProgressBroadcastReciver;
    private Intent downloadServiceIntent;
    private boolean isDownlaoding;
    private final String DOWNLOAD_URL = "download url";
    /**
     * Public and static, so it is reachable without this fragment instance; each onCreateView
     * overwrites it with a new adapter over the service's current list.
     */
    public static DownloadRecyclerViewAdapter downloadRecyclerViewAdapter;
    private Context context;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download_progress, container,false);
        setActionBar();
        // The activity is captured after setActionBar; it serves as the context for the layout
        // manager, for the receiver registration and later for unregistering.
        context = getActivity();
        recyclerView = view.findViewById(R.id.rv_downloads);
        sampleProgressBr = view.findViewById(R.id.sample_progress_bar);
        downloadPrecentageTextView = view.findViewById(R.id.tv_download_file_percentage);
        downloadFileNameTextView = view.findViewById(R.id.tv_download_file_name);
        downloadFileCompletionRemainingTimeTextView = view.findViewById(R.id.tv_download_file_reamining_time);
        downloadItemLineanLayout = view.findViewById(R.id.ll_download_item);
        emtyViewContainer = view.findViewById(R.id.empty_view_container);

        myProgressBroadcastReciver = new MyProgressBroadcastReciver();

        // Because the receiver is not exported, only broadcasts sent from within this app with
        // action "DownloadProgress" reach it.
        ContextCompat.registerReceiver(context, myProgressBroadcastReciver, new IntentFilter("DownloadProgress"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // The null check is needed because the service's static list can be null here; the flag is
        // true only when the list holds at least one entry.
        if (DownloadIntentService.downloadFileDataArrayList != null && DownloadIntentService.downloadFileDataArrayList.size() >= 1) {
            isDownlaoding = true;
        } else {
            isDownlaoding = false;
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter gets the service's static list, which may be null, so the empty-view check
        // below asks the adapter for its count rather than reading the list.
        downloadRecyclerViewAdapter = new DownloadRecyclerViewAdapter(DownloadIntentService.downloadFileDataArrayList);



        recyclerView.setAdapter(downloadRecyclerViewAdapter);

        if (recyclerView.getAdapter().getItemCount()==0){
            emtyViewContainer.setVisibility(View.VISIBLE);
        }else{
            emtyViewContainer.setVisibility(View.GONE);
        }

        return view;
    }
    /**
     * Requires the host to be an AppCompatActivity with a support action bar: the cast throws
     * ClassCastException otherwise, and a null bar fails at isShowing. setHasOptionsMenu(true) is
     * what makes onCreateOptionsMenu run.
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


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.progress_fragment_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Dispatches on the result code: 3 refreshes the list, 1 shows a metadata placeholder, 0
     * reports byte progress, 2 ends the current row, and -1 shows a toast.
     */
    private class MyProgressBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the extra is absent the default -1 applies, which leads to the toast branch.
            int RESULT_CODE = intent.getIntExtra("result_CODE",-1);

            if (RESULT_CODE == 3) {

                downloadRecyclerViewAdapter.notifyDataSetChanged();
                // isShown also returns false when an ancestor is hidden, so these guards only skip
                // visibility calls that would change nothing.
                if (recyclerView.getAdapter().getItemCount()==0){
                    if (!emtyViewContainer.isShown()) {
                        emtyViewContainer.setVisibility(View.VISIBLE);
                    }
                }else {
                    if (emtyViewContainer.isShown()) {
                        emtyViewContainer.setVisibility(View.GONE);
                    }
                }

            } else if (RESULT_CODE == 1) {

                downloadItemLineanLayout.setVisibility(View.VISIBLE);
                sampleProgressBr.setIndeterminate(true);
                // The progress bar becomes indeterminate while the size is unknown; the code 0
                // branch turns this off once a real size arrives.
                downloadFileCompletionRemainingTimeTextView.setText("Fetching Metadata....");
                downloadPrecentageTextView.setText("0%");
                downloadFileNameTextView.setText("Please Wait...");

            } else if (RESULT_CODE == 0) {

                downloadItemLineanLayout.setVisibility(View.VISIBLE);
                int fileSize = intent.getIntExtra("sizeOfFile", 0);
                int readBytesSoFar = intent.getIntExtra("totalReadBytes", 0);
                // The 100L promotes the product to long, so byte counts above about 21 MB do not
                // overflow int before dividing. For example, 2,500,000 read of 10,000,000 gives
                // 250,000,000 / 10,000,000 = 25. A size of 0 yields 0 rather than dividing by
                // zero.
                int progress = fileSize != 0 ? (int) ((readBytesSoFar * 100L) / fileSize) : 0;
                DecimalFormat df = new DecimalFormat("0.00");


                // A size of -1 means the total is unknown; the percentage is then skipped and only
                // the bytes read so far are shown.
                if (fileSize != -1) {
                    sampleProgressBr.setProgress(progress);
                    sampleProgressBr.setIndeterminate(false);

                    downloadPrecentageTextView.setText(progress + "%");

                    downloadFileNameTextView.setText(intent.getStringExtra("fileName"));
                    // Sizes are shown in decimal megabytes with two places, so 2,500,000 of
                    // 10,000,000 bytes reads "2.50/10.00 MB".
                    downloadFileCompletionRemainingTimeTextView.setText(df.format(readBytesSoFar / 1000000D)
                            + "/" +df.format(fileSize / 1000000D)+ " MB");

                    Log.e("Progress",String.valueOf(progress));


                }else{
                    // Without a total, only the megabytes read are shown, such as "1.23" for
                    // 1,234,567 bytes, with no unit or percentage.
                    downloadFileCompletionRemainingTimeTextView.setText(df.format(readBytesSoFar / 1000000D));
                }

            } else if (RESULT_CODE == 2) {

                // A missing "DownloadComplete" extra counts as false, which hides the row and
                // clears its texts; true keeps the row visible and changes only its status line.
                boolean isTaskComplete =  intent.getBooleanExtra("DownloadComplete",false);
                if(!isTaskComplete) {
                    downloadItemLineanLayout.setVisibility(View.GONE);
                    downloadFileNameTextView.setText("");
                    downloadPrecentageTextView.setText("");
                }else{
                    downloadFileCompletionRemainingTimeTextView.setText("Downlaod Complte");
                }


            } else if (RESULT_CODE == -1) {

                Toast.makeText(context, "Result code was '-1'", Toast.LENGTH_SHORT).show();

            }



        }
    }

    @Override
    public void onDestroyView() {
        // Must use the same context object the receiver was registered on. The receiver goes with
        // the view, as onCreateView registers a new one with each new view.
        context.unregisterReceiver(myProgressBroadcastReciver);
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()){
            case R.id.nav_progress_resume_all:
                Toast.makeText(context, "will implement later", Toast.LENGTH_SHORT).show();
                break;
            case R.id.nav_progress_pause_all:
                Toast.makeText(context, "will implement later", Toast.LENGTH_SHORT).show();
                break;
            case R.id.nav_progress_cancel_all:
                Toast.makeText(context, "will implement later", Toast.LENGTH_SHORT).show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
