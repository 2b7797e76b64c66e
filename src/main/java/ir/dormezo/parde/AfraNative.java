package ir.dormezo.parde;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Download manager exposed to the Afra website as {@code window.AfraNative}.
 * Downloads are fetched by the system {@link DownloadManager} and saved to the
 * app's own {@code Movies} folder in external storage.
 *
 * <p>Every download is tagged with {@link #TAG} through its description, so the
 * calls below only ever see and manage Afra's own downloads, never whatever else
 * sits in the system download list. They answer only while the page shown is
 * the site's own: any other page gets the same empty answers as a bad call.
 */
@SuppressWarnings("unused") // referenced from JavaScript by name
public class AfraNative {

    private static final String TAG = "Afra";

    private final Context context;
    private final DownloadManager downloads;
    /**
     * Written on the UI thread and read on the thread that runs JavaScript calls, so a page change
     * is seen by the next call.
     */
    private volatile boolean onSite;

    AfraNative(Context context) {
        // The application context keeps the bridge from holding the activity, which is why the
        // intents below need FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
        this.downloads = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** Called on the UI thread as each page starts, before any of its scripts run. */
    void pageStarted(String url) {
        // Set before the page's scripts run, so a new page never answers with the previous page's
        // standing.
        onSite = MainActivity.isSite(url);
    }

    /**
     * Queues {@code url} for download and returns the download id. Asking for a url
     * that already has a download that has not failed returns the existing id rather
     * than a second copy.
     *
     * <p>Only {@code https} urls are accepted; anything else returns an empty string.
     */
    @JavascriptInterface
    public String download(String url, String title, String fileName, boolean wifiOnly) {
        // The site check comes first, so an off-site page learns nothing, not even whether a url
        // is already queued.
        if (!onSite || url == null || !url.startsWith("https://")) return "";

        String existing = findByUrl(url);
        if (existing != null) return existing;

        // Strips characters file systems reject, for example "a/b:c.mp4" becomes "a-b-c.mp4".
        String name = fileName == null ? "afra.mp4" :
                fileName.replaceAll("[\\\\/:*?\"<>|]", "-");

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle(title == null ? name : title)
                .setDescription(TAG)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(
                        context, Environment.DIRECTORY_MOVIES, name)
                .setAllowedOverMetered(!wifiOnly)
                .setAllowedOverRoaming(!wifiOnly);

        // The long id goes back as a string, the same form open and remove parse.
        return String.valueOf(downloads.enqueue(request));
    }

    /** Every download Afra started, as a JSON array. Re-read on demand, never watched. */
    @JavascriptInterface
    public String listDownloads() {
        JSONArray out = new JSONArray();
        if (!onSite) return out.toString();
        // An unfiltered query lists every download the system shows this app, so rows are filtered
        // by TAG.
        try (Cursor cursor = downloads.query(new DownloadManager.Query())) {
            while (cursor != null && cursor.moveToNext()) {
                String description = cursor.getString(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_DESCRIPTION));
                if (!TAG.equals(description)) continue;

                JSONObject item = new JSONObject();
                item.put("id", String.valueOf(cursor.getLong(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))));
                item.put("title", cursor.getString(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE)));
                item.put("status", status(cursor.getInt(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))));
                item.put("downloaded", cursor.getLong(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
                // The total size reads -1 until it is known, so it is reported as 0.
                item.put("total", Math.max(0, cursor.getLong(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))));
                out.put(item);
            }
        } catch (Exception ignore) {
            // On failure, whatever was collected so far is returned.
        }
        return out.toString();
    }

    /** Opens a finished download in whatever player the user has. */
    @JavascriptInterface
    public void open(String id) {
        if (!onSite) return;
        try {
            // Null unless the download finished successfully; a null or non-numeric id throws and
            // is caught below.
            Uri uri = downloads.getUriForDownloadedFile(Long.parseLong(id));
            if (uri == null) return;

            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "video/*")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, null)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignore) {
            // Bad id or no activity to open it: nothing happens.
        }
    }

    /** Stops a download and deletes whatever it had written so far. */
    @JavascriptInterface
    public void remove(String id) {
        if (!onSite) return;
        try {
            long downloadId = Long.parseLong(id);
            // Only Afra's own downloads are ever touched from here.
            try (Cursor cursor = downloads.query(new DownloadManager.Query()
                    .setFilterById(downloadId))) {
                // The row is checked for TAG before removal, so an id from outside Afra is
                // ignored.
                if (cursor != null && cursor.moveToFirst()
                        && TAG.equals(cursor.getString(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_DESCRIPTION)))) {
                    // This also deletes the partial or finished file.
                    downloads.remove(downloadId);
                }
            }
        } catch (Exception ignore) {
            // Bad id or failed query: nothing is removed.
        }
    }

    /** The id of a download for {@code url} that has not failed, if any. */
    private String findByUrl(String url) {
        try (Cursor cursor = downloads.query(new DownloadManager.Query())) {
            while (cursor != null && cursor.moveToNext()) {
                int code = cursor.getInt(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                // Failed rows are skipped so asking again for the same url queues a fresh
                // download.
                if (code == DownloadManager.STATUS_FAILED) continue;
                if (!TAG.equals(cursor.getString(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_DESCRIPTION)))) continue;

                String uri = cursor.getString(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));
                if (url.equals(uri)) {
                    return String.valueOf(cursor.getLong(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)));
                }
            }
        } catch (Exception ignore) {
            // Treated as no existing download.
        }
        return null;
    }

    private static String status(int code) {
        switch (code) {
            case DownloadManager.STATUS_PENDING: return "pending";
            case DownloadManager.STATUS_RUNNING: return "running";
            case DownloadManager.STATUS_PAUSED:  return "paused";
            case DownloadManager.STATUS_SUCCESSFUL: return "done";
            case DownloadManager.STATUS_FAILED:  return "failed";
        }
        // Any code not listed is reported as failed.
        return "failed";
    }
}
