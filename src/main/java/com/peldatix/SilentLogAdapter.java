/*
 * Log adapter for the Logger library whose isLoggable always returns false, so nothing routed
 * through it is printed.
 */
package com.peldatix;

import androidx.annotation.Nullable;

import com.orhanobut.logger.AndroidLogAdapter;

public final class SilentLogAdapter extends AndroidLogAdapter {
    @Override
    public final boolean isLoggable(int priority, @Nullable String tag) {
        return false;
    }
}
