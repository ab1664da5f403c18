package com.zenrinex.madv.common;

/**
 * The object name an upload is stored under.
 */
public class FDSParam {

    private final String filename;

    public FDSParam(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }
}
