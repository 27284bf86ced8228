/*
 * Pulls articles from the server that are newer than the highest server ID stored locally, and
 * inserts them as synced rows. maybeStartDownloadArticles reads that highest ID, decides whether a
 * fetch is due and starts DownloadTask. The task performs a blocking authenticated GET on a worker
 * thread, turns each returned article into an insert and applies all of them in one batch. It then
 * calls maybeStartDownloadArticles again. The shared instance keeps the ID of the last started
 * download and preferences keep the time of the last attempt; together they decide whether another
 * fetch runs.
 */
package com.dranotia.dressn.sync;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.dranotia.dressn.provider.ArticleContract;
import com.dranotia.dressn.util.AccountUtils;
import com.dranotia.dressn.util.PrefUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronously downloads the user's articles that are newer than the last synced
 * article ID and inserts them into the local database as synced rows.
 */

public class ArticleDownloader {
    /**
     * getInstance creates this once, and every later download uses the context from that first
     * call.
     */
    private static ArticleDownloader instance;
    private Context mContext = null;

    private static final int INVALID_ID = 0;
    /**
     * Server ID that the most recently started download asked from. 0 means no download has
     * started or no synced article exists.
     */
    private int mLastSyncedArticleId = INVALID_ID;

    private interface ArticlesQuery {
        /**
         * getLastSyncedArticleId reads only ARTICLE_ID from these columns.
         */
        String[] PROJECTION = {
                ArticleContract.Articles._ID,
                ArticleContract.Articles.ARTICLE_ID,
        };
    }

    private ArticleDownloader() {
    }

    private ArticleDownloader(Context context) {
        mContext = context;
    }

    /**
     * Later calls return the first instance and ignore the context they pass.
     */
    public static ArticleDownloader getInstance(Context context) {
        if (instance == null) {
            synchronized (ArticleDownloader.class) {
                if (instance == null) {
                    instance = new ArticleDownloader(context);
                }
            }
        }
        return instance;
    }

    public void maybeStartDownloadArticles() {

        int last_synced_article_id = getLastSyncedArticleId();

        // A download is due when a user ID is set and either the newest local server ID differs
        // from the one last requested or nothing has been requested yet. With 42 cached and 42
        // newest locally, nothing runs. Once rows up to 57 exist, 57 differs and a fetch starts.
        if ((mLastSyncedArticleId != last_synced_article_id
             || mLastSyncedArticleId == INVALID_ID)
            && AccountUtils.getUserId(mContext) != null && !AccountUtils.getUserId(mContext).isEmpty()) {

            final long MIN_INTERVAL_BETWEEN_SYNCS = 5000;
            // With the last attempt at 10,000 ms and now at 13,000 ms, the gap of 3,000 is under
            // 5,000, so nothing starts. At 15,000 ms or later the attempt is recorded and the
            // download begins.
            long lastAttemptTime = PrefUtils.getLastDownloadAttemptedTime(mContext);
            long now = System.currentTimeMillis();
            long timeSinceAttempt = now - lastAttemptTime;
            if (timeSinceAttempt >= MIN_INTERVAL_BETWEEN_SYNCS) {
                PrefUtils.markDownloadAttemptedNow(mContext);
                // This is recorded before the task starts, so a call that arrives while the task
                // runs compares against the ID being fetched.
                mLastSyncedArticleId = last_synced_article_id;

                DownloadTask task = new DownloadTask() ;
                task.execute(last_synced_article_id);
            }

        }
    }

    /**
     * Takes the last synced server ID as its single parameter.
     */
    private class DownloadTask extends AsyncTask<Integer, Long, Void> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Integer... params) {


            final int last_synced_article_id = params[0];

            /* get articles from server */
            String token = AccountUtils.getToken(mContext);  // get token value
            String urlString = "https://api.example:7014/article/rest_api/articles/notsynced_list";

            RequestParams get_article_params = new RequestParams();
            get_article_params.put("last_synced_article_id", last_synced_article_id);
            get_article_params.put("user_id", AccountUtils.getUserId(mContext));

            SyncHttpClient get_article_client = new SyncHttpClient();
            get_article_client.addHeader("Authorization", "Token " + token);
            // SyncHttpClient runs the request on this worker thread and calls the handler before
            // get returns. The inserts therefore finish before doInBackground returns and
            // onPostExecute runs.
            get_article_client.get(urlString, get_article_params, new JsonHttpResponseHandler () {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {
                        // Expects a results array, and an empty array changes nothing. A missing
                        // key or field throws JSONException, which is printed, and the whole set
                        // of articles is dropped.
                        JSONArray json_articles = response.getJSONArray("results");
                        if(json_articles.length() > 0) {
                            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
                            Uri uri = ArticleContract.Articles.buildArticlesUri();

                            for (int i = 0; i < json_articles.length(); i++) {
                                JSONObject json_article = json_articles.getJSONObject(i);

                                // Each article becomes a plain insert marked as synced. Because of
                                // the table's REPLACE rule on the server ID, a repeated ID
                                // replaces the existing row instead of adding another.
                                android.content.ContentProviderOperation.Builder builder = ContentProviderOperation
                                        .newInsert(uri)
                                        .withValue(ArticleContract.Articles.ARTICLE_ID, json_article.getInt("id"))
                                        .withValue(ArticleContract.Articles.ARTICLE_IMAGE_URL, json_article.getString("image_url"))
                                        .withValue(ArticleContract.Articles.ARTICLE_URL, json_article.getString("url"))
                                        .withValue(ArticleContract.Articles.ARTICLE_IS_SYNCED, 1)
                                        .withValue(ArticleContract.Articles.ARTICLE_IMAGE_ID, json_article.getInt("screenshot_image_id"))
                                        .withValue(ArticleContract.Articles.ARTICLE_TITLE, json_article.getString("title"))
                                        .withValue(ArticleContract.Articles.ARTICLE_CONTENT, json_article.getString("content"))
                                        .withValue(ArticleContract.Articles.ARTICLE_IMAGE_NAME, json_article.getString("image_name"))
                                        .withValue(ArticleContract.Articles.ARTICLE_CATEGORY_ID, json_article.getString("category_id"));

                                batch.add(builder.build());

                            }
                            // All inserts reach the provider as one batch under the contract's
                            // authority.
                            mContext.getContentResolver().applyBatch(ArticleContract.CONTENT_AUTHORITY, batch);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // A failed request leaves the database untouched.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                }
            });

            return null;

        }

        @Override
        protected void onPostExecute(Void params) {
            // Checks again right away. The attempt time was marked before this download, so a
            // follow-up starts here only if the request took at least 5,000 ms; otherwise a later
            // call triggers it.
            maybeStartDownloadArticles();
        }
    }

    /**
     * Returns the highest non-null server ID by reading the first row of the descending query.
     * Returns INVALID_ID when no row has a server ID.
     */
    private int getLastSyncedArticleId() {
        Uri uri = ArticleContract.Articles.buildArticlesUri();
        Cursor cursor = mContext.getContentResolver().query(uri, ArticlesQuery.PROJECTION, ArticleContract.Articles.LAST_SYNCED_SELECTION, null, ArticleContract.Articles.SORT_BY_ARTICLE_ID_REVERSE);
        int ret_id = INVALID_ID;
        if (cursor.getCount() <= 0) {
            cursor.close();
        } else {
            cursor.moveToFirst();
            ret_id = cursor.getInt(cursor.getColumnIndexOrThrow(ArticleContract.Articles.ARTICLE_ID));
            cursor.close();
        }

        return ret_id;
    }
}
