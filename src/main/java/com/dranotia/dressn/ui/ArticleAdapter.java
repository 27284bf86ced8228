/*
 * Binds each row of an article cursor to a list_row view with an image and routes taps either to
 * selection or to opening the article through a redirect link. The mode lives in static fields
 * shared by every instance. multi() empties the two selection lists and turns checking on, start()
 * and cancel() hide the check boxes, and del() makes the next bind of each selected row mark it
 * deleted in the content provider. For each deleted row the owning fragment's reloadArticleData is
 * called, and synced rows of a logged-in user are also deleted on the server and then removed
 * locally.
 */
package com.dranotia.dressn.ui;

import android.app.FragmentManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.dranotia.dressn.MainActivity;
import com.dranotia.dressn.R;
import com.dranotia.dressn.provider.ArticleContract;
import com.dranotia.dressn.util.AccountUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ArticleAdapter extends CursorAdapter {
    private Context mContext;
    private Fragment mFragment;
    /**
     * choice holds image names of selected rows and choice2 the matching Screenshots file paths;
     * entries are added to and removed from both together. Both stay null until multi() runs, and
     * the tap handlers in check mode dereference them.
     */
    public static ArrayList<String> choice;
    public static ArrayList<String> choice2;
    /**
     * Mode code read by bindView: 1 shows check boxes, 2 deletes selected rows and then hides
     * boxes, 3 and 500 hide boxes, and 0 leaves visibility untouched.
     */
    static int isMulti = 0;
    /**
     * When true a row tap toggles selection, otherwise it opens the article.
     */
    public static boolean check_mode = false;
    /**
     * check, image and imageUrl are overwritten on every bindView call, so between calls they
     * refer to the last row bound.
     */
    private CheckBox check;
    private FragmentManager fragment_manager_;
    String imageUrl;
    SmartImageView image;

    public ArticleAdapter(Context context, Cursor cursor, Fragment fragment) {
        super(context, cursor, 0);
        mContext = context;
        mFragment = fragment;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.list_row, parent, false);
    }

    /**
     * Starts selection with fresh empty lists, dropping any earlier selection.
     */
    public static boolean multi() {
        check_mode = true;
        isMulti = 1;
        choice = new ArrayList<String>();
        choice2 = new ArrayList<String>();
        return true;
    }

    public static boolean start() {
        isMulti = 500;
        return true;
    }

    /**
     * Leaves choice and choice2 filled so the following bind pass can still find which rows to
     * delete.
     */
    public static boolean del() {
        isMulti = 2;
        check_mode = false;

        return true;
    }

    public static boolean cancel() {
        isMulti = 3;
        check_mode = false;
        return true;
    }

    /**
     * Posts the url and a key as a UTF-8 form on a new thread so the tap handler does not wait for
     * the network. Connect and read timeouts are 5000 ms each, the response is ignored and any
     * failure is only printed. The outer catch covers only creating and starting the thread.
     */
    public void DataSend(String url) {
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        ArrayList<NameValuePair> post = new ArrayList<NameValuePair>();
                        post.add(new BasicNameValuePair("url", url));
                        post.add(new BasicNameValuePair("key", "YOUR_API_KEY"));
                        HttpClient httpClient = new DefaultHttpClient();

                        // 연결시간 지정
                        HttpParams httpParams = httpClient.getParams();
                        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
                        HttpConnectionParams.setSoTimeout(httpParams, 5000);

                        // url 지정
                        HttpPost httpPost = new HttpPost("http://tracker.example/url_clicked/");

                        UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(post, "UTF-8");
                        httpPost.setEntity(entityRequest);

                        // 서버에 보내기
                        httpClient.execute(httpPost);
                        // Skipped when execute throws, since control jumps straight to the catch.
                        httpClient.getConnectionManager().shutdown();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        } catch (Exception e) {
            Log.e("ee", e.toString());
        }
    }


    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        image = (SmartImageView) view.findViewById(R.id.list_image);
        check = (CheckBox) view.findViewById(R.id.check);
        share = (Button) view.findViewById(R.id.share);

        // Only modes 1, 500 and 3 are handled here; mode 2 hides the box at the end, after the
        // deletion step has read the selection.
        if (isMulti == 1) {
            check.setVisibility(View.VISIBLE);
        }

        if (isMulti == 500) {//checkbox invisible
            check.setVisibility(View.INVISIBLE);
        }

        if (isMulti == 3) {//checkbox invisible
            check.setVisibility(View.INVISIBLE);
        }

        imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("image_url"));
        if (imageUrl == null || imageUrl.isEmpty()) {
            imageUrl = "file://" + cursor.getString(cursor.getColumnIndexOrThrow("path"));
        }
        image.setImageUrl(imageUrl);

        final String data = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        int article_id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        int t_is_synced = cursor.getInt(cursor.getColumnIndexOrThrow("is_synced"));
        // Only the stored value 1 counts as synced; 0 or any other value means not synced.
        boolean is_synced = t_is_synced == 1;
        final String image_name = cursor.getString(cursor.getColumnIndexOrThrow("image_name"));
        final int _id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The box is looked up from the tapped view v, so the tapped row's box is toggled
                // even though the shared field may point at another row.
                if (check_mode) {
                    Log.d("checkmode", "true");
                    check = (CheckBox) v.findViewById(R.id.check);

                    if (check.isChecked()) {
                        check.setChecked(false);
                    } else
                        check.setChecked(true);

                    Log.d("imagename", image_name);
                    // The path must be built exactly as in the check box handler so that indexOf
                    // finds the same string in choice2, e.g. image name x.png gives the Pictures
                    // directory followed by /Screenshots/x.png.
                    String temp = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES).toString()
                            + "/Screenshots/" + image_name;

                    // A selected name is removed from both lists and an unselected one is added to
                    // both, keeping the pair in step; remove(int) is used with the found indexes.
                    if (choice.contains(image_name)) {
                        int index = choice.indexOf(image_name);
                        choice.remove(index);
                        int index2 = choice2.indexOf(temp);
                        choice2.remove(index2);
                    } else {
                        choice2.add(temp);
                        choice.add(image_name);
                    }
                } else {
                    // Records the click, then opens the redirect with the article url
                    // percent-encoded by Uri.encode. The context here is the one passed to the
                    // constructor, which is not necessarily an Activity, so FLAG_ACTIVITY_NEW_TASK
                    // is set to let startActivity run.
                    DataSend(data);
                    String articleDetailUrl = "http://tracker.example/r/?l=" + Uri.encode(data);
                    Log.d("dddd", articleDetailUrl);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(articleDetailUrl));
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(browserIntent);
                }
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                Log.d("long", "click");
                // Returning true consumes the long press, so the plain click handler does not also
                // run.
                MainActivity.longclick();
                return true;
            }
        });

        // multi mode CheckBox
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the box itself toggles the selection the same way a row tap does in
                // check mode; the widget flips its own checked state.
                String temp = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES).toString()
                        + "/Screenshots/" + image_name;
                if (choice.contains(image_name)) {
                    int index = choice.indexOf(image_name);
                    choice.remove(index);
                    int index2 = choice2.indexOf(temp);
                    choice2.remove(index2);
                } else {
                    choice.add(image_name);
                    choice2.add(temp);
                }

            }

        });

        // choice is null until multi() is first called. A row is deleted only when its image name
        // is selected and the mode is 2.
        if (choice != null) {
            if (choice.contains(image_name) && isMulti == 2) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                String key = pref.getString(
                        MainActivity.KEY_NAME, "");
                Uri deleteUri = ArticleContract.Articles.buildArticlesUri();
                // Soft delete: the row with this _id gets deleted=1 rather than being removed, so
                // a reload of the not-deleted query drops it from the grid.
                ContentProviderOperation.Builder builder =
                        ContentProviderOperation.newUpdate(deleteUri)
                        .withSelection("_id= ?", new String[] {Long.toString(_id)})
                        .withValue("deleted", 1);
                ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

                batch.add(builder.build());

                try {
                    // Failures are only printed; the reload below still runs.
                    mContext.getContentResolver().applyBatch(ArticleContract.CONTENT_AUTHORITY, batch);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }

                // mFragment must be an ArticlesFragment, otherwise this cast throws
                // ClassCastException.
                ArticlesFragment articlesFragment = (ArticlesFragment) mFragment;
                articlesFragment.reloadArticleData();

                // The saved token from KEY_NAME (empty by default) is sent as "Token <key>". On
                // success the local row is removed by its server id; on failure nothing happens
                // and the row stays soft-deleted.
                if (AccountUtils.isLoggedIn(mContext) && is_synced) {
                    AsyncHttpClient client = new AsyncHttpClient();
                    client.addHeader(
                            "Authorization",
                            "Token " + key);
                    RequestParams params = new RequestParams();

                    String delete_url = "https://api.example:7014/article/rest_api/articles/" + article_id;
                    client.delete(mContext, delete_url, null, params, new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            deleteArticle(article_id);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        }
                    });
                }

                // Unchecks the box of the view bound in this call.
                check.setChecked(false);
            } else if (choice.isEmpty()) {
            }
        }
        if (isMulti == 2) {
            check.setVisibility(View.INVISIBLE);
        }
    }


    Button share;

    /**
     * Hard-deletes the local row addressed by the server id through buildArticleUri; errors are
     * only printed.
     */
    private void deleteArticle(int article_id) {
        Uri deleteUri = ArticleContract.Articles.buildArticleUri(Long.toString(article_id));
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newDelete(deleteUri);
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        batch.add(builder.build());

        try {
            mContext.getContentResolver().applyBatch(ArticleContract.CONTENT_AUTHORITY, batch);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }
}
