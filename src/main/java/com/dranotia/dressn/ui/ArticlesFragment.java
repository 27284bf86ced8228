/*
 * Shows the non-deleted articles in a staggered grid through ArticleAdapter and passes articles
 * not yet synced to ArticleUploader. Two cursor loaders query the same articles URI and are told
 * apart by token. The show cursor feeds the adapter, and the upload cursor is handed to the
 * uploader, which is then started. Loaders start in onActivityCreated, which also starts the
 * downloader, and after a pause onResume restarts both. The adapter calls reloadArticleData after
 * deleting rows.
 */
package com.dranotia.dressn.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.etsy.android.grid.StaggeredGridView;
import com.dranotia.dressn.MainActivity;
import com.dranotia.dressn.R;
import com.dranotia.dressn.provider.ArticleContract;
import com.dranotia.dressn.sync.ArticleDownloader;
import com.dranotia.dressn.sync.ArticleUploader;

public class ArticlesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
        , SwipeRefreshLayout.OnRefreshListener {
    SwipeRefreshLayout swipeRefreshLayout;
    private StaggeredGridView collectionView;
    private ArticleAdapter articleAdapter;
    private Context mAppContext;
    private Cursor mShowCursor;
    private Cursor mUploadCursor;
    /**
     * Set in onPause so onResume can tell a real resume from the first start.
     */
    private boolean mWasPaused = false;
    private SharedPreferences pref;

    /**
     * The tokens double as loader ids, and PROJECTION carries every column that
     * ArticleAdapter.bindView reads by name.
     */
    private interface ArticlesQuery {
        int SHOW_TOKEN = 0x0;
        int UPLOAD_TOKEN = 0x1;
        String[] PROJECTION = {
            "_id",
                "id",
                "title",
                "path",
                "url",
                "content",
                "image_name",
                "image_url",
                "category_id",
                "created_at",
                "is_synced"};
    }

    View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onRefresh() {
        Log.d("Refresh", "Dddd");
        // Clears the refresh spinner after 5000 ms without reloading any data.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 5000);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(0);
        ((MainActivity) activity).mTitle = "Screenshots";

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_collection, container, false);

        collectionView = (StaggeredGridView) rootView.findViewById(R.id.list);

        pref = PreferenceManager.getDefaultSharedPreferences(
                getActivity().getApplicationContext());

        reloadArticleData();

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swype_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // This listener replaces the fragment set as listener above; a pull restarts the show
        // loader and hides the spinner at once, before the new cursor arrives.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d("refresh","fresh><");
                reloadArticleData();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The application context is what the adapter, uploader and downloader receive, so none of
        // them holds the activity.
        mAppContext = getActivity().getApplicationContext();

        // initLoader reuses a loader already running under the same id instead of querying again.
        getLoaderManager().initLoader(ArticlesQuery.SHOW_TOKEN, null, this);

        getLoaderManager().initLoader(ArticlesQuery.UPLOAD_TOKEN, null, this);

        ArticleDownloader articleDownloader = ArticleDownloader.getInstance(mAppContext);
        articleDownloader.maybeStartDownloadArticles();
    }

    /*
     * Remember the pause so that data is reloaded and pending articles uploaded on resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        mWasPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mWasPaused) {
            mWasPaused = false;
            reloadArticleData();
            maybeUploadArticles();
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        CursorLoader loader = null;

        switch (id) {
            case ArticlesQuery.SHOW_TOKEN:
                final Uri articlesUri = ArticleContract.Articles.buildArticlesUri();
                loader = new CursorLoader(getActivity(),
                        articlesUri, ArticlesQuery.PROJECTION,
                        ArticleContract.Articles.NOT_DELETED_SELECTION,
                        null,
                        ArticleContract.Articles.SORT_BY_CREATE_AT);
                break;
            case ArticlesQuery.UPLOAD_TOKEN:
                final Uri uploadArticlesUri = ArticleContract.Articles.buildArticlesUri();
                loader = new CursorLoader(getActivity(),
                        uploadArticlesUri, ArticlesQuery.PROJECTION,
                        ArticleContract.Articles.NOT_SYNCED_SELECTION,
                        null,
                        ArticleContract.Articles.SORT_BY_CREATE_AT);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Results that arrive after the fragment has lost its activity are dropped.
        if (getActivity() == null) {
            return;
        }
        switch (loader.getId()) {
            case ArticlesQuery.SHOW_TOKEN:
                // The previous cursor is closed only when a different one replaces it, so
                // redelivery of the same cursor does not close live data.
                if (mShowCursor != null && mShowCursor != cursor) {
                    mShowCursor.close();
                }
                mShowCursor = cursor;
                updateCollectionView();
                break;
            case ArticlesQuery.UPLOAD_TOKEN:
                if (mUploadCursor != null && mUploadCursor != cursor) {
                    mUploadCursor.close();
                }
                mUploadCursor = cursor;
                // Each new cursor of not-synced articles goes to the uploader singleton, which is
                // started right away.
                ArticleUploader articleUploader = ArticleUploader.getInstance(mAppContext);
                articleUploader.setCursor(mUploadCursor);
                articleUploader.startUploadArticles();
            default:
                break;
        }


    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (getActivity() == null) {
            return;
        }
        switch (loader.getId()) {
            case ArticlesQuery.SHOW_TOKEN:
                // Drops the show cursor from the adapter so it no longer reads a cursor the loader
                // is releasing.
                articleAdapter.changeCursor(null);
                break;
            default:
                break;
        }

    }

    /**
     * restartLoader discards the current loader and queries again, unlike initLoader, so rows
     * soft-deleted by the adapter disappear.
     */
    public void reloadArticleData() {
        getLoaderManager().restartLoader(ArticlesQuery.SHOW_TOKEN, null, this);
    }

    private void maybeUploadArticles() {
        getLoaderManager().restartLoader(ArticlesQuery.UPLOAD_TOKEN, null, this);
    }

    private void updateCollectionView() {
        if (mShowCursor != null) {
            // Rewinds the cursor to before the first row before handing it on.
            mShowCursor.moveToPosition(-1);
            int itemCount = mShowCursor.getCount();
            // The first cursor creates the adapter; later ones swap the cursor in and reattach the
            // adapter if the grid holds a different one, as after the view is recreated.
            if (articleAdapter == null) {
                articleAdapter = new ArticleAdapter(mAppContext, mShowCursor, this);
                collectionView.setAdapter(articleAdapter);
            } else {
                articleAdapter.changeCursor(mShowCursor);
                articleAdapter.notifyDataSetChanged();
                if (collectionView.getAdapter() != articleAdapter) {
                    collectionView.setAdapter(articleAdapter);
                }

            }
        }

    }


}
