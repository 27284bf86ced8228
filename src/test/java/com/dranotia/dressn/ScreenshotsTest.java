/*
 * Robolectric tests of the article list and its sync against HTTP servers that Stubs.start runs
 * once for the whole class. Before each test Host.newProcess resets the singletons. Each test then
 * signs up and logs in its own user through login, seeds articles on the server with serverArticle
 * or as local rows and files, and launches MainActivity. Checks poll with waitFor until the grid,
 * the content provider and RestServer agree. The value helper queries the articles provider for a
 * row count or for one int column, so the sync state (is_synced, server ids) can be read from the
 * local table.
 */
package com.dranotia.dressn;

import static com.dranotia.dressn.Host.launch;
import static com.dranotia.dressn.Host.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;

import com.dranotia.dressn.provider.ArticleContract;
import com.dranotia.dressn.sync.ArticleDownloader;
import com.dranotia.dressn.util.PrefUtils;
import com.etsy.android.grid.StaggeredGridView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import stubs.MediaServer;
import stubs.RestServer;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotsTest {
    /**
     * This is the application of the running test. Its cache directory holds the generated images,
     * and its content resolver reaches the articles provider.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * login sets this. post sends it in the Authorization header as "Token " followed by the
     * token.
     */
    private String token;
    /**
     * This is the server id of the signed-in user. RestServer keys images as user id, a slash and
     * the image name, and articlesOf filters by this id.
     */
    private int user;

    @BeforeClass
    public static void servers() throws Exception {
        // The servers start once per class and keep their data across tests. A separate user per
        // test keeps each test's server lookups apart.
        Stubs.start();
    }

    @Before
    public void newProcess() throws Exception {
        // This runs before every test, so the downloader and uploader singletons are built again
        // against the current application.
        Host.newProcess();
    }

    /**
     * Sends the body with the given content type. The Authorization header is added only when the
     * token is non-null, because the login call has no token yet. The reply body is parsed as one
     * JSON object.
     */
    private static JsonObject post(String url, String token, String type, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (token != null) c.setRequestProperty("Authorization", "Token " + token);
        c.setRequestProperty("Content-Type", type);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(UTF_8));
        }
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), UTF_8)).getAsJsonObject();
    }

    /** A new user signed in on the REST stand-in, its token and id saved as sign-in saves them. */
    private void login(String name) throws Exception {
        Host.createUser(name, name + "@mail.example", "secret");
        // The login reply carries token and user_id. Both are kept in the fields and saved to
        // preferences the way MainActivity reads them.
        JsonObject r = post(GlobalDefine.URL_LOGIN, null, "application/x-www-form-urlencoded",
                "username=" + name + "&password=secret");
        token = r.get("token").getAsString();
        user = r.get("user_id").getAsInt();
        Host.saveLogin(token, String.valueOf(user));
    }

    /**
     * Creates the article directly on the server, as another device would. The reply includes the
     * id the server assigned.
     */
    private JsonObject serverArticle(String title, String imageName) throws Exception {
        return post(GlobalDefine.URL_ARTICLE, token, "application/json", "{\"title\":\"" + title
                + "\",\"url\":\"http://shop.example/" + title + "\",\"image_name\":\"" + imageName + "\"}");
    }

    private File png(String name) throws Exception {
        // An 8×8 bitmap compressed to PNG gives a real, decodable image file, so the upload and
        // conversion code works on actual image data.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        File file = new File(app.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        return file;
    }

    /** The one value of the column in the rows that match, or the count of those rows when column is null. */
    private int value(String column, String selection) {
        try (Cursor c = app.getContentResolver().query(ArticleContract.Articles.CONTENT_URI, null, selection, null, null)) {
            // With a null column the result is the row count, for example 0 when nothing matches.
            // Otherwise it is the first matching row's int value, or -1 when no row matches.
            return column == null ? c.getCount() : c.moveToFirst() ? c.getInt(c.getColumnIndexOrThrow(column)) : -1;
        }
    }

    /**
     * Returns empty text when the file does not exist yet, so waitFor conditions that poll a file
     * simply stay false instead of throwing.
     */
    private static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * A null adapter counts as zero items, so the grid can be polled right after launch.
     */
    private static int listed(StaggeredGridView grid) {
        return grid.getAdapter() == null ? 0 : grid.getAdapter().getCount();
    }

    @Test
    public void listDownloadsUploadsAndOpensArticles() throws Exception {
        login("carol");
        JsonObject coat = serverArticle("coat", "coat.jpg");
        MainActivity a = launch();
        StaggeredGridView grid = (StaggeredGridView) a.findViewById(R.id.list);
        // The first download runs on launch, and the single server article must reach the grid.
        waitFor(() -> listed(grid) == 1);
        // The downloaded row keeps the server's id and is marked synced.
        assertEquals(1, value(null, "id = " + coat.get("id").getAsInt() + " AND is_synced = 1"));
        ArticleDownloader downloader = ArticleDownloader.getInstance(app);
        // The stored attempt time is removed before each of the two calls, so neither call is
        // skipped because of an earlier attempt. The assertion after them expects the time to read
        // 0 once no newer article came.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("last_download_attempted_time").commit();
        downloader.maybeStartDownloadArticles(); // the first download brought articles, so once more (after 5 s)
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("last_download_attempted_time").commit();
        downloader.maybeStartDownloadArticles(); // nothing newer since
        assertEquals(0, PrefUtils.getLastDownloadAttemptedTime(app));

        // a capture arrives while the list shows
        ContentValues hat = new ContentValues();
        hat.put("title", "hat");
        hat.put("path", png("hat.png").getPath());
        hat.put("url", "http://shop.example/hat");
        hat.put("image_name", "hat.png");
        hat.put("is_synced", 0);
        // An unsynced row with a local file path is inserted while the list is showing. The wait
        // below expects the grid to show both articles and no row to remain with is_synced = 0,
        // which means the row was uploaded.
        app.getContentResolver().insert(ArticleContract.Articles.CONTENT_URI, hat);
        waitFor(() -> listed(grid) == 2 && value(null, "is_synced = 0") == 0);
        List<JsonObject> server = RestServer.articlesOf(user);
        // The server now holds coat and the uploaded hat, and index 1 is the hat.
        assertEquals(2, server.size());
        assertEquals("http://shop.example/hat", server.get(1).get("url").getAsString());
        // The uploaded image must equal the local PNG byte for byte, stored under the user id, a
        // slash and hat.png.
        assertArrayEquals(Files.readAllBytes(new File(hat.getAsString("path")).toPath()),
                RestServer.images.get(user + "/hat.png").data());
        // After the upload, the local row takes the id the server assigned to the hat.
        assertEquals(server.get(1).get("id").getAsInt(), value("id", "url = 'http://shop.example/hat'"));

        waitFor(() -> grid.getChildCount() == 2);
        // The adapter's item is a Cursor positioned at row 0, so its url column is the article
        // that the click on child 0 must open.
        Cursor first = (Cursor) grid.getAdapter().getItem(0);
        String url = first.getString(first.getColumnIndexOrThrow("url"));
        grid.getChildAt(0).performClick();
        // The click opens a redirect address with the article URL encoded as parameter l. The wait
        // below checks that MediaServer also got a click report with that URL.
        assertEquals("http://tracker.example/r/?l=" + Uri.encode(url), shadowOf(app).getNextStartedActivity().getDataString());
        waitFor(() -> MediaServer.clicks.stream().anyMatch(click -> url.equals(click.get("url"))));

        Fragment articles = a.getSupportFragmentManager().findFragmentById(R.id.container);
        // Detaching and reattaching rebuilds the fragment's view. The wait then checks that the
        // rebuilt grid lists both articles again.
        a.getSupportFragmentManager().beginTransaction().detach(articles).commitNow();
        a.getSupportFragmentManager().beginTransaction().attach(articles).commitNow();
        waitFor(() -> listed((StaggeredGridView) a.findViewById(R.id.list)) == 2);
    }

    @Test
    public void deleteRemovesCheckedRowsHereAndOnTheServer() throws Exception {
        login("dave");
        serverArticle("bag", "bag.jpg");
        MainActivity a = launch();
        StaggeredGridView grid = (StaggeredGridView) a.findViewById(R.id.list);
        waitFor(() -> grid.getChildCount() == 1);
        // A long click makes the item's checkbox visible. The plain click after it toggles the
        // check instead of opening the article.
        grid.getChildAt(0).performLongClick();
        waitFor(() -> grid.getChildAt(0).findViewById(R.id.check).getVisibility() == View.VISIBLE);
        grid.getChildAt(0).performClick();
        assertTrue(((CheckBox) grid.getChildAt(0).findViewById(R.id.check)).isChecked());
        // Delete goes through the activity's options handler. The wait expects the grid, the
        // user's server articles and the whole local table, counted with a null selection, to be
        // empty.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        waitFor(() -> listed(grid) == 0 && RestServer.articlesOf(user).isEmpty() && value(null, null) == 0);
    }

    @Test
    public void collectionTurnsYetFilesIntoSyncedMetas() throws Exception {
        login("erin");
        MainActivity a = launch();
        // Capture files live in this folder. The checks below expect look.yet to be replaced by
        // look.jpg and look.meta.
        File dir = new File(a.getFilesDir(), "fashionBookmark");
        dir.mkdirs();
        JsonObject yet = new JsonObject();
        yet.addProperty("path", png("look.png").getPath());
        yet.addProperty("title", "look");
        yet.addProperty("url", "http://shop.example/look");
        Files.write(new File(dir, "look.yet").toPath(), yet.toString().getBytes(UTF_8));
        // a capture that is no PNG and can't be decoded is copied as it is
        File note = new File(app.getCacheDir(), "note.jpg");
        Files.write(note.toPath(), "no image".getBytes(UTF_8));
        // The same JSON, with path now pointing at text that is not an image, gives a second
        // capture whose bytes must be uploaded as note.jpg.
        yet.addProperty("path", note.getPath());
        Files.write(new File(dir, "note.yet").toPath(), yet.toString().getBytes(UTF_8));
        // the server holds an article synced here before, then one made elsewhere
        JsonObject old = serverArticle("old", "old.jpg");
        // A meta file with the server reply, a self_path and an empty path records an article that
        // was synced here before.
        old.addProperty("self_path", new File(dir, "old.meta").getPath());
        old.addProperty("path", "");
        Files.write(new File(dir, "old.meta").toPath(), old.toString().getBytes(UTF_8));
        // The image for "new" is put on the server first, so downloading that article yields
        // new.jpg with the content "new", which is checked below.
        RestServer.images.put(user + "/new.jpg", new RestServer.Image(1, "new".getBytes(UTF_8)));
        serverArticle("new", "new.jpg");

        // The waits below depend on adding the collection fragment to the container.
        a.getSupportFragmentManager().beginTransaction().add(R.id.container, FragmentCollection.newInstance()).commit();
        File meta = new File(dir, "look.meta");
        // Waits until both captures are uploaded, look.meta holds a server id and the article made
        // elsewhere has its own meta file.
        waitFor(() -> RestServer.images.containsKey(user + "/look.jpg") && read(meta).contains("\"id\"")
                && RestServer.images.containsKey(user + "/note.jpg") && new File(dir, "new.meta").exists());
        assertEquals("new", read(new File(dir, "new.jpg")));
        assertFalse(new File(dir, "look.yet").exists());
        byte[] jpg = Files.readAllBytes(new File(dir, "look.jpg").toPath());
        // FF D8 is the JPEG start-of-image marker, so the PNG capture was re-encoded as JPEG
        // before it was saved and uploaded.
        assertEquals((byte) 0xFF, jpg[0]);
        assertEquals((byte) 0xD8, jpg[1]);
        assertArrayEquals(jpg, RestServer.images.get(user + "/look.jpg").data());
        JsonObject synced = JsonParser.parseString(read(meta)).getAsJsonObject();
        assertEquals("look.jpg", synced.get("image_name").getAsString());
        JsonObject look = RestServer.articlesOf(user).stream()
                .filter(article -> article.get("image_name").getAsString().equals("look.jpg")).findFirst().get();
        // The meta's id must be the server id of the article whose image_name is look.jpg, which
        // links the local record to its server row.
        assertEquals(look.get("id"), synced.get("id"));
        assertEquals("http://shop.example/look", look.get("url").getAsString());
    }
}
