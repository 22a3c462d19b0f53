/*
 * Runs the zip check off the UI thread and reports through a Listener: onPreExecute and onComplete
 * reach the listener on the UI thread around doInBackground, and each percentage passed to
 * publishProgress arrives at onProgress. A first pass over the entries sums their uncompressed
 * sizes so the second pass can turn bytes read into a share of the whole archive. The listener is
 * set at construction and must not be null, because every callback calls it directly.
 */
package com.qualcomm.unityplayer;

import android.os.AsyncTask;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * Checks the CRC32 of each entry in the zip named by params[0]. The result is false when a
 * checksum differs or the archive or one of its entries cannot be read.
 */
public class ValidateZipFileTask extends AsyncTask<String, Integer, Boolean> 
{
	/**
	 * Callbacks the task forwards from AsyncTask's UI-thread hooks; onComplete gets false on the
	 * first mismatch or read error.
	 */
	public interface Listener
	{
	    public void onPreExecute();
        
	    public void onComplete(boolean valid);
        
        /**
         * Gets a whole-number percentage measured against the summed uncompressed size of every
         * entry.
         */
        public void onProgress(int percent);
	}
	
    @Override
	protected void onPostExecute(Boolean valid)
	{
	    super.onPostExecute(valid);
		listener.onComplete(valid);
	}
    
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        listener.onPreExecute();
    }
    
    @Override
    protected void onProgressUpdate(Integer... values)
    {
        // Only the first value is used; doInBackground publishes one value after each chunk it
        // reads.
        listener.onProgress(values[0]);
    }
    
    private Listener listener;
    
    public ValidateZipFileTask(Listener lst)
    {
        listener = lst;
    }

    @Override
	protected Boolean doInBackground(String... params)
	{
        // Only the first parameter is read, so execute must be given at least one path.
        String zipFilePath = params[0];
        
        Log.e("mmx3", "<doInBackground>" + zipFilePath);
        
        // Every entry is read through this one 256 KiB buffer, reused chunk after chunk.
        final int verifyBufferSize = 256*1024;
        
        byte[] buf = new byte[verifyBufferSize];
        
        try
        {
            ZipResourceFile zipFile = new ZipResourceFile(zipFilePath);

            ZipResourceFile.ZipEntryRO[] entries = zipFile.getAllEntries();
            
            long totalBytesToCheck = 0;
            for(ZipResourceFile.ZipEntryRO entry : entries)
            {
                Log.e("mmx3", "entry " + entry.mFileName + ", " + 
                entry.mCompressedLength + ", " + entry.mUncompressedLength);
                // Summed over every entry, including those the second loop skips for having no
                // CRC.
                totalBytesToCheck += entry.mUncompressedLength;
            }
            
            long totalBytesLeftToCheck = totalBytesToCheck;
            
            for(ZipResourceFile.ZipEntryRO entry : entries)
            {
                // Entries whose mCRC32 is -1 are not opened or read at all.
                if(-1 != entry.mCRC32)
                {
                    long length = entry.mUncompressedLength;
                    
                    CRC32 crc = new CRC32();
                    
                    DataInputStream inStream = null;
                    
                    try
                    {
                        inStream = new DataInputStream(zipFile.getInputStream(entry.mFileName));
                        
                        while(length > 0)
                        {
                            // Takes at most one buffer's worth; a 600 KiB entry is read as 256,
                            // 256 and then 88 KiB. The int cast cannot truncate because the value
                            // never exceeds buf.length.
                            int seek = (int) (length > buf.length ? buf.length : length);
                            
                            // readFully throws EOFException if the entry ends early. That lands in
                            // the IOException handler below, and the archive is invalid.
                            inStream.readFully(buf, 0, seek);
                            
                            crc.update(buf, 0, seek);
                            
                            length -= seek;
                            
                            totalBytesLeftToCheck -= seek;
                            
                            // The multiply is done in long before dividing; with 512 KiB read out
                            // of 2048 KiB this gives 100 * 512 / 2048 = 25.
                            int percentCompleted = (int) (100 * (totalBytesToCheck - totalBytesLeftToCheck) / totalBytesToCheck);
                            
                            this.publishProgress(percentCompleted);
                        }
                        
                        long fileCrc = crc.getValue();

                        // The first mismatch ends the whole check; later entries are not read.
                        if(fileCrc != entry.mCRC32)
                        {
                        	Log.e("LVLDL", "CRC does not match for entry: "
                        			+ entry.mFileName);
                        	Log.e("LVLDL", "In file: " + entry.getZipFileName());
                            return false;
                        }
                    }
                    catch(IOException e)
                    {
                    	// an entry that cannot be read makes the archive invalid
                        e.printStackTrace();
                        return false;
                    }
                    finally
                    {
                        // Runs on every exit from the entry, including the early return false, so
                        // each entry stream is closed; a failed close is only printed.
                        if(null != inStream)
                        {
                            try
                            {
                                inStream.close();
                            }
                            catch(IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        catch(IOException e1)
        {
            // Reached when the archive itself cannot be opened or listed; read errors inside an
            // entry are handled by the inner catch.
            e1.printStackTrace();
            Log.e("mmx3", "invalid");
            Log.e("mmx3", "</doInBackground>" + zipFilePath);
            return false;
        }
        

        Log.e("mmx3", "Verified.. valid.");
        Log.e("mmx3", "</doInBackground>" + zipFilePath);
        
		// Reached only when every entry with a CRC matched.
		return true;
	}
}
