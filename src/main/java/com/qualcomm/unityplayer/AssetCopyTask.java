/*
 * Copies every file listed in one asset folder into a destination directory on a background thread
 * and reports progress to a listener. doInBackground takes the first Params, lists the folder's
 * entries, then opens, streams and closes each entry in turn, publishing the fraction of files
 * copied so far. A file that fails with an IOException is logged and skipped, and the counter does
 * not advance for it. Progress values and completion reach the Listener given at construction
 * through AsyncTask's UI-thread hooks, onProgressUpdate and onPostExecute.
 */
package com.qualcomm.unityplayer;

import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetCopyTask extends AsyncTask<AssetCopyTask.Params, Float, Void>  {

    interface Listener {
        void onProgressUpdate(float progress);
        void onComplete();
    }

    public static class Params {
    	Params(AssetManager assetManager, String srcFolderName, String dstPath) {
    		this.assetManager = assetManager;
    		this.srcFolderName = srcFolderName;
    		this.dstPath = dstPath;
    	}
    	
    	/**
    	 * Bundles what one copy run needs: the asset source, the folder name inside the assets,
    	 * and the directory path that receives the files.
    	 */
    	AssetManager assetManager;
    	String srcFolderName;
    	String dstPath;
    }
    
	private Listener listener;

    public AssetCopyTask(Listener listener) {
        this.listener = listener;
    }

 	@Override
	protected Void doInBackground(Params... params) {
		CopyAssets(params[0]);
		return null;
	}

    protected void CopyAssets(Params params) {
		String[] files = GetListOfFiles(params);

    	int filesTotal = files.length;
    	int filesProcessed = 0;

		for (String filename : files) {
			// Asset paths are relative to the assets root, so a folder "shader_cache" and entry
			// "a.bin" open as "shader_cache/a.bin"; the destination keeps only the entry name.
			String srcName = params.srcFolderName + "/" + filename;
			File dstFile = new File(params.dstPath, filename);
			InputStream in = null;

			try {
				in = params.assetManager.open(srcName);
				writeStreamToFile(in, dstFile);
				filesProcessed++;
				// With 4 files all copied, this publishes 0.25, 0.5, 0.75 and 1.0; a skipped file
				// leaves out its step.
				publishProgress((float)filesProcessed / (float)filesTotal);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}

		// Published once more after the loop so the listener ends at 1.0 even when files failed or
		// the folder listed no entries.
		publishProgress(1.0f);
	}
    
    private String[] GetListOfFiles(Params params) {
		String[] files = null;
		try {
			files = params.assetManager.list(params.srcFolderName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return files;
    }

	private void writeStreamToFile(InputStream in, File dstFile) {
		FileOutputStream out = null;
		// Copies in 4096-byte chunks, writing only the count each read returned.
		byte[] buffer = new byte[4096];

		if (in != null) {
			try {
				out = new FileOutputStream(dstFile);
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Ensure that the output stream is closed even if there's an exception.
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						// Ignore
					}
				}
				// The input stream was opened by the caller, which also closes it.
			}
		}
	}

    @Override
    protected void onProgressUpdate(Float... progress) {
        // Each publishProgress call here passes one value, so only the first element is forwarded.
        listener.onProgressUpdate(progress[0]);
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        listener.onComplete();
    }

}
