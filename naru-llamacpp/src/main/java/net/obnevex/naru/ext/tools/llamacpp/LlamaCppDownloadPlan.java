/*
 * Immutable description of a multi-file download: a list of file-name/URL pairs, plus the name of
 * the file that counts as the main one.
 */
package net.obnevex.naru.ext.tools.llamacpp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plan describing a set of files to download, with the name of the main file.
 */
public class LlamaCppDownloadPlan {
    public static class FileEntry {
        private final String fileName;
        private final String url;

        public FileEntry(String fileName, String url) {
            this.fileName = fileName;
            this.url = url;
        }

        public String getFileName() { return fileName; }
        public String getUrl() { return url; }
    }

    private final String mainFileName;
    private final List<FileEntry> files;

    public LlamaCppDownloadPlan(String mainFileName, List<FileEntry> files) {
        this.mainFileName = mainFileName;
        // The caller's list is copied before it is wrapped, so later changes to that list do not
        // reach the plan. A null list throws NullPointerException here.
        this.files = Collections.unmodifiableList(new ArrayList<>(files));
    }

    public String getMainFileName() { return mainFileName; }
    public List<FileEntry> getFiles() { return files; }
}
