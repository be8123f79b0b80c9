/*
 * Maps a file extension to a MIME type. The static block fills a local table once at class load,
 * and the table is only read afterwards. getMimeType lowercases the extension, checks that table
 * first, then asks Android's MimeTypeMap.
 */
package com.quabevik.libmarsview.utils;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * File extension (without the dot) to MIME type: the web types a page loads, then the platform's table; anything
 * unknown, and the empty extension, is "application/octet-stream".
 */
public class MimeTypes {

    private static final String DEFAULT = "application/octet-stream";
    private static final Map<String, String> TYPES = new HashMap<String, String>();

    static {
        TYPES.put("html", "text/html");
        TYPES.put("htm", "text/html");
        TYPES.put("css", "text/css");
        TYPES.put("js", "application/javascript");
        TYPES.put("json", "application/json");
        TYPES.put("txt", "text/plain");
        TYPES.put("xml", "text/xml");
        TYPES.put("png", "image/png");
        TYPES.put("jpg", "image/jpeg");
        TYPES.put("jpeg", "image/jpeg");
        TYPES.put("gif", "image/gif");
        TYPES.put("webp", "image/webp");
        TYPES.put("svg", "image/svg+xml");
        TYPES.put("ico", "image/x-icon");
        TYPES.put("woff", "font/woff");
        TYPES.put("woff2", "font/woff2");
        TYPES.put("ttf", "font/ttf");
        TYPES.put("mp3", "audio/mpeg");
        TYPES.put("mp4", "video/mp4");
        TYPES.put("pdf", "application/pdf");
        TYPES.put("apk", "application/vnd.android.package-archive");
    }

    public static String getMimeType(String ext) {
        if (ext == null || ext.length() == 0) {
            return DEFAULT;
        }
        // Locale.US keeps lowercasing stable under locales such as Turkish; e.g. "PNG" becomes
        // "png", which gives image/png.
        String lower = ext.toLowerCase(Locale.US);
        String type = TYPES.get(lower);
        if (type == null) {
            // Only reached on a miss in the local table, so local entries take precedence over the
            // platform's.
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lower);
        }
        return type != null ? type : DEFAULT;
    }
}
