/*
 * Lists the video files in an app folder under the public Downloads directory, lets the user
 * search them by name, and deletes selected files through a contextual action mode, with a banner
 * ad. onCreateView builds the list and adapter and either loads the files at once or asks for
 * storage permissions, after which onRequestPermissionsResult loads them. Typing a query runs
 * filter, which also stores its result in filteredArrayList; once that field is set, reloading and
 * select-all work on the search result instead of the full list. The selection and the action-mode
 * flag are public static fields, set while the mode runs and reset in onDestroyActionMode.
 */
package com.belrarel.downloader.vvdownloader.Fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrarel.downloader.vvdownloader.Adapters.CompletedDownlaodsRecyclerVieAdapter;
import com.belrarel.downloader.vvdownloader.Models.CompletedDownlaodsData;
import com.belrarel.downloader.vvdownloader.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;

/**
 * As ActionMode.Callback the fragment itself drives the delete mode, and as OnLongClickListener a
 * long press enters that mode.
 */
public class CompletedFragment extends Fragment implements ActionMode.Callback, View.OnLongClickListener {


    public static final int READ_EXTERNAL_STORAGE_PERMITTION_CODE = 1;
    /**
     * WRITE_FILE_CODE tags the one request for both storage permissions and is the only code
     * onRequestPermissionsResult acts on.
     */
    private final int
            WRITE_FILE_CODE = 1001,
            READ_FILE_CODE = 1002;


    //Completed video downlaods
    ArrayList<CompletedDownlaodsData> mCompletedDownlaodsDataArrayList;
    /**
     * Shows the full list until setFilter hands it a search result.
     */
    private CompletedDownlaodsRecyclerVieAdapter completedDownlaodsRecyclerVieAdapter;

    private AdView mAdView;
    /**
     * True from prepareActionMode until onDestroyActionMode; being static, it is shared by every
     * instance of the fragment.
     */
    public static boolean isInActionMode;
    private ActionMode mActionMode;
    /**
     * Items checked in action mode; static like the flag, and emptied every time the mode ends.
     */
    public static ArrayList<CompletedDownlaodsData> selectedItemArrayList = new ArrayList<>();
    /**
     * Kept equal to the selection's size by the select-all branches, and shown in the mode's title
     * by updateCounterUI.
     */
    public static int totalSelectedCount = 0;

    /**
     * Null until the first search runs filter; after that it holds the latest result and decides
     * which rows reloading and select-all treat as shown.
     */
    ArrayList<CompletedDownlaodsData> filteredArrayList;

    /**
     * Assigned in onCreateOptionsMenu; loadDownloadsFromStorage reads it only once
     * filteredArrayList is set, which needs the search listener and so the menu.
     */
    private SearchView searchView;
    private RelativeLayout mEmptyViewContainer;
    /**
     * Set before the files are loaded, because loading shows its toasts through it.
     */
    Context context;

    public CompletedFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setActionBar();
        View view = inflater.inflate(R.layout.fragment_completed, container, false);
        MobileAds.initialize(getActivity(), getResources().getString(R.string.app_id));
        mAdView = view.findViewById(R.id.adView);
        setupBannerAd();
        mCompletedDownlaodsDataArrayList = new ArrayList<>();
        // The list is created before the adapter and is the same list loadDownloadsFromStorage
        // clears and refills.
        completedDownlaodsRecyclerVieAdapter = new CompletedDownlaodsRecyclerVieAdapter(mCompletedDownlaodsDataArrayList, this);
        mEmptyViewContainer = view.findViewById(R.id.completed_download_empty_view_container);
        context = getActivity();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        RecyclerView recyclerView = view.findViewById(R.id.rv_downlaods_completed);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(completedDownlaodsRecyclerVieAdapter);
        // Both read and write must already be granted to load at once; if either is missing, both
        // are requested again.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            //if reading Permittion alredy given then load all the videos

