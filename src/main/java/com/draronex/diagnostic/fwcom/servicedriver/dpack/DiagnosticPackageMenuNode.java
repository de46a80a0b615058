/*
 * Builds and searches a tree of menu nodes: folder nodes mirror the segments of slash-separated
 * install paths, and app nodes hold a package. upsertFolderNode walks down one segment at a time,
 * matching each child's full path and creating any folder that is missing. upsertNode then turns
 * the deepest node into an app node. findNodeFromRoot resolves a path by matching child text
 * instead, and only from a node whose text is "/". findDiagnosticPackage searches depth-first by
 * application id, and the tree converts to and from JSON through fastjson or to a compact
 * hand-built string.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DiagnosticPackageMenuNode implements Serializable {
	/**
	 * Values for type: upsertFolderNode creates NODE_FOLDER nodes, and upsertNode changes its
	 * target to NODE_APP.
	 */
	public static final byte NODE_APP = (byte) 1;
	public static final byte NODE_FOLDER = (byte) 0;

	/**
	 * May be null. The lookup and listing methods treat null and an empty list the same way.
	 */
	private ArrayList<DiagnosticPackageMenuNode> children;
	private boolean hasVirtualPackages;

	private DiagnosticPackageInfo packageInfo;
	/**
	 * Within this class, only upsertFolderNode sets this, on the folders it creates.
	 */
	private DiagnosticPackageMenuNode parent;
	/**
	 * Full path from the root, such as "/a/b". upsertFolderNode matches on this; isRootNode
	 * expects "/".
	 */
	private String path;
	private int rts;
	private String text;
	private byte type;
	private int upgc;

	public DiagnosticPackageMenuNode() {
	}

	/**
	 * A null or empty path returns tree without checking it. Otherwise "a/b/" becomes "/a/b/",
	 * then "/a/b", then the segments ["a","b"], and each segment descends to the first child whose
	 * text equals it. tree must be non-null here.
	 */
	public static DiagnosticPackageMenuNode findNodeFromRoot(DiagnosticPackageMenuNode tree, String targetPath) {
		if (TextUtils.isEmpty(targetPath)) {
			return tree;
		}
		if (!targetPath.startsWith("/")) {
			targetPath = "/" + targetPath;
		}

		// Path lookups only start from a node whose text is "/"; any other starting node gives
		// null.
		if (!tree.getText().equals("/")) {
			return null;
		}
		if (targetPath.equals("/")) {
			return tree;
		}
		if (targetPath.endsWith("/")) {
			// drop the trailing slash
			targetPath = targetPath.substring(0, targetPath.length() - 1);
		}
		// Doubled slashes give empty segments, which match only a child with empty text.
		String[] split = targetPath.substring(1).split("/");
		DiagnosticPackageMenuNode cur = tree;
		for (int i = 0; i < split.length; i++) {
			ArrayList<DiagnosticPackageMenuNode> children = cur.getChildren();
			if (children == null || children.size() == 0) {
				cur = null;
				break;
			}
			// a segment without a matching child gives null
			DiagnosticPackageMenuNode next = null;
			for (DiagnosticPackageMenuNode child : children) {
				if (child.getText().equals(split[i])) {
					next = child;
					break;
				}
			}
			cur = next;
			if (cur == null) {
				break;
			}
		}

		return cur;
	}

	/**
	 * Joins each node's short form with commas and writes "null" for null entries, so two nodes
	 * give "[{...},{...}]".
	 */
	public static String toShortArrayString(List<DiagnosticPackageMenuNode> list) {
		if (list == null) {
			return "null";
		}
		if (list.size() == 0) {
			return "[]";
		}
		StringBuilder sb = new StringBuilder("[");

		int index = 0;
		for (DiagnosticPackageMenuNode node : list) {
			if (node == null) {
				sb.append("null");
			} else {
				sb.append(node.toShortString());
			}
			if (index < list.size() - 1) {
				sb.append(",");
			}
			index++;
		}
		sb.append("]");

		return sb.toString();
	}

	/**
	 * targetDir must start with "/", because substring(1) always drops the first character. For
	 * "/x/y/", the trailing slash is removed and curText becomes "/x" and then "/x/y". Existing
	 * children are reused by path, so repeated calls add no duplicates. The deepest node is
	 * returned.
	 */
	public static DiagnosticPackageMenuNode upsertFolderNode(DiagnosticPackageMenuNode tree, String targetDir) {
		if (targetDir.endsWith("/")) {
			// drop the trailing slash
			targetDir = targetDir.substring(0, targetDir.length() - 1);
		}
		String[] split = targetDir.substring(1).split("/");
		// Starts empty, so the paths built here are absolute from tree no matter what tree's own
		// path is.
		String curText = "";
		DiagnosticPackageMenuNode curNode = tree;
		for (int i = 0; i < split.length; i++) {
			curText = curText + "/" + split[i];
			DiagnosticPackageMenuNode tempNode = null;
			ArrayList<DiagnosticPackageMenuNode> children = curNode.getChildren();
			if (children != null) {
				for (DiagnosticPackageMenuNode node : children) {
					if (node.getPath().equals(curText)) {
						tempNode = node;
						break;
					}
				}
			}
			if (tempNode == null) {
				DiagnosticPackageMenuNode node = new DiagnosticPackageMenuNode();
				node.setChildren(new ArrayList<>());
				node.setType(NODE_FOLDER);
				node.setText(split[i]);
				node.setPath(curText);
				node.setPackageInfo(null);
				node.setParent(curNode);

				// A node loaded without a children list gets a new one, so the add below does not
				// fail.
				if (children == null) {
					curNode.setChildren(new ArrayList<>());
				}
				curNode.children.add(node);
				tempNode = node;
			}

			curNode = tempNode;
		}
		return curNode;
	}

	/**
	 * Recurses through children via toShortArrayString, so the whole subtree is written. parent is
	 * left out, so the recursion stays finite.
	 */
	public String toShortString() {
		String packstr = packageInfo == null ? "null" : packageInfo.toShortString();
		String childrenstr = toShortArrayString(children);
		StringBuilder sb = new StringBuilder();
		sb.append("{\"text\":\"").append(text).append('\"');
		sb.append(",\"path\":\"").append(path).append('\"');
		sb.append(",\"type\":").append(type);

		sb.append(",\"packageInfo\":").append(packstr);
		sb.append(",\"children\":").append(childrenstr);
		sb.append(",\"rts\":").append(rts);
		sb.append(",\"upgc\":").append(upgc);
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Pre-order, depth-first, and the first match wins. The comparison ignores case and also
	 * accepts the application id followed by "PRG", so id "abcprg" matches application id "ABC".
	 */
	public static DiagnosticPackageInfo findDiagnosticPackage(DiagnosticPackageMenuNode node, String id) {
		DiagnosticPackageInfo pack = null;
		if (TextUtils.isEmpty(id) || node == null) {
			return null;
		} else {
			if (node.packageInfo != null && node.packageInfo.getApplicationId() != null) {
				String applicationId = node.packageInfo.getApplicationId();
				if (applicationId.toLowerCase(Locale.ENGLISH).equals(id.toLowerCase()) || (node.packageInfo.getApplicationId() + "PRG")
						.toLowerCase(Locale.ENGLISH).equals(id.toLowerCase())) {
					return node.packageInfo;
				}
			}
			if (node.getChildren() != null && node.getChildren().size() != 0) {
				for (DiagnosticPackageMenuNode node1 : node.getChildren()) {
					pack = findDiagnosticPackage(node1, id);
					if (pack != null) {
						return pack;
					}
				}
			}
		}
		return pack;
	}

	/**
	 * Never returns null: a null node or a node with no children gives an empty array.
	 */
	public static String[] getFirstLevelSubMenus(DiagnosticPackageMenuNode node) {
		String[] strs = null;
		if (node != null && node.getChildren() != null && node.getChildren().size() != 0) {
			strs = new String[node.getChildren().size()];
			int length = strs.length;
			int i = 0;
			while (i < length) {
				strs[i] = ((DiagnosticPackageMenuNode) node.getChildren().get(i)).getText();
				i++;
			}
		} else {
			strs = new String[0];
		}
		return strs;
	}

	public static DiagnosticPackageMenuNode parseJSON(String text) {
		return JSON.parseObject(text, DiagnosticPackageMenuNode.class);
	}

	/**
	 * The install path must start with "/". The node's text is replaced by the package text, so
	 * later findNodeFromRoot lookups must use that text, while upsertFolderNode still matches the
	 * unchanged path.
	 */
	public static DiagnosticPackageMenuNode upsertNode(DiagnosticPackageMenuNode tree, DiagnosticPackageInfo packageInfo) {
		DiagnosticPackageMenuNode node = upsertFolderNode(tree, packageInfo.getInstallPath());
		if (node != null) {
			node.setPackageInfo(packageInfo);
			node.setText(packageInfo.getText());
			node.setType(NODE_APP);
		}
		return node;
	}

	public DiagnosticPackageMenuNode findNodeFromRoot(String targetPath) {
		return findNodeFromRoot(this, targetPath);
	}

	public ArrayList<DiagnosticPackageMenuNode> getChildren() {
		return children;
	}

	public DiagnosticPackageInfo getPackageInfo() {
		return packageInfo;
	}

	public DiagnosticPackageMenuNode getParent() {
		return parent;
	}

	public String getPath() {
		return path;
	}

	public int getRts() {
		return rts;
	}

	public String getText() {
		return text;
	}

	/**
	 * Same result as getFirstLevelSubMenus(this).
	 */
	public String[] getTopMenus() {
		if (children == null || children.size() == 0) {
			return new String[0];
		}
		String[] arr = new String[children.size()];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = children.get(i).getText();
		}
		return arr;
	}

	public byte getType() {
		return type;
	}

	public int getUpgc() {
		return upgc;
	}

	/**
	 * Resolves path with this node as the root. A path that is not found gives an empty array.
	 */
	public String[] getVehicleFirstLevelSubMenus(String path) {
		DiagnosticPackageMenuNode node = findNodeFromRoot(path);
		return getFirstLevelSubMenus(node);
	}

	public boolean isHasVirtualPackages() {
		return hasVirtualPackages;
	}

	/**
	 * Recognises the root by path here, whereas findNodeFromRoot checks text.
	 */
	public boolean isRootNode() {
		return path.equals("/");
	}

	public void setChildren(ArrayList<DiagnosticPackageMenuNode> children) {
		this.children = children;
	}

	public void setHasVirtualPackages(boolean hasVirtualPackages) {
		this.hasVirtualPackages = hasVirtualPackages;
	}

	public void setPackageInfo(DiagnosticPackageInfo packageInfo) {
		this.packageInfo = packageInfo;
	}

	public void setParent(DiagnosticPackageMenuNode parent) {
		this.parent = parent;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setRts(int rts) {
		this.rts = rts;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public void setUpgc(int upgc) {
		this.upgc = upgc;
	}

	public String toJSON() {
		return JSON.toJSONString(this);
	}
}
