/*
 * Notification that carries a package, a menu tree or installer event arguments, pooled with
 * Netty's Recycler. newInstance returns a pooled instance or a new one. onRecycle clears the
 * payload and hands the object back to the pool through its handle, so callers must drop the
 * object after recycling it. Instances from parseJson have no handle, so recycling only clears
 * them.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.common.ServiceInvokeNotification;

import io.netty.util.Recycler;

public class DiagnosticPackageServiceNotification extends ServiceInvokeNotification {
	/**
	 * The pool calls newObject only when it has no free instance; the handle stored here lets the
	 * object return itself later.
	 */
	private static final Recycler<DiagnosticPackageServiceNotification> RECYCLER = new Recycler<DiagnosticPackageServiceNotification>() {
		@Override
		public final DiagnosticPackageServiceNotification newObject(Recycler.Handle<DiagnosticPackageServiceNotification> handle) {
			DiagnosticPackageServiceNotification packageServiceNotification = new DiagnosticPackageServiceNotification();
			packageServiceNotification.recyclerHandle = handle;
			return packageServiceNotification;
		}
	};
	private DiagnosticPackageInstallerEventArguments eventArguments;
	private DiagnosticPackageInfo packageInfo;
	/**
	 * Excluded from JSON in both directions, so a parsed notification never holds a handle.
	 */
	@JSONField(deserialize = false, serialize = false)
	private Recycler.Handle<DiagnosticPackageServiceNotification> recyclerHandle;
	private DiagnosticPackageMenuNode tree;

	public static DiagnosticPackageServiceNotification newInstance() {
		return RECYCLER.get();
	}

	public static DiagnosticPackageServiceNotification parseJson(String json) {
		return JSON.parseObject(json, DiagnosticPackageServiceNotification.class);
	}

	public DiagnosticPackageInstallerEventArguments getEventArguments() {
		return eventArguments;
	}

	public DiagnosticPackageInfo getPackageInfo() {
		return packageInfo;
	}

	public DiagnosticPackageMenuNode getTree() {
		return tree;
	}

	@Override
	public void onRecycle() {
		this.packageInfo = null;
		this.tree = null;
		this.eventArguments = null;
		Recycler.Handle<DiagnosticPackageServiceNotification> handle = this.recyclerHandle;
		if (handle != null) {
			handle.recycle(this);
		}
	}

	public void setEventArguments(DiagnosticPackageInstallerEventArguments eventArguments) {
		this.eventArguments = eventArguments;
	}

	public void setPackageInfo(DiagnosticPackageInfo packageInfo) {
		this.packageInfo = packageInfo;
	}

	public void setTree(DiagnosticPackageMenuNode tree) {
		this.tree = tree;
	}
}
