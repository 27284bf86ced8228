/*
 * Creates the SQLite database that holds the articles table and passes the current schema version
 * to SQLiteOpenHelper. The helper runs onCreate the first time the database is opened. A static
 * helper removes the database file entirely.
 */
package com.dranotia.dressn.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.dranotia.dressn.provider.ArticleContract.ArticlesColumns;

/**
 * Helper for managing the {@link SQLiteDatabase} that stores articles.
 */
public class ArticleDatabase extends SQLiteOpenHelper {

    private final Context mContext;

    private static final String DATABASE_NAME = "article.db";

    // NOTE: carefully update onUpgrade() when bumping database versions to make
    // sure user data is saved.

    private static final int VER_INITIAL_RELEASE = 1;
    /**
     * SQLiteOpenHelper receives this version. Raising it makes the helper call onUpgrade on
     * databases that already exist.
     */
    private static final int CUR_DATABASE_VERSION = VER_INITIAL_RELEASE;

    interface Tables {
        String ARTICLES = "articles";
    }

    public ArticleDatabase(Context context) {
        super(context, DATABASE_NAME, null, CUR_DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint on the server ID uses ON CONFLICT REPLACE, so inserting an article
        // whose server ID already exists replaces the old row. Rows whose server ID is still null
        // never conflict, because SQLite treats nulls as distinct. New rows start unsynced and not
        // deleted, and SQLite fills in the creation time.
        db.execSQL("CREATE TABLE "+ Tables.ARTICLES + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ArticlesColumns.ARTICLE_ID + " INTEGER,"
                + ArticlesColumns.ARTICLE_TITLE + " TEXT,"
                + ArticlesColumns.ARTICLE_PATH + " TEXT,"
                + ArticlesColumns.ARTICLE_URL + " TEXT,"
                + ArticlesColumns.ARTICLE_CONTENT + " TEXT,"
                + ArticlesColumns.ARTICLE_IMAGE_NAME + " TEXT,"
                + ArticlesColumns.ARTICLE_IMAGE_URL + " TEXT,"
                + ArticlesColumns.ARTICLE_IMAGE_ID + " INTEGER,"
                + ArticlesColumns.ARTICLE_CATEGORY_ID + " INTEGER,"
                + ArticlesColumns.ARTICLE_CREATED_AT + " DATETIME DEFAULT CURRENT_TIMESTAMP,"
                + ArticlesColumns.ARTICLE_IS_SYNCED + " BOOLEAN DEFAULT 0,"
                + ArticlesColumns.DELETED + " BOOLEAN DEFAULT 0,"
                + "UNIQUE ("+ArticlesColumns.ARTICLE_ID+") ON CONFLICT REPLACE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Deletes the database file by name, so the next open recreates the table through onCreate.
     */
    public static void deleteDatabase(Context context) {
        context.deleteDatabase(DATABASE_NAME);
    }
}