            loadDownloadsFromStorage();
            if (mCompletedDownlaodsDataArrayList.isEmpty()) {
                mEmptyViewContainer.setVisibility(View.VISIBLE);
            }

        } else {
            //no reading permittion granted yet so request for it first
            requestStorageReadPermittion();
        }
        return view;
    }

    private void setupBannerAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
    }


    /**
     * Treats a network that is still connecting as available, and returns false when there is no
     * active network.
     */
    public boolean isInternetAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }//end of isInternetAvailable method


    /**
     * isShown is also false while an ancestor is hidden, and then the container is set visible as
     * well.
     */
    public void showEmptyBox() {
        if(!mEmptyViewContainer.isShown()){
            mEmptyViewContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires the host to be an AppCompatActivity with a support action bar, since the cast and
     * calls assume both.
     */
    private void setActionBar() {
        //to Indicate the fragemnt should have options menu
        setHasOptionsMenu(true);
        androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (!actionBar.isShowing()) {
            actionBar.show();
        }
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setTitle("Downloaded");
    }

    /**
     * Rebuilds the list from disk each time, so repeated calls never add the same file twice.
     */
    public void loadDownloadsFromStorage() {
        // Folder is the app's named directory, from the download_dir_name string, inside public
        // Downloads.
        File mediaFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getString(R.string.download_dir_name));
        mCompletedDownlaodsDataArrayList.clear();
        if (mediaFolder.exists()) {
            // listFiles gives null when the path is not a directory or cannot be read, which is
            // treated like an empty folder.
            File files[] = mediaFolder.listFiles();
            if (files != null && files.length != 0) {

                // Files that are not videos or whose metadata cannot be read come back null and
                // are skipped without a message.
                for (File file : files) {
                    CompletedDownlaodsData videoData = createNewCompletedDownloadDataFromFile(file, getActivity());
                    if (videoData != null) {
                        mCompletedDownlaodsDataArrayList.add(videoData);
                    }
                }//end of for

            } else {
                Toast.makeText(context, "No Downlaods To show", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "No directory exists", Toast.LENGTH_SHORT).show();
        }

        // Shows the empty view when nothing was added, whichever branch above ran.
        if (mCompletedDownlaodsDataArrayList == null || mCompletedDownlaodsDataArrayList.size() == 0) {
            mEmptyViewContainer.setVisibility(View.VISIBLE);
        }
        // Sorts in reverse of the items' natural order, which needs CompletedDownlaodsData to be
        // Comparable.
        Collections.sort(mCompletedDownlaodsDataArrayList, Collections.reverseOrder());
        // After a search the adapter shows the filtered copy, so the typed query is applied again.
        if (filteredArrayList != null) {
            String query = searchView.getQuery().toString();
            // filter builds a fresh result from the reloaded list, so files gone from disk leave
            // the search result too.
            completedDownlaodsRecyclerVieAdapter.setFilter(filter(mCompletedDownlaodsDataArrayList, query), query);
        }
        completedDownlaodsRecyclerVieAdapter.notifyDataSetChanged();
    }

    /**
     * Example: a name guessed as video/mp4 passes the type check and is read, while one guessed as
     * text/plain, or with no known type, yields null.
     */
    private static CompletedDownlaodsData createNewCompletedDownloadDataFromFile(File downloadedFile, Context context) {
        String mediaType = URLConnection.guessContentTypeFromName(downloadedFile.getName());
        // A substring test, so any guessed MIME type containing video is accepted.
        if (mediaType != null && mediaType.contains("video")) {

            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            try {
                metadataRetriever.setDataSource(context, Uri.fromFile(downloadedFile));
                String filePath = downloadedFile.getAbsolutePath();
                String fileName = downloadedFile.getName();

                long size = downloadedFile.length();
                // Duration comes back as a string of milliseconds; if the file has none, parseLong
                // gets null, throws, and the catch below turns the file into null.
                long duration = Long.parseLong(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                long lastModified = downloadedFile.lastModified();

                return new CompletedDownlaodsData(downloadedFile, fileName, size, filePath, duration, lastModified);
            } catch (Exception e) {
                return null;
            } finally {
                // Frees the retriever's native resources, whether the file could be read or not.
                try {
                    metadataRetriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


        } else return null;
    }

    /**
     * Runs once the options menu is built, after the view exists, and is where searchView is first
     * set.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.complete_downloads_fragment_menu, menu);
        final MenuItem searchMenuItem = menu.findItem(R.id.nav_completed_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only closes the search field, because onQueryTextChange has already
                // filtered the list on every keystroke.
                if (!searchView.isIconified()) {
                    searchView.setIconified(true);
                }
                searchMenuItem.collapseActionView();
                // An empty submitted query disables the delete item, and any other query enables
                // it again.
                if (query.isEmpty()) {
                    menu.findItem(R.id.nav_completed_delete).setEnabled(false);
                } else {
                    menu.findItem(R.id.nav_completed_delete).setEnabled(true);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Filters the full list each time, not the previous result, so deleting characters
                // widens the result again.
                ArrayList<CompletedDownlaodsData> arrayList = filter(mCompletedDownlaodsDataArrayList, newText);
                completedDownlaodsRecyclerVieAdapter.setFilter(arrayList, newText);
                completedDownlaodsRecyclerVieAdapter.notifyDataSetChanged();
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Case-insensitive substring match on file names, e.g. query Cat keeps my_cat.mp4 and drops
     * dog.mp4; an empty query keeps every item. The result is also stored in filteredArrayList,
     * which switches reloading and select-all to the search result.
     */
    private ArrayList<CompletedDownlaodsData> filter(ArrayList<CompletedDownlaodsData> allFilesArrayList, String newText) {
        newText = newText.toLowerCase();
        filteredArrayList = new ArrayList<>();
        for (CompletedDownlaodsData completedDownlaodsData : allFilesArrayList) {
            if (completedDownlaodsData.getFileName().toLowerCase().contains(newText)) {
                filteredArrayList.add(completedDownlaodsData);
            }
        }//end of for
        return filteredArrayList;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Checks the full list, not the search result, before entering delete mode.
        if (item.getItemId() == R.id.nav_completed_delete) {
            if (!mCompletedDownlaodsDataArrayList.isEmpty()) {
                prepareActionMode();
            } else Toast.makeText(context, "No files to delete", Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * shouldShowRequestPermissionRationale is true after an earlier denial, so a dialog explains
     * before asking again; on a first request it asks straight away. Both paths ask for read and
     * write under WRITE_FILE_CODE, so the answer reaches this fragment's
     * onRequestPermissionsResult.
     */
    private void requestStorageReadPermittion() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // explain why the permission is needed before requesting it again
            new AlertDialog.Builder(getActivity())
                    .setTitle("Read Permittion required")
                    .setMessage("To Load data from internal storge the read permittion should be allowed")
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    WRITE_FILE_CODE);
                        }
                    })
                    .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel makes no request, so the list stays empty.
                            dialog.dismiss();
                        }
                    }).create().show();
        } else {
            //permission req for the first time
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    WRITE_FILE_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestcode, String[] permissions, int[] grantresult) {
        super.onRequestPermissionsResult(requestcode, permissions, grantresult);
        if (requestcode == WRITE_FILE_CODE) {
            if (grantresult.length > 0 && grantresult[0] == PackageManager.PERMISSION_GRANTED) {

                loadDownloadsFromStorage();

            } else {
                Toast.makeText(context, "Permittion denied downlaods cannot be loaded", Toast.LENGTH_SHORT).show();
            }
        }//end if writing permittion
    }

    @Override
    public void onDestroy() {
        // Finishing the mode runs onDestroyActionMode, which clears the static selection before
        // the fragment goes away.
        if (isInActionMode) {
            mActionMode.finish();
        }
        super.onDestroy();
    }

