package helpers;

import java.util.HashMap;

/**
 * Running video downloads by news id. The map is static, so a reopened screen finds the download
 * its earlier instance started.
 */
public class DownloadManager {

    private static final HashMap<String, VideoDownloadTask> tasks = new HashMap<>();

    public void addTask(VideoDownloadTask task) {
        // The map is keyed by news id. A second task with the same id replaces the first in the
        // map without cancelling it.
        tasks.put(task.getNewsId(), task);
    }

    public void removeTask(VideoDownloadTask task) {
        // Removing by value works even if the task's news id changed after it was added.
        tasks.values().remove(task);
    }

    public void cancelTask(VideoDownloadTask task, boolean mayInterruptIfRunning) {
        // The task is cancelled before it is dropped from the map.
        task.cancel(mayInterruptIfRunning);
        removeTask(task);
    }

    public VideoDownloadTask getTask(String newsId) {
        return tasks.get(newsId);
    }

    public boolean isDownloading(String newsId) {
        return tasks.containsKey(newsId);
    }
}
