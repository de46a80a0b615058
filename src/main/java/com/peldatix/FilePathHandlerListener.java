/*
 * Screenshot listener that only keeps a reference to its FilePathHandler and overrides no listener
 * methods itself.
 */
package com.peldatix;

import screenshot.ScreenshotListener;

public final class FilePathHandlerListener implements ScreenshotListener {

    public final FilePathHandler owner;

    public FilePathHandlerListener(final FilePathHandler owner){
        this.owner = owner;
    }


}
