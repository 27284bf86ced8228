package com.dranotia.dressn;

/**
 * One capture read from a .meta file: its page, image file, meta file and server id (-1 until synced).
 */
public class CaptureItem {
    public String title;
    public String url;
    public String path;
    public String self_path;
    public int id;
}
