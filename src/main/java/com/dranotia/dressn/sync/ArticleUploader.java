/*
 * Sends locally stored articles from a caller-supplied cursor to the server, one row per
 * background task, walking from the last row toward the first. For each row it first uploads the
 * screenshot file named by the path column. The server's reply supplies the image ID and name,
 * which are added to the article's own JSON POST. A Created response then provides the server
 * article ID, which is written back to the local row together with the synced flag. Each task
 * steps the cursor back one row and its onPostExecute starts the next, so the cursor given to
 * setCursor is state shared by the whole chain and must stay open until it ends.
 */
package com.dranotia.dressn.sync;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.BaseColumns;

import com.dranotia.dressn.provider.ArticleContract;
import com.dranotia.dressn.util.AccountUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronously uploads the articles of the given cursor, walking it from the last row
 * backwards: first the screenshot image, then the article itself, and finally marks the
 * local row as synced with the IDs returned by the server.
 */

public class ArticleUploader {

    /**
     * One shared instance keeps the context from the first getInstance call.
     */
    private static ArticleUploader instance;
    private Context mContext = null;
    /**
     * Its position marks the next row to upload. Each task reads the row and then steps the cursor
     * back by one.
     */
    private Cursor mCursor;

    private ArticleUploader() {
    }

    private ArticleUploader(Context context) {
        mContext = context;
    }

    public static ArticleUploader getInstance(Context context) {
        if (instance == null) {
            synchronized (ArticleUploader.class) {
                if (instance == null) {
                    instance = new ArticleUploader(context);
                }
            }
        }
        return instance;
    }

    private class UploadTask extends AsyncTask<Void, Long, Void> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            // A cursor before the first row means every row has been visited, and the task returns
            // without doing any work.
            if (!mCursor.isBeforeFirst()) {
                // The path column must name a readable file. If it does not, the exception is
                // printed and the request is sent without an image part.
                String fname = mCursor.getString(mCursor.getColumnIndexOrThrow(ArticleContract.Articles.ARTICLE_PATH));
                File f = new File(fname);

                String token = AccountUtils.getToken(mContext);
                String urlString = "https://api.example:7014/article/rest_api/screenshot_images/upload_image";

                RequestParams post_image_params = new RequestParams();
                try {
                    post_image_params.put("image", f);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                SyncHttpClient post_image_client = new SyncHttpClient();
                post_image_client.addHeader("Authorization", "Token " + token);
                // SyncHttpClient performs the upload on this worker thread and runs the handler
                // before post returns. The cursor therefore still points at this row while the
                // handler reads it.
                post_image_client.post(urlString , post_image_params, new JsonHttpResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject imageUploadResponse) {

                        // response of "POST article"
                        JSONObject requestJSONObject = new JSONObject();
                        org.apache.http.HttpResponse response_post_article;

                        // Local primary key of this row, used afterwards to select the row to
                        // update.
                        long _ID = mCursor.getLong(mCursor.getColumnIndexOrThrow(BaseColumns._ID));

                        try {
                            // making article parameters for POST article
                            requestJSONObject.put("url", mCursor.getString(mCursor.getColumnIndexOrThrow(ArticleContract.Articles.ARTICLE_URL)));
                            requestJSONObject.put("title", mCursor.getString(mCursor.getColumnIndexOrThrow(ArticleContract.Articles.ARTICLE_TITLE)));
                            requestJSONObject.put("path", mCursor.getString(mCursor.getColumnIndexOrThrow(ArticleContract.Articles.ARTICLE_PATH)));
                            requestJSONObject.put("content", mCursor.getString(mCursor.getColumnIndexOrThrow(ArticleContract.Articles.ARTICLE_CONTENT)));
                            requestJSONObject.put("image_name", mCursor.getString(mCursor.getColumnIndexOrThrow(ArticleContract.Articles.ARTICLE_IMAGE_NAME)));
                            requestJSONObject.put("category_id", mCursor.getString(mCursor.getColumnIndexOrThrow(ArticleContract.Articles.ARTICLE_CATEGORY_ID)));


                            // making screenshot_image_id and image_url parameter for POST arcticle
                            String urlString_imagepost = "https://api.example:7014/article/rest_api/articles";
                            // The image reply must contain image and id. They become the article's
                            // image_url and screenshot_image_id.
                            String outputFileName = imageUploadResponse.getString("image");
                            int post_image_id = imageUploadResponse.getInt("id");
                            requestJSONObject.put("image_url", outputFileName);
                            requestJSONObject.put("screenshot_image_id", post_image_id);

                            String json_string = requestJSONObject.toString();

                            // A second, plain HTTP client posts the article JSON with the same
                            // token header while still inside the image handler.
                            HttpClient httpclient = new DefaultHttpClient();
                            HttpPost httppost = new HttpPost(urlString_imagepost);
                            httppost.setHeader("Authorization", "Token " + token);

                            StringEntity se = new StringEntity(json_string, "UTF-8");
                            httppost.setEntity(se);
                            httppost.setHeader("Content-type", "application/json;");

                            response_post_article = httpclient.execute(httppost);

                            // Only 201 Created counts as success. Any other status leaves the row
                            // unsynced, and the body is not read.
                            if(response_post_article.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                                HttpEntity resEntity = response_post_article.getEntity();
                                JSONObject res_article_json = new JSONObject(EntityUtils.toString(resEntity));
                                // Selects the row by its local _ID and stores the server article
                                // ID, the image name and ID, and the synced flag. After this the
                                // row's server ID is no longer null.
                                android.content.ContentProviderOperation.Builder builder = ContentProviderOperation
                                        .newUpdate(ArticleContract.Articles.buildArticlesUri())
                                        .withSelection(BaseColumns._ID + "= ?", new String[]{Long.toString(_ID)})
                                        .withValue(ArticleContract.Articles.ARTICLE_ID, res_article_json.getInt("id"))
                                        .withValue(ArticleContract.Articles.ARTICLE_IMAGE_URL, outputFileName)
                                        .withValue(ArticleContract.Articles.ARTICLE_IS_SYNCED, 1)
                                        .withValue(ArticleContract.Articles.ARTICLE_IMAGE_ID, post_image_id);

                                ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

                                batch.add(builder.build());

                                mContext.getContentResolver().applyBatch(ArticleContract.CONTENT_AUTHORITY, batch);
                            }
                            // Runs after either status, but any exception thrown before this line
                            // skips it.
                            httpclient.getConnectionManager().shutdown();


                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (OperationApplicationException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // A failed image upload sends no article. The row stays unsynced and the
                    // cursor still moves on.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                    }

                });

                // Steps back once per task whatever the outcome, and this is what ends the chain.
                // With three rows the tasks handle positions 2, 1 and 0; position -1 is before the
                // first row, so no further task starts.
                mCursor.moveToPrevious();
            }

            return null;

        }
        @Override
        protected void onPostExecute(Void params) {
            // Chains the next row. It runs on the main thread after this row has been handled.
            uploadNextArticle();
        }
    }

