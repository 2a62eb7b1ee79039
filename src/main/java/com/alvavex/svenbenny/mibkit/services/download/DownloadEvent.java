package com.alvavex.svenbenny.mibkit.services.download;

/**
 * One download event for the notifier. Type 0 is an issue's metadata, 1 one of its verticals and
 * 2 the whole issue; id is always the issue URL.
 */
public final class DownloadEvent {
    public final int type;
    public final String id;
    public final String vertical;

    public DownloadEvent(int type, String id) {
        this(type, id, null);
    }

    public DownloadEvent(int type, String id, String vertical) {
        this.type = type;
        this.id = id;
        this.vertical = vertical;
    }
}
