/*
 * Loads a picture into an ImageView on an AsyncTask, so the network and disk work stay off the UI
 * thread. The background step first asks HTTPLocalStorage for an existing local file for the URL.
 * If there is none, it copies the URL's stream into a temp file, renames that to the final name
 * and decodes it. The UI-thread step sets the bitmap only when there is one, so any failure leaves
 * the view as it was.
 */
package com.lansalix.adstatistics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ImageDownloader {

    /**
     * Fetches the image off the UI thread into its cache name (".til") once, then sets it on the
     * view; a cached file is used without fetching.
     */
    public void download(String url, ImageView imageView) {
        new ImageTask(imageView).execute(url);
    }

    /**
     * One task is made per call, so each task keeps its own target view until onPostExecute runs.
     */
    private static class ImageTask extends AsyncTask<String, Integer, Bitmap> {

        ImageView view;

        ImageTask(ImageView view) {
            this.view = view;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String path = HTTPLocalStorage.getLocalPictureFullPathOfTheURLIfExist(params[0]);
            if (path == null) {
                path = HTTPLocalStorage.getNetFileLocalFullName(params[0]);
                // The copy goes to a separate temp name and is renamed only when the copy
                // completes, so a partial copy never sits at the path decoded below.
                File tmpFile = new File(HTTPLocalStorage.getNetFileLocalTempName(params[0]));
                try {
                    // mkdirs is needed because the cache folder may not exist yet on the first
                    // fetch.
                    tmpFile.getParentFile().mkdirs();
                    InputStream is = new URL(params[0]).openStream();
                    Files.copy(is, tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    is.close();
                    tmpFile.renameTo(new File(path));
                } catch (Exception e) {
                    e.printStackTrace();
                    // On any failure the partial temp file is removed and null is returned, which
                    // onPostExecute treats as nothing to show.
                    tmpFile.delete();
                    return null;
                }
            }
            return BitmapFactory.decodeFile(path);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }
        }
    }
}
