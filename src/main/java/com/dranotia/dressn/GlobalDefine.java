/*
 * Holds the server endpoints as string constants, each path appended to URL_BASE. The base ends in
 * a slash, so the paths start without one. The image prefix is not built from the base and has its
 * own host.
 */
package com.dranotia.dressn;

public abstract class GlobalDefine {
	public static final String URL_BASE = "https://api.example:7014/";
	public static final String URL_SIGNUP = URL_BASE + "user/rest_api/users";
	public static final String URL_USERNAME_CHECK = URL_BASE + "user/rest_api/users/username_check";
	public static final String URL_EMAIL_CHECK = URL_BASE + "user/rest_api/users/email_check";
	public static final String URL_LOGIN = URL_BASE + "user/rest_api/users/login";
	public static final String URL_ME = URL_BASE + "user/rest_api/users/me";

    /* Article */
	public static final String URL_ARTICLE = URL_BASE + "article/rest_api/articles";
	public static final String URL_ARTICLE_CREATE_MULTIPLE = URL_BASE + "article/rest_api/articles/create_multiple";
	public static final String URL_ARTICLE_NOT_SYNCED = URL_BASE + "article/rest_api/articles/notsynced_list";
	public static final String URL_UPLOAD_IMAGE = URL_BASE + "article/rest_api/screenshot_images/upload_image";
	public static final String URL_IMAGE_PREFIX = "http://media.example/media/screenshot_image";

}
