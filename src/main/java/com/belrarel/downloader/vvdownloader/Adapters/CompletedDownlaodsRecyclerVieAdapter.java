package com.belrarel.downloader.vvdownloader.Adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belrarel.downloader.vvdownloader.Fragments.CompletedFragment;
import com.belrarel.downloader.vvdownloader.Models.CompletedDownlaodsData;
import com.belrarel.downloader.vvdownloader.R;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * RecyclerView adapter for completed downloads. Selection state lives in CompletedFragment's
 * static isInActionMode, selectedItemArrayList and totalSelectedCount, which are shared with the
 * fragment.
 */
public class CompletedDownlaodsRecyclerVieAdapter extends RecyclerView.Adapter<CompletedDownlaodsRecyclerVieAdapter.MyViewHolder> {

    private ArrayList<CompletedDownlaodsData> completedDownlaodsDataArrayList;
    private CompletedFragment completedFragment;
    private Context context;
    private String searchText = "";

    // initializing the constructor
    public CompletedDownlaodsRecyclerVieAdapter(ArrayList<CompletedDownlaodsData> completedDownlaodsDataArrayList, CompletedFragment completedFragment) {
        this.completedDownlaodsDataArrayList = completedDownlaodsDataArrayList;
        this.completedFragment = completedFragment;
    }


    // inflating our view (complete_downloads_list_item)
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflating our xml layout file (complete_downloads_list_item)  // we need to create a view hoder from layout file
        // point context to the method
        context = parent.getContext();

        // The context taken from the parent is also used by showPopup, deleteFile and renameFile,
        // so those need a holder to have been created first. attachToRoot is false because
        // RecyclerView attaches the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.complete_downloads_list_item,parent,false);

        // every view has its own view holder
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        // Get Current Item
        final CompletedDownlaodsData curruntDownlaodedFileData =  completedDownlaodsDataArrayList.get(position);


        // ACTION MODE ( when long clicked on an item )
        if (CompletedFragment.isInActionMode){
            // : show checkbox
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.overFlowImageButton.setVisibility(View.GONE);


            //just checking if selectedItemsList contains the current item...if it does we we will mark it checked
            if (CompletedFragment.selectedItemArrayList.contains(curruntDownlaodedFileData)){
                holder.checkBox.setChecked(true);
            }else {
                // a recycled view might still be checked,
                // thus forced to apply the false, if the item is not in array list
               holder.checkBox.setChecked(false);
            }

        }else {
            holder.checkBox.setVisibility(View.GONE);
            // Outside action mode the check mark is cleared so a reused holder shows no stale
            // selection.
            holder.checkBox.setChecked(false);
            holder.overFlowImageButton.setVisibility(View.VISIBLE);
        }

        // setting name
        if (searchText.length() > 0) {
            holder.nameTextView.setText(highlightText(searchText,curruntDownlaodedFileData.getFileName()));
        } else {
            holder.nameTextView.setText(curruntDownlaodedFileData.getFileName());
        }

        // setting duration

        long fileDuration = curruntDownlaodedFileData.getFileDuration();

