/*
 * Streams a video over a URLConnection on a background thread and reports progress as a percentage
 * to the listener on the UI thread. onStart runs before the work, and onFinish runs after it
 * whether the download succeeded, failed or was cancelled. The constructor does not set the news
 * id, so a caller that keys the task by id must call setNewsId first.
 */
package helpers;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads one video into a folder, named after the last part of its URL. The data goes to a
 * ".part" file first, so a cancelled or failed download never counts as already downloaded.
 */
public class VideoDownloadTask extends AsyncTask<Void, Integer, Boolean> {

    /**
     * Called on the UI thread.
     */
    public interface DownloadListener {
        void onStart();

        void onProgress(int percent);

        void onFinish();
    }

    private String videoUrl;
    private File file;
    private DownloadListener listener;
    private String newsId;

    public VideoDownloadTask(String videoUrl, String dirPath, DownloadListener listener) {
        this.videoUrl = videoUrl;
        // The file name is everything after the last '/', so ".../clips/goal.mp4" gives
        // "goal.mp4". With no '/', lastIndexOf returns -1 and the whole URL becomes the name.
        this.file = new File(dirPath, videoUrl.substring(videoUrl.lastIndexOf('/') + 1));
        this.listener = listener;
    }

    /**
     * Only the final file is checked, since partial data sits under the ".part" name.
     */
    public boolean isAlreadyDownloaded() {
        return file.exists();
    }

    public String getNewsId() {
        return newsId;
    }

    public void setNewsId(String newsId) {
        this.newsId = newsId;
    }

    /**
     * Lets a newly opened screen attach itself to a task that is already running.
     */
    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File part = new File(file.getPath() + ".part");
        try {
            file.getParentFile().mkdirs();
            URLConnection connection = new URL(videoUrl).openConnection();
            // getContentLength returns -1 when the server sends no length; in that case no
            // progress is published.
            long length = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            long total = 0;
            int count;
            // Cancellation is checked before each read, so cancel stops the loop within one
            // 8192-byte buffer.
            while (!isCancelled() && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                total += count;
                // Example: 4,000,000 of 16,000,000 bytes gives 4,000,000*100/16,000,000 = 25. The
                // math is done on longs, multiplying first, so integer division doesn't drop small
                // fractions to 0.
                if (length > 0)
                    publishProgress((int) (total * 100 / length));
            }
            out.close();
            in.close();
            // A cancelled run skips the rename and falls through to the cleanup below.
            if (!isCancelled())
                return part.renameTo(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached after a cancel or an IOException; it removes the partial data.
        part.delete();
        return false;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        listener.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean downloaded) {
        // The result flag is not passed on; the listener can call isAlreadyDownloaded to learn the
        // outcome.
        listener.onFinish();
    }

    @Override
    protected void onCancelled() {
        // After cancel, AsyncTask runs this instead of onPostExecute, so both endings still reach
        // onFinish.
        listener.onFinish();
    }
}