    /**
     * Replaces the shared cursor. Call this before startUploadArticles, and not while a chain is
     * running, because the running task reads the same field.
     */
    public void setCursor(Cursor cursor) {
        mCursor = cursor;
    }

    /**
     * Does nothing without a cursor or a logged-in user. Otherwise it moves to the last row, so
     * rows are sent from last to first.
     */
    public void startUploadArticles() {
        if(mCursor != null && AccountUtils.isLoggedIn(mContext)) {
            mCursor.moveToLast();
            uploadNextArticle();
        }
    }

    /**
     * Starts a task only while a cursor exists, the user is logged in and rows remain. Logging out
     * partway through stops the chain at the next step.
     */
    private void uploadNextArticle() {
        if(mCursor != null && AccountUtils.isLoggedIn(mContext) && !mCursor.isBeforeFirst()) {
            UploadTask task = new UploadTask();
            task.execute();
        }
    }

    private interface ArticlesQuery {
        /**
         * Covers every column the upload task reads from the cursor, plus the server ID, image
         * URL, creation time and synced flag.
         */
        String[] PROJECTION = {
                ArticleContract.Articles._ID,
                ArticleContract.Articles.ARTICLE_ID,
                ArticleContract.Articles.ARTICLE_TITLE,
                ArticleContract.Articles.ARTICLE_PATH,
                ArticleContract.Articles.ARTICLE_URL,
                ArticleContract.Articles.ARTICLE_CONTENT,
                ArticleContract.Articles.ARTICLE_IMAGE_NAME,
                ArticleContract.Articles.ARTICLE_IMAGE_URL,
                ArticleContract.Articles.ARTICLE_CATEGORY_ID,
                ArticleContract.Articles.ARTICLE_CREATED_AT,
                ArticleContract.Articles.ARTICLE_IS_SYNCED
        };
    }
}