        // Minutes are not wrapped into hours. 125000 ms gives "02:05" and 3725000 ms gives
        // "62:05".
        String durtiontTextFormatted =  String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(fileDuration),
                                        TimeUnit.MILLISECONDS.toSeconds(fileDuration) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(fileDuration)));

        holder.timeDurationTextView.setText(durtiontTextFormatted);

        // setting dateModified

        long modificationtime = curruntDownlaodedFileData.getModificationtime();
        // The long is formatted as epoch milliseconds in the device's default locale and time
        // zone, for example "05, Mar 2021".
        String dateTimeFormatted = new SimpleDateFormat("dd, MMM yyyy").format(modificationtime);
        holder.dateModifiedTextView.setText(dateTimeFormatted);

        // setting thumbanil
        setThumbnail(context,curruntDownlaodedFileData.getFile().getPath(),holder.thumbnailImageView);

        // setting file size
        long fileSize = curruntDownlaodedFileData.getFileSize();
        DecimalFormat formatter = new DecimalFormat("0.00");
        // Bytes are divided by 1024*1024 and shown with two decimals. 5242880 gives "5.00MB" and
        // 1572864 gives "1.50MB".
        String fileSizeFormatted = formatter.format((double) fileSize/(1024*1024));
        holder.fileSizeTextView.setText(fileSizeFormatted+"MB");

        // onClick Listeners
        holder.overFlowImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup(view,curruntDownlaodedFileData);
            }
        });

        holder.lisItemContainerLineaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // in action mode a click marks or unmarks the item and updates the selected count

                if (CompletedFragment.isInActionMode){

                    // The checkbox, the selected count and the selection list are updated together
                    // so they never disagree.
                    if (holder.checkBox.isChecked()){
                        holder.checkBox.setChecked(false);
                        CompletedFragment.totalSelectedCount = CompletedFragment.totalSelectedCount - 1;
                        CompletedFragment.selectedItemArrayList.remove(curruntDownlaodedFileData);
                    }

                    else {
                        holder.checkBox.setChecked(true);
                        CompletedFragment.totalSelectedCount = CompletedFragment.totalSelectedCount + 1;
                        CompletedFragment.selectedItemArrayList.add(curruntDownlaodedFileData);

                    }

                    // this method will update the UI on updateCounterUI()
                    completedFragment.updateCounterUI();
                }

                // otherwise open the file with a chosen app
                else {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    File file = curruntDownlaodedFileData.getFile();
                    // guessContentTypeFromName returns null for an unknown extension, which leaves
                    // the intent without a type.
                    String mimetype = URLConnection.guessContentTypeFromName(file.getName());
                    intent.setDataAndType(Uri.fromFile(file), mimetype);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // file:// uris crash on N and above unless the StrictMode check is turned off
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        try {
                            // Invoked by reflection. If any of the caught exceptions is thrown,
                            // it is printed and the chooser is still started.
                            StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);

                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                        context.startActivity(Intent.createChooser(intent, "Choose from the list to continue.."));
                    } else {
                        context.startActivity(Intent.createChooser(intent, "Choose from the list to continue.."));
                    }
                }
            }
        });

        // The fragment itself handles long clicks.
        holder.lisItemContainerLineaLayout.setOnLongClickListener(completedFragment);

    }

    public void showPopup(View view,CompletedDownlaodsData currentDownloadFileData) {
        // inflate menu
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.completed_list_item_menu, popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()){

                    case R.id.delete_file:
                        deleteFile(currentDownloadFileData);
                        break;

                    case R.id.rename_file:
                        renameFile(currentDownloadFileData);
                        break;

                    case R.id.share_file:
                        shareFile(currentDownloadFileData);
                        Toast.makeText(context,"Share File",Toast.LENGTH_SHORT).show();
                        break;
                }

                return false;
            }
        });
    }

    private void shareFile(CompletedDownlaodsData completedDownlaodsData) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // A FileProvider content uri plus the read grant lets the receiving app open the file.
        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temporary permission for receiving app to read this file
        try {
            File file = completedDownlaodsData.getFile();
            Uri photoURI = FileProvider.getUriForFile(completedFragment.getActivity(), completedFragment.getActivity().getString(R.string.file_provider_authority),
            file);

            sendIntent.setDataAndType(photoURI,"video/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, photoURI);

            // If no app can handle the share, nothing happens. Any exception, such as
            // getUriForFile rejecting a path outside the provider's configured roots, is only
            // printed.
            if (sendIntent.resolveActivity(completedFragment.getActivity().getPackageManager()) != null) {
                completedFragment.getActivity().startActivity(Intent.createChooser(sendIntent, "Choose from the list to continue.."));
            }
        }

        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void deleteFile(final CompletedDownlaodsData currentCompleteDownloadFileData) {

        new AlertDialog.Builder(context)
                .setTitle("Delete")
                .setMessage("Delete the file Permanantly??")

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        boolean deleted = currentCompleteDownloadFileData.getFile().delete();
                        // Reloads the fragment's full list, and the filtered copy under the typed query.
                        completedFragment.loadDownloadsFromStorage();

                        // The empty placeholder is shown once the last entry has been removed.
                        if (completedDownlaodsDataArrayList.isEmpty()){
                           completedFragment.showEmptyBox();
                        }

                        Toast.makeText(context,deleted ? "Deleted Permanantly" : "The file could not be deleted",Toast.LENGTH_SHORT).show();

                    }
                })

                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                })
                .show();
    }

    private void renameFile(final CompletedDownlaodsData currentDownloadFileData) {

        final EditText editText = new EditText(context);
        // The edit box is prefilled with everything before the last dot, so "clip.final.mp4" shows
        // "clip.final"; a name without a dot is shown whole.
        String fileName = currentDownloadFileData.getFileName();
        // MaxLines เป็น 1 บรรทัดเริ่มแรก
        editText.setMaxLines(1);
        // แสดงแค่บรรทัดเดียว
        editText.setSingleLine();
        // ป้องกันบั๊คการแสดงผล เพราะเมื่อFous ไฟล์นาม มันจะดึง Cursor SelectAll ลงมาทั้ง Line ซึ่งอาจจะเกิน Line ช่องอินพุตเท็กไป
        editText.setHorizontallyScrolling(true);
        // แสดงชื่อไฟล์ที่จะเปลี่ยนชื่อ ในช่องข้อความ
        editText.setText(fileName.lastIndexOf(".") < 0 ? fileName : fileName.subSequence(0,fileName.lastIndexOf(".")));


        // EditText Callbacks
        //EditText selectAll
        editText.post(new Runnable() {
            // Posted so focus, selection and the keyboard are applied once the edit box is on
            // screen.
            @Override
            public void run() {
                editText.requestFocusFromTouch();
                editText.selectAll();
                //เปิดคีย์บอร์ด จะได้ติดต่อได้ทันที
                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(editText, 0);
            }
        });

        new AlertDialog.Builder(context)
                .setTitle("Rename")
                .setMessage("Write Down the new Name.")
                .setView(editText)

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton("Apply", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = editText.getText().toString().trim();

                        if (newName != null && !TextUtils.isEmpty(newName)) {

                            // Dots become dashes so the user cannot change the extension.
                            // "my.clip" for "a.mp4" becomes "my-clip.mp4".
                            String newBaseName = newName.replace(".", "-");  // in case something stupid is possible

                            File fromFile = currentDownloadFileData.getFile();
                            // The leading "/" still resolves the child inside the same parent
                            // directory. A name without a dot has no extension to keep.
                            File toFile = new File(fromFile.getParent(), "/" + newBaseName + (fromFile.getName().lastIndexOf(".") < 0 ? "" : fromFile.getName().substring(fromFile.getName().lastIndexOf("."))));
                            // Another file's name is not taken over.
                            boolean renamed = (toFile.equals(fromFile) || !toFile.exists()) && fromFile.renameTo(toFile);

                            // The list is reloaded from storage instead of editing the entry in
                            // place.
                            completedFragment.loadDownloadsFromStorage();
                            Toast.makeText(context, renamed ? "renaming successful" : "renaming failed", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "Empty name cannot be Applied", Toast.LENGTH_SHORT).show();
                        }

                    }
                })

                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                })
                .show();
    }

    // this method returns the number of items
    @Override
    public int getItemCount()
    {

        return completedDownlaodsDataArrayList.size();
    }

    // this method loads a thumbnail of the file at path into the passed imageview
    public void setThumbnail(Context context, String path, ImageView rvMediaThumbnail){
        Glide.with(context).load(path).centerCrop().into(rvMediaThumbnail);
    }


    /**
     * This only swaps the backing list and the search text. The caller must notify the adapter
     * afterwards.
     */
    public void setFilter(ArrayList<CompletedDownlaodsData> completedDownlaodsDataArrayList,String searchText){
        this.completedDownlaodsDataArrayList = completedDownlaodsDataArrayList;
        this.searchText = searchText;
    }

    /**
     * Matching runs on the original text with accents stripped and lower-cased, but search is used
     * as given, so it only matches if it is already lower-case and unaccented.
     */
    public static CharSequence highlightText(String search, String originalText) {
        // Ignore highlight when no typed text is available.
        if (search == null || search.equalsIgnoreCase("")){
            return originalText;
        }

        // strip diacritics
        String strippedOriginalText = Normalizer.normalize(originalText, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        // compare against the lower-cased text
        String strippedLowerCaseOriginalText = strippedOriginalText.toLowerCase();

        // Ignore highlight when no match is found.
        int index = strippedLowerCaseOriginalText.indexOf(search);
        if (index < 0) {
            return originalText;
        }

        final Spannable highlighted = new SpannableString(originalText);
        while (index >= 0) {
            // Indexes come from the stripped text, which can be shorter than the original when it
            // already holds combining marks, so both ends are clamped to the original length.
            int spanStart = Math.min(index, originalText.length());
            int spanEnd = Math.min(index + search.length(), originalText.length());
            highlighted.setSpan(new ForegroundColorSpan(Color.GREEN), spanStart, spanEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Searching from the end of the last match keeps matches from overlapping. Searching
            // "aa" in "aaa" highlights only the first two characters.
            index = strippedLowerCaseOriginalText.indexOf(search, spanEnd);
        }

        return highlighted;
    }

    // this is our viewholder of our adapter class
    // this is actually an implementation of RecyclerView.ViewHolder
    class MyViewHolder extends RecyclerView.ViewHolder
    {
        ImageView thumbnailImageView;

        TextView nameTextView;
        TextView fileSizeTextView;
        TextView timeDurationTextView;
        TextView dateModifiedTextView;
        ImageButton overFlowImageButton;
        LinearLayout lisItemContainerLineaLayout;
        CheckBox checkBox;


        /**
         * Views are looked up once per holder and reused on every bind.
         */
        MyViewHolder(View view)
        {
            super(view);
            // look up the item's views
            nameTextView = view.findViewById(R.id.list_item_completed_tv_download_file_name);
            fileSizeTextView = view.findViewById(R.id.list_item_completed_tv_total_size);
            thumbnailImageView = view.findViewById(R.id.list_item_completed_iv_thumbnail);
            timeDurationTextView = view.findViewById(R.id.list_item_completed_tv_video_length);
            overFlowImageButton = view.findViewById(R.id.list_item_completed_item_menu);
            lisItemContainerLineaLayout = view.findViewById(R.id.complete_downloads_list_item_ll_comtainer);
            checkBox = view.findViewById(R.id.list_item_completed_check_box);
            dateModifiedTextView = view.findViewById(R.id.list_item_completed_tv_date_modified);

        }

    }

}
