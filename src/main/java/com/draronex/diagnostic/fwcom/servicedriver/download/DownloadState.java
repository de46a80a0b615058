/*
 * States of a DownloadLog record; new logs start at DOWN_STATE_CREATE.
 */
package com.draronex.diagnostic.fwcom.servicedriver.download;

public enum DownloadState {
    DOWN_STATE_CREATE,
    DOWN_STATE_UPDATE,
    DOWN_STATE_DELETE,
    DOWN_STATE_QUERY,
    DOWN_STATE_FINISH
}
