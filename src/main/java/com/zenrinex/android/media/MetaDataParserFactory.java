package com.zenrinex.android.media;

import android.os.Handler;

import com.zenrinex.android.media.internal.MediaParser;
import com.zenrinex.android.media.internal.MediaParserFactory;

import java.io.IOException;

/**
 * The factory class to create media parser.
 * 
 * @see com.zenrinex.android.media.MetaDataParser
 */

public class MetaDataParserFactory {
	/**
	 * Every overload delegates to MediaParserFactory.createParser and returns null when it throws
	 * IOException.
	 */
	private static final String TAG = "MetaDataParserFactory";
    private final static boolean LOGS_ENABLED = true;

    /**
     * Create MetaDataParser with DataSource URI
     * <p>It is mainly used to parse local file
     * 
     * @param uri
     * @return MetaDataParser
     */
	public static MetaDataParser create(String uri) {
		MediaParser parser = null;
		try {
			// Offsets 0 and Long.MAX_VALUE span the whole source, and -1 is passed when no read
			// buffer size is given.
			parser = MediaParserFactory.createParser(uri, Long.valueOf(0), Long.valueOf(Long.MAX_VALUE), -1, null, null);
			releaseParser(parser);
		} 
		catch (IOException e) {
			parser = null;
		}
		
		return parser;
	}

    /**
     * Create MetaDataParser with DataSource uri
     * <p>It is mainly used to parse local file
     * 
     * @param uri
     * @param readBufferSize
     *            - the size of buffer block
     * @return MetaDataParser
     */
	public static MetaDataParser create(String uri, int readBufferSize) {
		MediaParser parser = null;
		try {
			parser = MediaParserFactory.createParser(
					uri,
					Long.valueOf(0),
					Long.valueOf(Long.MAX_VALUE),
					readBufferSize,
					null,
					null);
			
			releaseParser(parser);
		} 
		catch (IOException e) {
			parser = null;
		}
		
		return parser;
	}

    /**
     * Create MetaDataParser with DataSource start offset end offset. 
     * <p> 
     * It is mainly used to parse local file
     * 
     * @param uri
     * @param startOffset
     * @param endOffset
     * @return MetaDataParser
     */
	public static MetaDataParser create(String uri, Long startOffset, Long endOffset) {
		MediaParser parser = null;
		try {
			parser = MediaParserFactory.createParser(uri, startOffset, endOffset, -1, null, null);
			releaseParser(parser);
		} 
		catch (IOException e) {
			parser = null;
		}
		
		return parser;
	}

    /**
     * Create MetaDataParser with DataSource start offset end offset. 
     * <p> 
     * It is mainly used to parse local file
     * 
     * @param uri
     * @param startOffset
     * @param endOffset
     * @param readBufferSize
     *            - the size of buffer block
     * @return MetaDataParser
     */
	public static MetaDataParser create(String uri, Long startOffset, Long endOffset, int readBufferSize) {
		MediaParser parser = null;
		try {
			// The caller's offsets are passed through unchanged as boxed Long values.
			parser = MediaParserFactory.createParser(uri, startOffset, endOffset, readBufferSize, null, null);
			releaseParser(parser);
		} catch (IOException e) {
			parser = null;
		}
		return parser;
	}

    /**
     * Create MetaDataParser with DataSource start offset end offset. 
     * <p> 
     * It is mainly used to parse local file
     * 
     * @param uri
     * @param startOffset
     * @param endOffset
     * @param bufferSize
     *            - the size of buffer block
     * @param notify
     *            - the handler passed on to the parser
     * @return MetaDataParser
     */
	public static MetaDataParser create(String uri, Long startOffset, Long endOffset, int bufferSize, Handler notify) {
		MediaParser parser = null;
		try {
			// Only this overload passes a Handler. The other overloads pass null for it, and every
			// overload passes null for the last argument.
			parser = MediaParserFactory.createParser(uri, startOffset, endOffset, bufferSize, notify, null);
			releaseParser(parser);
		} catch (IOException e) {
			parser = null;
		}
		
		return parser;
	}

    /**
     * release the parser
     * 
     * @param parser
     *            - the MetaDataParser
     */
	private static void releaseParser(MetaDataParser parser) {
		// Tolerates a null parser.
		if (parser != null) {
			parser.release();
		}
	}
}
