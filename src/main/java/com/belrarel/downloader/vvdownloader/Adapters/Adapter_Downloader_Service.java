package com.belrarel.downloader.vvdownloader.Adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belrarel.downloader.vvdownloader.Fragments.BrowseFragment;
import com.belrarel.downloader.vvdownloader.Fragments.ProgressFragment;
import com.belrarel.downloader.vvdownloader.R;
import com.belrarel.downloader.vvdownloader.Services.Downloader_service;
import com.downloader.PRDownloader;

import java.io.File;

/**
 * Rows mirror the parallel static lists in Downloader_service. All of them must stay the same
 * length and share indexes, because each row reads one entry from every list at its position.
 */
public class Adapter_Downloader_Service extends BaseAdapter {


    private Context ctx;

    // Constructor which gives context to the adapter
    public Adapter_Downloader_Service(Context ctx)
    {
        this.ctx = ctx;
    }

    // this method should return the int value representing
    // number of items we want in our custom listview or grid view
    @Override
    public int getCount()
    {
        // In our case, since this is downloader app, we want the listview to have as much items are the no of downloads at that time
        return Downloader_service.downloading_file_id.size();
    }

    // returns the id of the download at a specific position
    private Object getItemid(int position)
    {
        // The count comes from this list, so every other list must have an entry at each index of
        // it.
        return Downloader_service.downloading_file_id.get(position);
    }

    // returns the particular item(of a specific position in arraylist) of the arraylist containing urls of type string of the files being downloaded currently
    private Object getItemUrl(int position)
    {
        return Downloader_service.downloading_file_url.get(position);
    }

    // returns the particular item(of a specific position) of the arraylist containing names of type string of the files being downloaded currently
    @Override
    public Object getItem(int position)
    {
        return Downloader_service.downloading_file_name.get(position);
    }

    // returns the particular item(of a specific position) of the arraylist containing total size(formatted) of the files being downloaded currently
    private Object getItemDownloadedSize(int position)
    {
        return Downloader_service.downloading_file_total_size.get(position);
    }

    // returns the particular item(of a specific position) of the arraylist containing status of the files being downloaded currently
    private Object getItemDownloadStatus(int position)
    {
        return Downloader_service.downloading_file_status.get(position);
    }

    // returns the particular item(of a specific position) of the arraylist containing progress of the files being downloaded currently
    private Object getItemTotalProgress(int position)
    {
        return Downloader_service.downloading_file_progress.get(position);
    }

