/*
 * Serves the articles table through content uris. For an articles/{id} uri, selection and
 * selectionArgs rewrite the caller's query so that the id becomes the first bound argument, and
 * query, update and delete all pass through them. Each write notifies the uri it was given, and
 * query registers its cursor on that uri, so observers of that uri learn of changes. applyBatch
 * wraps the base class's one-by-one operations in a single database transaction.
 */
package com.dranotia.dressn.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The articles table for articles and articles/{id}, where id is the server-side article id.
 * Cursors follow the uri they were queried with, and every change notifies it.
 */
public class ArticleProvider extends ContentProvider {

    private ArticleDatabase mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new ArticleDatabase(getContext());
        return true;
    }

    private static boolean isItem(Uri uri) {
        // The uri articles has one path segment, while articles/42 has two.
        return uri.getPathSegments().size() > 1;
    }

    /** Narrows the selection to the server id of an articles/{id} uri. */
    private static String selection(Uri uri, String selection) {
        if (!isItem(uri)) {
            return selection;
        }
        // The id test comes first so that it binds to args[0]. The caller's clause is
        // parenthesised so that an OR inside it cannot escape the id test; for example, "title =
        // ?" becomes ARTICLE_ID = ? AND (title = ?).
        return TextUtils.isEmpty(selection) ? ArticleContract.Articles.ARTICLE_ID + " = ?"
                : ArticleContract.Articles.ARTICLE_ID + " = ? AND (" + selection + ")";
    }

    private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
        if (!isItem(uri)) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        // Puts the uri's id first to match the leading placeholder; the caller's args follow in
        // their original order.
        args[0] = ArticleContract.Articles.getArticleId(uri);
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    @Override
    public String getType(Uri uri) {
        return isItem(uri) ? ArticleContract.Articles.CONTENT_ITEM_TYPE : ArticleContract.Articles.CONTENT_TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mOpenHelper.getReadableDatabase().query(ArticleDatabase.Tables.ARTICLES, projection,
                selection(uri, selection), selectionArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insertOrThrow throws when the row cannot be inserted, so a failed insert neither
        // notifies nor returns a uri.
        mOpenHelper.getWritableDatabase().insertOrThrow(ArticleDatabase.Tables.ARTICLES, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        // The returned uri is built from the ARTICLE_ID value, not from the uri passed in.
        return ArticleContract.Articles.buildArticleUri(values.getAsString(ArticleContract.Articles.ARTICLE_ID));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().update(ArticleDatabase.Tables.ARTICLES, values,
                selection(uri, selection), selectionArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().delete(ArticleDatabase.Tables.ARTICLES,
                selection(uri, selection), selectionArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** Applies the operations in one transaction. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The base class runs each operation through insert, update or delete on this same
            // database, so they all join this transaction. If any operation throws,
            // setTransactionSuccessful is skipped and endTransaction rolls all of them back.
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }
}