//ActionMode.Callback interface implemented methods
    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // This menu holds the delete and select-all actions handled in onActionItemClicked.
        actionMode.getMenuInflater().inflate(R.menu.action_mode_completed_downloads, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // The mode's menu never changes after creation, so there is nothing to refresh.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.nav_action_completed_download_delete) {
            // With nothing selected no dialog opens, only a toast.
            if (!selectedItemArrayList.isEmpty()) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Delete?")
                        .setMessage("Delete File(s) permanatly??")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            // An item stays listed when its file could not be deleted. Removal
                            // uses equals().
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                //delete the selected video downloads
                                boolean allDeleted = true;
                                for (CompletedDownlaodsData downlaodsData : selectedItemArrayList) {

                                    //deleting the actual file
                                    if (!downlaodsData.getFile().delete()) {
                                        // The failed item stays in both lists and the final toast
                                        // reports a partial failure.
                                        allDeleted = false;
                                        continue;
                                    }

                                    //removing from the main list
                                    mCompletedDownlaodsDataArrayList.remove(downlaodsData);

                                    // The search result is the list handed to the adapter through
                                    // setFilter, so a deleted item is removed there too, or it
                                    // would still be shown.
                                    if (filteredArrayList != null) {
                                        if (!filteredArrayList.isEmpty()) {
                                            //removing from the filtered list
                                            filteredArrayList.remove(downlaodsData);
                                        }//end if
                                    }//end if
                                }//end of for
                                //notify the change to recycler view
                                completedDownlaodsRecyclerVieAdapter.notifyDataSetChanged();
                                Toast.makeText(context, allDeleted ? "Deleted Successfully" : "Some files could not be deleted", Toast.LENGTH_SHORT).show();
                                // Finishing the mode runs onDestroyActionMode, which clears the
                                // selection and shows the empty view if the last item was deleted.
                                actionMode.finish();


                            }//end of on click
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .create();
                builder.show();

            } else {
                Toast.makeText(context, "Please Select items first to delete", Toast.LENGTH_SHORT).show();
            }//end of else
        }// end of if of delete
        else if (menuItem.getItemId() == R.id.nav_action_completed_download_select_all) {

            // Select-all works as a toggle decided by size alone: when the counts already match,
            // everything is deselected. It takes the rows shown, the search's result once a
            // search has run.
            ArrayList<CompletedDownlaodsData> shownArrayList = filteredArrayList != null ? filteredArrayList : mCompletedDownlaodsDataArrayList;
            // Example: 3 rows shown and 3 selected clears the selection; 2 of 3 selected selects
            // all 3.
            if (selectedItemArrayList.size() == shownArrayList.size()) {
                //deselect
                selectedItemArrayList.clear();
                // The count must match the list before updateCounterUI rebuilds the title from it.
                totalSelectedCount = selectedItemArrayList.size();
                updateCounterUI();
                completedDownlaodsRecyclerVieAdapter.notifyDataSetChanged();
            } else {
                //when not selected

                selectedItemArrayList.clear();
                selectedItemArrayList.addAll(shownArrayList);
                totalSelectedCount = selectedItemArrayList.size();
                updateCounterUI();
                completedDownlaodsRecyclerVieAdapter.notifyDataSetChanged();
            }

        }


        return false;
    }

    /**
     * Runs however the mode ends, whether by the done button, back, or finish after a delete, and
     * resets all shared selection state before redrawing the list.
     */
    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        mActionMode = null;
        isInActionMode = false;
        selectedItemArrayList.clear();
        totalSelectedCount = 0;

        completedDownlaodsRecyclerVieAdapter.notifyDataSetChanged();
        // Covers a delete that removed the last item.
        if(mCompletedDownlaodsDataArrayList.isEmpty()){
            mEmptyViewContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        prepareActionMode();
        return true;
    }

    /**
     * startActionMode calls onCreateActionMode before it returns; notifyDataSetChanged only asks
     * for a redraw, so the rows are bound later, when isInActionMode is already true.
     */
    private void prepareActionMode() {
        mActionMode = getActivity().startActionMode(CompletedFragment.this);
        mActionMode.setTitle("0 Selected");
        completedDownlaodsRecyclerVieAdapter.notifyDataSetChanged();
        isInActionMode = true;
    }

    /**
     * Does nothing outside action mode; otherwise shows the current count, e.g. 3 Selected, so
     * callers set totalSelectedCount first.
     */
    public  void updateCounterUI() {
        if(mActionMode!=null) {
            mActionMode.setTitle(totalSelectedCount + " Selected");
        }
    }


}//end of class
