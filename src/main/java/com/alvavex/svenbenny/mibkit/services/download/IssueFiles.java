/*
 * Holds an issue's remote listing: the issue file, per-vertical files and asset lists, shared
 * files and an optional archive. The collections start empty and the file fields start null.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import java.util.ArrayList;
import java.util.HashMap;

import remote.zip.client.RemoteFile;

public final class IssueFiles {
    public RemoteFile issueFile;
    public HashMap<String, RemoteFile> verticalFiles;
    public HashMap<String, ArrayList<RemoteFile>> verticalAssets;
    public ArrayList<RemoteFile> sharedFiles;
    public RemoteFile archiveFile;

    public IssueFiles() {
        this.verticalFiles = new HashMap<>();
        this.verticalAssets = new HashMap<>();
        this.sharedFiles = new ArrayList<>();
    }
}
