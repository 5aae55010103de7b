package com.belrarel.downloader.vvdownloader.DataPersistances;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;
import android.util.Log;

import com.belrarel.downloader.vvdownloader.Activities.MainActivity;

import java.io.ByteArrayOutputStream;

public class BundleManager {



    MainActivity activity;
    public BundleManager(MainActivity activity){
        this.activity=activity;
    }

    /**
     * Writes the bundle into a Parcel, Base64-encodes the bytes and stores them under "parcel" in
     * the "instance" preferences. Any exception is only logged, and then the stored value is left
     * as it was.
     */
    public void saveToPreferences(Bundle instate){

        Parcel parcel = Parcel.obtain();
        String encodedBundle = null;



        try {

            // save the current instance object as parcel
            instate.writeToParcel(parcel, 0);

            //Writing the parcel to outputstream
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(parcel.marshall(), 0, parcel.marshall().length);

            //convert parcel to encoded string
            byte[] byteArray = outputStream.toByteArray();
            encodedBundle = Base64.encodeToString(byteArray, Base64.DEFAULT);

        }catch (Exception e){
            Log.e(getClass().getSimpleName(), e.toString(), e);
        }finally {
            // Returns the parcel to the pool on every path; it must not be touched after this.
            parcel.recycle();
        }

        //If encodedBundle is not null then only write it to preferences
        if(encodedBundle != null){
            SharedPreferences sp = activity.getSharedPreferences("instance", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("parcel", encodedBundle);
            // commit() writes synchronously on the calling thread and reports success, which is
            // ignored here.
            editor.commit();
        }
    }

    /**
     * Returns null when nothing has been saved. There is no catch, so malformed Base64 throws to
     * the caller, but the parcel is still recycled.
     */
    public Bundle restoreFromPreferences(){
        SharedPreferences sp = activity.getSharedPreferences("instance", Context.MODE_PRIVATE);
        Bundle instate=null;
        String encodedBundle = sp.getString("parcel", null);
        if(encodedBundle != null) {
            Parcel parcel = Parcel.obtain();

            try {
                //converting the encoded string to byte array
                byte[] byteArray = Base64.decode(encodedBundle, Base64.DEFAULT);
                parcel.unmarshall(byteArray, 0, byteArray.length);
                // unmarshall leaves the position at the end of the data; without rewinding,
                // readBundle would read nothing.
                parcel.setDataPosition(0);
                //reading the bundle back from the parcel

                instate = parcel.readBundle();

            } finally {
                parcel.recycle();
            }

        }
        return instate;
    }//end of method
}
