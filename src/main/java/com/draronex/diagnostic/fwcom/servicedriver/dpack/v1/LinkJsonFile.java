/*
 * Finds a link entry in a JSON array file by package id. Each call rereads and reparses the whole
 * file.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack.v1;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import app.archive.FileUtils;

import java.io.File;
import java.util.List;

public class LinkJsonFile {
	private String jsonFile;

	public LinkJsonFile(String jsonFile) {
		this.jsonFile = jsonFile;
	}

	public boolean exists() {
		return FileUtils.isPathExists(jsonFile);
	}

	/**
	 * Returns the first item whose path ends with id. This is a suffix match, so "12" also matches
	 * ".../A12". An empty id, an empty file or no match gives null.
	 */
	public LinkJsonItem getItemByPackageId(String id) {
		if (TextUtils.isEmpty(id)) {
			return null;
		}
		String json = FileUtils.readFileToString(new File(jsonFile), "UTF-8");
		if (TextUtils.isEmpty(json)) {
			return null;
		}

		List<LinkJsonItem> items = JSON.parseArray(json, LinkJsonItem.class);

		if (items == null || items.size() == 0) {
			return null;
		}
		LinkJsonItem linkJsonItem = null;
		for (LinkJsonItem item : items) {
			if (item.getPath().endsWith(id)) {
				linkJsonItem = item;
				break;
			}
		}
		items.clear();
		return linkJsonItem;

	}
}