    @Override
    // this method returns actual view that will be displayed as a single list or grid item
    // (i.e a single row)
    public View getView(final int position, View view, ViewGroup parent)
    {
        // View view --> this is the view of type inflated list item which is to be returned
        // ViewGroup parent --> gives parent of the item(in this case it refers to listview or grid view we are going to return the list item to) in which this view will be added
        // here position represents the position of the item within the adapter's data set

        final Integer file_id = (Integer) getItemid(position);
        // These casts assume the name, url and size lists hold Strings and the id and progress
        // lists hold Integers.
        final String file_name = (String) getItem(position);
        final String file_url = (String) getItemUrl(position);
        final String totaldownloaded = (String) getItemDownloadedSize(position);
        final Integer total_Progress = (Integer) getItemTotalProgress(position);
        // This is the status stored before the refresh below. The pause and resume checks in
        // getView and the click listeners use this older value; the buttons follow the new one.
        final String downloading_file_status = (String) getItemDownloadStatus(position);

        // If the view is not null it can be reused straight away,
        // otherwise it needs to be inflated first

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.progress_blueprint, null);
        }

        // custom views
        final TextView file_name_progress = view.findViewById(R.id.progresss_filename);
        final TextView totalDownloaded = view.findViewById(R.id.progresss_total_downloaded);
        final TextView totalPercentDownloaded = view.findViewById(R.id.progresss_total_percent_downloaded);
        final ProgressBar progressBar = view.findViewById(R.id.progresss_progressBar);
        final ImageButton play_btn = view.findViewById(R.id.play_btn_progress);
        final ImageButton pause_btn = view.findViewById(R.id.pause_btn_progress);
        final ImageButton close_btn = view.findViewById(R.id.close_download_btn);


        // refresh the stored status of this download from the downloader
        Downloader_service.downloading_file_status.set(position, PRDownloader.getStatus(file_id).toString());

        // to count total no of running downloads
        Downloader_service.no_of_running_downloads = 0;

        // Recounted on every row bind from the stored statuses. Only this row's status was
        // refreshed, so the others may be one bind out of date.
        for (int i = 0; i < Downloader_service.downloading_file_id.size() ; i++){
            if (Downloader_service.downloading_file_status.get(i).equals("RUNNING"))
                Downloader_service.no_of_running_downloads++;
        }

        // CONDITION TO CHECK IF IT HAS EXCEEDED THEN "PAUSE CURRENT ITEM"
        if (Downloader_service.no_of_running_downloads > BrowseFragment.DOWNLOAD_LIMIT && downloading_file_status.equals("RUNNING") && position + 1 > BrowseFragment.DOWNLOAD_LIMIT){
            // did_user_paused is not set here, so the resume branch below may restart this row
            // later.
            PRDownloader.pause(file_id);
            Toast.makeText(ctx, " download paused", Toast.LENGTH_SHORT).show();
            // to update the downloading_file_status
            Downloader_service.downloading_file_status.set(position, PRDownloader.getStatus(file_id).toString());

            play_btn.setVisibility(View.VISIBLE);
            pause_btn.setVisibility(View.GONE);
        }


        // resume an automatically paused download when there is room below the limit
        if (Downloader_service.no_of_running_downloads < BrowseFragment.DOWNLOAD_LIMIT && downloading_file_status.equals("PAUSED") && Downloader_service.did_user_paused.get(position) == false) {
            // Rows the user paused stay paused, because did_user_paused must be false.
            // no_of_running_downloads is not updated after this resume or the pause above.
            PRDownloader.resume(file_id);
            Toast.makeText(ctx, "download resumed", Toast.LENGTH_SHORT).show();

            // to update the downloading_file_status
            Downloader_service.downloading_file_status.set(position, PRDownloader.getStatus(file_id).toString());

            play_btn.setVisibility(View.GONE);
            pause_btn.setVisibility(View.VISIBLE);
        }

        // show the buttons matching the status as it stands after the pause or resume above
        String current_status = Downloader_service.downloading_file_status.get(position);
        if (current_status.equals("RUNNING")){
            pause_btn.setVisibility(View.VISIBLE);
            play_btn.setVisibility(View.GONE);
        }

        else if (current_status.equals("PAUSED") || current_status.equals("UNKNOWN")){
            play_btn.setVisibility(View.VISIBLE);
            pause_btn.setVisibility(View.GONE);
        }



        // setting values to custom views

        file_name_progress.setText(file_name);
        totalDownloaded.setText(totaldownloaded);
        // For example, 45 shows as "45%".
        totalPercentDownloaded.setText(total_Progress + "%");
        progressBar.setProgress(total_Progress);

        // The listeners capture position from this bind. After a row above is removed, a stale row
        // will act on whatever entry now sits at that index until it is rebound.
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(parent.getContext(), android.R.style.Theme_Material_Dialog_Alert)
                        .setTitle("Stop Downloading")
                        .setMessage("Are you sure ?")

                        // Specifying a listener allows you to take an action before dismissing the dialog.
                        // The dialog is automatically dismissed when a dialog button is clicked.
                        .setPositiveButton("STOP", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // cancel downloading
                                PRDownloader.cancel(file_id);

                                // update all the arraylist in downloader service
                                Downloader_service.downloading_file_url.remove(position);
                                // Every list is cut at the same index so the rest stay aligned.
                                // Skipping one list would shift all later rows onto the wrong
                                // data.
                                Downloader_service.downloading_file_id.remove(position);
                                Downloader_service.downloading_file_name.remove(position);
                                Downloader_service.downloading_file_total_size.remove(position);
                                Downloader_service.downloading_file_status.remove(position);
                                Downloader_service.downloading_file_progress.remove(position);
                                Downloader_service.did_user_paused.remove(position);

                                // notify adapter
                                ProgressFragment.adapter_downloader_service.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .create()
                        .show();
            }
        });


        play_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // INTERNET CONNECTIVITY AVAILABLE OR NOT
                ConnectivityManager cm = (ConnectivityManager) parent.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                // No resume or restart is tried without an active connection.
                if (activeNetwork != null && activeNetwork.isConnected()){

                    // condition to check if "run down limit exceed is there or not"
                    if (Downloader_service.no_of_running_downloads >= BrowseFragment.DOWNLOAD_LIMIT && downloading_file_status.equals("PAUSED")) {
                        Toast.makeText(parent.getContext(), "No. of Downloads Limit Reached !!!", Toast.LENGTH_LONG).show();
                    }

                    // if the state is unknown
                    else if (downloading_file_status.equals("UNKNOWN")){
                        // An UNKNOWN download is restarted from scratch. Its partial file in
                        // Downloads/DOWNLOADER/<name>.temp is deleted, the entry is dropped from
                        // every list, and the service is started again with the url.
                        File unknown_temp_broken_file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/DOWNLOADER/" + file_name + ".temp");
                        unknown_temp_broken_file.delete();
                        // update arraylist and their position in the arraylist
                        Downloader_service.downloading_file_url.remove(position);
                        Downloader_service.downloading_file_id.remove(position);
                        Downloader_service.downloading_file_name.remove(position);
                        Downloader_service.downloading_file_total_size.remove(position);
                        Downloader_service.downloading_file_status.remove(position);
                        Downloader_service.downloading_file_progress.remove(position);
                        Downloader_service.did_user_paused.remove(position);

                        ProgressFragment.adapter_downloader_service.notifyDataSetChanged();

                        // Restarting the downloading Service with the particular url
                        parent.getContext().startService(new Intent(parent.getContext(), Downloader_service.class).putExtra("key", file_url));

                    }

                    else {
                        PRDownloader.resume(file_id);

                        // to update the downloading_file_status
                        Downloader_service.downloading_file_status.set(position, PRDownloader.getStatus(file_id).toString());
                        // Clearing the flag lets the automatic pause and resume in getView manage
                        // this row again.
                        Downloader_service.did_user_paused.set(position, false);

                        pause_btn.setVisibility(View.VISIBLE);
                        play_btn.setVisibility(View.GONE);
                    }

                }
                else {
                    Toast.makeText(parent.getContext(), "Check Connection !!!", Toast.LENGTH_LONG).show();
                }
            }
        });

        pause_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PRDownloader.pause(file_id);

                // to update the downloading_file_status
                Downloader_service.downloading_file_status.set(position, PRDownloader.getStatus(file_id).toString());
                // Marks this as a user pause so the automatic resume in getView skips it.
                Downloader_service.did_user_paused.set(position, true);

                play_btn.setVisibility(View.VISIBLE);
                pause_btn.setVisibility(View.GONE);
            }
        });

        return view;
    }

    @Override
    public long getItemId(int i) {
        // The row id is simply its position.
        return i;
    }

}
