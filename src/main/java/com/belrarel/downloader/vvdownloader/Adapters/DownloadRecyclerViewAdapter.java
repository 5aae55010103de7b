/*
 * Shows a list of DownloadFileData entries in a RecyclerView, one row per entry, each inflated
 * from the download list-item layout. The adapter keeps the caller's list object, so rows follow
 * whatever that list holds when RecyclerView next asks for the count or a binding. Binding fills
 * only the file name and size text. The holder also looks up a cancel button and a container
 * layout, which this adapter gives no behaviour.
 */
package com.belrarel.downloader.vvdownloader.Adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrarel.downloader.vvdownloader.Models.DownloadFileData;
import com.belrarel.downloader.vvdownloader.R;

import java.util.ArrayList;

public class DownloadRecyclerViewAdapter extends
        RecyclerView.Adapter<DownloadRecyclerViewAdapter.MyRecyclerViewHolder>{

    /**
     * This is the same list object the caller passed in, so the caller must notify the adapter
     * after changing it.
     */
    private ArrayList<DownloadFileData> downloadFileDataArrayList;

    public DownloadRecyclerViewAdapter(ArrayList<DownloadFileData> downloadFileDataArrayList){
        this.downloadFileDataArrayList = downloadFileDataArrayList;
    }

    @NonNull
    @Override
    public MyRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.download_recyclerview_list_item,parent,false);
        return new MyRecyclerViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MyRecyclerViewHolder holder, int position) {

        DownloadFileData downloadFileData = downloadFileDataArrayList.get(position);
        holder.fileNameTextView.setText(downloadFileData.getFilename());
        // The size line shows whatever getFileSize returns; nothing here formats it as a
        // percentage.
        holder.fileSizePercentageTextView.setText(downloadFileData.getFileSize());
    }

    @Override
    public int getItemCount() {
        return downloadFileDataArrayList.size();
    }

    public class MyRecyclerViewHolder extends RecyclerView.ViewHolder{

        public TextView fileNameTextView,fileSizePercentageTextView;
        public LinearLayout containerLayout;
        /**
         * This button is looked up in the holder, but this adapter gives it no listener.
         */
        public ImageButton downloadCancelImageButton;

        public MyRecyclerViewHolder(View item){

            super(item);
            this.fileNameTextView = item.findViewById(R.id.list_item_tv_download_file_name);
            this.fileSizePercentageTextView = item.findViewById(R.id.list_item_tv_download_file_percentage);
            this.downloadCancelImageButton = item.findViewById(R.id.list_item_image_button_cross);
            this.containerLayout = item.findViewById(R.id.ll_download_item);
        }
    }





}
