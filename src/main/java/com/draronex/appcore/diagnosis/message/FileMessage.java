package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * File selection screen (code 7): the folder's entries, folders first, and how they may be picked.
 */
public class FileMessage implements Serializable {
    public static class FileItem implements Serializable {
        public String name;
        public boolean isFolder;
    }

    public String title;
    public String folderPath;
    public boolean canInput;
    public boolean notifyWhenSelectFile;
    public boolean canMultiSelected;
    public boolean selectAll;
    public String[] mustSelectedFiles;
    public String prompt;
    public String defaultValue;
    public FileItem[] items;
}
