/*
 * Defines the names shared by the article content provider, its database and the sync code: the
 * provider authority and base URI, the article column names, URI builders, MIME types, and
 * ready-made sort and selection strings. Articles combines these column names with the platform's
 * _ID column, so callers can reach every column through one class.
 */
package com.dranotia.dressn.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the article content provider: authority, URIs, column names,
 * selections and sort orders.
 */
public class ArticleContract {

    public static final String CONTENT_AUTHORITY = "com.dranotia.dressn";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    private static final String PATH_ARTICLES = "articles";
    private static final String PATH_CLIENT = "client";
    private ArticleContract() {
    }

    /**
     * Column names of the articles table. ArticleDatabase builds the table from these same
     * constants, so renaming one changes the stored schema.
     */
    interface ArticlesColumns {
        /**
         * Server-side article ID
         */
        String ARTICLE_ID = "id";

        String ARTICLE_TITLE = "title";
        String ARTICLE_PATH = "path";
        String ARTICLE_URL = "url";
        String ARTICLE_CONTENT = "content";
        String ARTICLE_IMAGE_NAME = "image_name";
        String ARTICLE_IMAGE_URL = "image_url";
        String ARTICLE_CREATED_AT = "created_at";
        String ARTICLE_IMAGE_ID = "screenshot_image_id";
        String ARTICLE_CATEGORY_ID = "category_id";

        String ARTICLE_IS_SYNCED = "is_synced";
        String DELETED = "deleted";
    }

    public static class Articles implements ArticlesColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_ARTICLES).build();

        public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.article";

        public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.article";

        /**
         * Appends the ID as a path segment, so "57" gives the base URI followed by articles/57.
         */
        public static final Uri buildArticleUri(String articleId) {
            return CONTENT_URI.buildUpon().appendPath(articleId).build();
        }

        /**
         * Produces the same shape as buildArticleUri, with the image name as the last segment
         * under the articles path.
         */
        public static final Uri buildClientArticleUri(String articleImageName) {
            return CONTENT_URI.buildUpon().appendPath(articleImageName).build();
        }

        public static final Uri buildArticlesUri() {
            return CONTENT_URI;
        }

        /**
         * Sorts newest first. With LAST_SYNCED_SELECTION, the first row then carries the highest
         * server ID.
         */
        public static final String SORT_BY_CREATE_AT = ArticlesColumns.ARTICLE_CREATED_AT + " DESC" + ";";
        public static final String SORT_BY_ARTICLE_ID_REVERSE = ArticlesColumns.ARTICLE_ID + " DESC" + ";";

        public static final String NOT_SYNCED_SELECTION = Articles.ARTICLE_IS_SYNCED
                + " = 0";
        public static final String LAST_SYNCED_SELECTION = Articles.ARTICLE_ID
                + " IS NOT NULL";
        public static final String NOT_DELETED_SELECTION = Articles.DELETED
                + " = 0";

        /** Read {@link ArticlesColumns#ARTICLE_ID} from {@link Articles} {@link Uri}. */
        public static String getArticleId(Uri uri) {
            // Index 1 is the segment after the articles path. For .../articles/57 the segments are
            // articles and 57, so this returns "57". A URI with only one segment makes get(1)
            // throw.
            return uri.getPathSegments().get(1);
        }
    }
}
