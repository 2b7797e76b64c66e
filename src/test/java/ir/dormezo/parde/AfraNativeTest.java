/*
 * Robolectric tests of the AfraNative JavaScript bridge that MainActivity registers on its
 * WebView, checking how the site's page queues, lists, opens and removes downloads through the
 * shadowed DownloadManager. Before each test the activity is started, the bridge is fetched under
 * the name the page uses, and a page start on the site is reported so the bridge sees the site as
 * the current page. Ids come back from the bridge as decimal strings, with an empty string for a
 * refused call. The helpers turn accepted ids into shadow requests, so tests can set the status,
 * byte counts and size that the bridge reads back.
 */
package ir.dormezo.parde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AfraNativeTest {

    private static final String URL = "https://online.afradl.ir/film.mp4";

    private final Application app = RuntimeEnvironment.getApplication();
    private final DownloadManager system = app.getSystemService(DownloadManager.class);
    /**
     * The shadow records every enqueued request, whether the bridge or a foreign() call made it,
     * and getRequestCount counts them all.
     */
    private final ShadowDownloadManager downloads = shadowOf(system);
    private WebView webView;
    private AfraNative afra;

    /** The bridge as the site's page reaches it: the one that MainActivity registers. */
    @Before
    public void startApp() {
        webView = MainActivityTest.start().getBridge().getWebView();
        afra = (AfraNative) shadowOf(webView).getJavascriptInterface("AfraNative");
        // This is the state otherPagesGetNothing later replaces with a page from another origin.
        pageStarted("https://online.afradl.ir/");
    }

    private void pageStarted(String url) {
        webView.loadUrl(url);
        // The test invokes the client's page-start callback itself, handing the activity the URL
        // just loaded.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
    }

    private ShadowDownloadManager.ShadowRequest request(String id) {
        // Long.parseLong throws NumberFormatException on a non-numeric id, so pass only ids from
        // accepted downloads.
        return shadowOf(downloads.getRequest(Long.parseLong(id)));
    }

    /** A download of {@code url} that another part of the system started. */
    private String foreign(String url) {
        // It is enqueued straight on the system manager with a description other than "Afra", so
        // tests can check the bridge leaves it alone.
        return String.valueOf(system.enqueue(
                new DownloadManager.Request(Uri.parse(url)).setDescription("Other")));
    }

    @Test
    public void downloadQueuesIntoMovies() {
        ShadowDownloadManager.ShadowRequest request =
                request(afra.download(URL, "Film", "film.mp4", true));

        assertEquals("Film", request.getTitle().toString());
        assertEquals("Afra", request.getDescription().toString());
        assertEquals(Uri.parse(URL), request.getUri());
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "film.mp4").getPath(),
                request.getDestination().getPath());
        // With the last argument true, the request is barred from both metered and roaming
        // networks.
        assertFalse(request.getAllowedOverMetered());
        assertFalse(request.getAllowedOverRoaming());
    }

    @Test
    public void downloadTakesOnlyHttpsAndSafeNames() {
        assertEquals("", afra.download("http://online.afradl.ir/film.mp4", "Film", "film.mp4", false));
        assertEquals("", afra.download(null, "Film", "film.mp4", false));
        // The two refused calls above return an empty id and enqueue nothing.
        assertEquals(0, downloads.getRequestCount());

        // Each of the nine characters \ / : * ? " < > | becomes a hyphen, and a null title falls
        // back to the cleaned file name.
        ShadowDownloadManager.ShadowRequest named =
                request(afra.download(URL, null, "a\\b/c:d*e?f\"g<h>i|j.mp4", false));
        assertEquals("a-b-c-d-e-f-g-h-i-j.mp4", named.getTitle().toString());
        assertEquals("a-b-c-d-e-f-g-h-i-j.mp4", named.getDestination().getLastPathSegment());

        // The "?2" suffix makes the URL differ from the earlier download, so a new request is
        // made; a null file name becomes afra.mp4.
        String unnamed = afra.download(URL + "?2", "Film", null, false);
        assertEquals("afra.mp4", request(unnamed).getDestination().getLastPathSegment());
    }

    @Test
    public void sameUrlGivesAfraOwnDownloadUntilItFails() {
        String other = foreign(URL);
        String first = afra.download(URL, "Film", "film.mp4", false);
        // A foreign download of the same URL is not reused, while a second Afra call returns the
        // first id.
        assertNotEquals(other, first);
        assertEquals(first, afra.download(URL, "Film", "film.mp4", false));

        // After a failure the same URL yields a fresh request, not the failed one and not the
        // foreign one.
        request(first).setStatus(DownloadManager.STATUS_FAILED);
        String second = afra.download(URL, "Film", "film.mp4", false);
        assertNotEquals(first, second);
        assertNotEquals(other, second);
    }

    @Test
    public void listShowsOnlyAfraDownloads() throws Exception {
        foreign(URL + "?other");
        String id = afra.download(URL, "Film", "film.mp4", false);
        request(id).setStatus(DownloadManager.STATUS_RUNNING);
        request(id).setBytesSoFar(10);
        // An unknown size of -1 must be listed as a total of 0.
        request(id).setTotalSize(-1);

        JSONArray list = new JSONArray(afra.listDownloads());
        // Only one entry, because the foreign download is left out.
        assertEquals(1, list.length());
        JSONObject item = list.getJSONObject(0);
        assertEquals(id, item.getString("id"));
        assertEquals("Film", item.getString("title"));
        assertEquals("running", item.getString("status"));
        assertEquals(10, item.getLong("downloaded"));
        assertEquals(0, item.getLong("total"));
    }

    @Test
    public void openStartsAPlayerChooserForAFinishedDownload() {
        String id = afra.download(URL, "Film", "film.mp4", false);
        request(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        afra.open(id);

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        assertNotEquals(0, chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(system.getUriForDownloadedFile(Long.parseLong(id)), view.getData());
        assertEquals("video/*", view.getType());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
        // Masking checks that both flags are set and lets other flags pass.
        assertEquals(flags, view.getFlags() & flags);
    }

    @Test
    public void openStartsNothingForUnfinishedOrBadIds() {
        String id = afra.download(URL, "Film", "film.mp4", false);
        request(id).setStatus(DownloadManager.STATUS_RUNNING);
        afra.open(id);
        // A non-numeric id must be ignored without throwing.
        afra.open("film");

        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void removeDeletesAfraDownload() {
        String id = afra.download(URL, "Film", "film.mp4", false);
        afra.remove(id);

        assertNull(downloads.getRequest(Long.parseLong(id)));
    }

    @Test
    public void removeLeavesOtherDownloadsAndBadIds() {
        String other = foreign(URL);
        afra.remove(other);
        afra.remove("film");

        assertNotNull(downloads.getRequest(Long.parseLong(other)));
    }

    @Test
    public void otherPagesGetNothing() {
        String id = afra.download(URL, "Film", "film.mp4", false);
        request(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // From here the current page is on another origin.
        pageStarted("https://localhost/");

        assertEquals("", afra.download(URL + "?2", "Film", "film.mp4", false));
        assertEquals("[]", afra.listDownloads());
        afra.open(id);
        afra.remove(id);
        assertNull(shadowOf(app).getNextStartedActivity());
        // A count of 1 shows that neither the second download nor the removal took place.
        assertEquals(1, downloads.getRequestCount());
    }
}
