package com.zenrinex.android.media.internal;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;

/**
 * Creates the parser for a URI: RTPParser over an RTSP session for rtsp://, the MP4 parser over an
 * HTTP resource for http:// and over a local file (path or file://) otherwise. The returned parser
 * has parsed its source; a source it cannot parse is an IOException.
 */
public class MediaParserFactory {

    /**
     * start and end bound the bytes of the source that are read; bufferSize is the RTSP buffer
     * size (-1 = default); notify receives message 7 on I/O errors; context is the context the
     * RTSP connection binds its sockets with (may be null for files).
     */
    public static MediaParser createParser(String uri, Long start, Long end, int bufferSize,
            Handler notify, Context context) throws IOException {
        if (uri == null) {
            throw new IOException("no uri");
        }
        long from = start != null ? start : 0;
        long to = end != null ? end : Long.MAX_VALUE;
        if (uri.startsWith("rtsp://")) {
            int length = to - from < Integer.MAX_VALUE ? (int) (to - from) : -1;
            return new RTPParser(new RtspBufferedDataSource(uri, from, length, bufferSize, notify, null, context));
        }
        DataSource source;
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            source = new HttpDataSource(uri, from, to, notify);
        } else {
            source = new FileDataSource(uri.startsWith("file://") ? uri.substring(7) : uri, from, to);
        }
        MediaParser parser = new Mp4Parser(source);
        if (!parser.parse()) {
            parser.release();
            throw new IOException("not a playable MP4: " + uri);
        }
        return parser;
    }
}
