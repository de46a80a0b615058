/*
 * Bean for one element of the link JSON array, filled by fastjson through its setters. Lookups
 * match on path, and menu and pdf are carried along with it.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack.v1;

import java.io.Serializable;

public class LinkJsonItem implements Serializable {
	private String menu;
	private String path;
	private String pdf;

	public String getMenu() {
		return this.menu;
	}

	public String getPath() {
		return this.path;
	}

	public String getPdf() {
		return this.pdf;
	}

	public void setMenu(String menu) {
		this.menu = menu;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setPdf(String pdf) {
		this.pdf = pdf;
	}
}
