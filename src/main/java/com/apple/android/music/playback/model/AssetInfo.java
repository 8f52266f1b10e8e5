/*
 * Holds one asset's metadata, filled either by the three-argument constructor and the setters or
 * from a .nfo stream by readFrom. Id, quality and type have no setters, so only those two routes
 * set them.
 */
package com.apple.android.music.playback.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Where an asset of an item is and what it is. The cache keeps one per asset in a .nfo file, read
 * by {@link #readFrom(InputStream)}: a properties file with the keys id, type, quality, url,
 * playlistUrl, flavor, extension, fileSize and fairPlay.
 */
public final class AssetInfo {

    private long id;
    private String quality;
    private int type;
    private String url;
    private String playlistUrl;
    private String flavor;
    /**
     * Starts as an empty string rather than null, and readFrom also falls back to an empty string.
     */
    private String extension = "";
    /**
     * -1 marks an unknown size until a setter or readFrom gives a real one.
     */
    private long fileSize = -1;
    private boolean fairPlay;

    /**
     * Leaves id and type at 0 and the strings null, for readFrom to fill.
     */
    public AssetInfo() {
    }

    public AssetInfo(long id, String quality, int type) {
        this.id = id;
        this.quality = quality;
        this.type = type;
    }

    /**
     * Reads the metadata; a missing fileSize stays -1 (unknown).
     *
     * @throws IOException when the stream can't be read or a number in it is malformed
     */
    public void readFrom(InputStream in) throws IOException {
        Properties properties = new Properties();
        properties.load(in);
        // Missing keys fall back to 0, 0 and -1. If a number is malformed, say id=42 with
        // fileSize=abc, id and type already hold 42 and 0 when the IOException is thrown, and the
        // remaining fields, fileSize among them, keep their old values.
        try {
            id = Long.parseLong(properties.getProperty("id", "0"));
            type = Integer.parseInt(properties.getProperty("type", "0"));
            fileSize = Long.parseLong(properties.getProperty("fileSize", "-1"));
        } catch (NumberFormatException e) {
            throw new IOException(e);
        }
        quality = properties.getProperty("quality");
        url = properties.getProperty("url");
        playlistUrl = properties.getProperty("playlistUrl");
        flavor = properties.getProperty("flavor");
        extension = properties.getProperty("extension", "");
        // Only a case-insensitive "true" sets the flag; a missing key gives false.
        fairPlay = Boolean.parseBoolean(properties.getProperty("fairPlay"));
    }

    public long getId() {
        return id;
    }

    public String getQuality() {
        return quality;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPlaylistUrl() {
        return playlistUrl;
    }

    public void setPlaylistUrl(String playlistUrl) {
        this.playlistUrl = playlistUrl;
    }

    public String getFlavor() {
        return flavor;
    }

    public void setFlavor(String flavor) {
        this.flavor = flavor;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isFairPlay() {
        return fairPlay;
    }

    public void setFairPlay(boolean fairPlay) {
        this.fairPlay = fairPlay;
    }
}
