package com.draronex.appcore.database;

/**
 * A row of try_out: how many times the diagnosis package id has been started without activation.
 */
public final class TryoutModel {
    public String dpkg_id;
    public Integer times;
}
