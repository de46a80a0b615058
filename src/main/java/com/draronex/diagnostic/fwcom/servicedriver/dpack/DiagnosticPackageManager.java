/*
 * Wraps a package-service client that handles diagnostic packages and answers its results through
 * a PackageServiceCallback, plus static helpers that walk a package menu tree and read link files
 * from install folders. The constructor binds the client with this object as its listener, and the
 * request methods send service-name strings with comma-joined arguments. Replies come back in
 * onServiceResult, which sends each service name to the matching callback. After dispose, the
 * shared disposed flag makes every listener method return before touching the callbacks. The
 * static helpers fill a link package's dependency summaries from the tree and, for JSON links,
 * from link.json.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.DateFormats;
import com.draronex.diagnostic.common.ServiceInvokeNotification;

import app.archive.FileUtils;
import app.diagnostic.packages.VersionDirComparator;
import app.packageservice.PackageServiceCallback;
import app.packageservice.PackageServiceClient;

import service.client.ServiceClientBase;
import service.client.ServiceClientListener;

import java.io.File;
import java.io.FileFilter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//region diagnostic package manager
public class DiagnosticPackageManager implements ServiceClientListener {

    //region inner classes/interfaces
    public enum LinkType {NONE, TEXT, JSON}

    /**
     * Where a package's link file lives and which kind it is; getLinkInfo fills it only when
     * link.txt or link.json exists in the version folder it picks.
     */
    public static final class LinkInfo {
        /**
         * Absolute path of link.txt or link.json, taken from File.getAbsolutePath.
         */
        public String path;
        public LinkType type;
    }
    //endregion

    //region constant
    private static final String CLIENT_ID_NAME = "diagnostic_package_manager_client_id";
    private static final String TAG = "DPM";

    //schemas
    public static final String PACKAGE_SCHEMA_V1 = "SchemaV1";
    public static final String PACKAGE_SCHEMA_V2 = "SchemaV2";

    //permissions
    public static final String PERMISSION_ACCESS_NETWORK = "diagnostic.permission.ACCESS_NETWORK";
    public static final String PERMISSION_WRITE_STORAGE = "diagnostic.permission.WRITE_STORAGE";
    //endregion

    //region private variables
    private Context context;
    private String culture;
    private PackageServiceCallback callbacks;
    private PackageServiceClient packageService;
    /**
     * Read by each listener method and set once by dispose; it is atomic because service replies
     * may arrive on another thread.
     */
    private AtomicBoolean disposed;
    //endregion

    //region public methods
    public DiagnosticPackageManager(Context context, PackageServiceCallback callbacks) {
        this.context = context;
        this.callbacks = callbacks;
        // Set before the client binds: the service may answer at once, on another thread.
        this.disposed = new AtomicBoolean(false);
        // This object is passed as the listener, so the connect, disconnect and result events
        // below come back here.
        this.packageService = new PackageServiceClient(this.context, this);
        // The client id is read from the application metadata key CLIENT_ID_NAME and set before
        // connect is called.
        this.packageService.setId(this.packageService.getApplicationLongMetadata(CLIENT_ID_NAME));
        this.packageService.connect();
    }

    /**
     * The flag is set before disconnecting, so any disconnect or result event raised during or
     * after the disconnect is dropped rather than passed to the callbacks.
     */
    public void dispose() {
        this.disposed.set(true);
        if (this.packageService != null) {
            this.packageService.disconnect();
        }
    }
  
    public Context getContext() {
        return context;
    }
  
    public String getCulture() {
        return culture;
    }
  
    /**
     * The value is always stored, but only a non-empty culture is sent to the service; clearing it
     * with null or "" changes the field alone.
     */
    public void setCulture(String culture) {
        this.culture = culture;
        //将语言区设置通知服务
        if (!TextUtils.isEmpty(culture)) {
            // The culture travels as the argument, with an empty third parameter.
            this.packageService.call("draronex.dpack.setculture", culture, "");
        }
    }
  
    /**
     * Passes an empty culture rather than the stored culture field; the boolean is whatever the
     * client's call returns, and the package data arrives later through onPackageInfoLoaded.
     */
    public synchronized boolean getPackageInfo(String packageId) {
        return this.getPackageInfo(packageId, "");
    }
  
    public synchronized boolean getPackageInfo(String packageId, String culture) {
        if (TextUtils.isEmpty(packageId)) return false;
        return this.packageService.call("draronex.dpack.getpackage", packageId, culture);
    }
  
    public synchronized boolean getPackageTree() {
        return this.getPackageTree("");
    }
  
    /**
     * Requests the whole menu tree with no argument; the answer comes back as onMenuNodeLoaded in
     * onServiceResult.
     */
    public synchronized boolean getPackageTree(String culture) {
        return this.packageService.call("draronex.dpack.getpackagetree", "", culture);
    }
  
    /**
     * Unlike the other request methods, this one is not synchronized. Example: id P1, no version,
     * update true, no tag gives "P1,,1,".
     */
    public boolean install(String packageId, String targetVersion, boolean toUpdate, Object tag) {
        if (TextUtils.isEmpty(packageId)) return false;
        //参数格式：id,version,update[,base64(tag)]
        String args = packageId + "," + (TextUtils.isEmpty(targetVersion) ? "" : targetVersion) + "," + (toUpdate ? "1" : "0");
        // A tag whose toString is null or empty is handled like a null tag.
        String tagText = tag == null ? null : tag.toString();
        if (!TextUtils.isEmpty(tagText)) {
            byte[] encoded = Base64.encode(tagText.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            args = args + "," + new String(encoded, StandardCharsets.UTF_8);
        } else {
            // The trailing comma keeps the fourth field present though empty, so the argument
            // always has four comma-separated parts.
            args = args + ",";
        }
        return packageService.call("draronex.dpack.install", args, "");
    }
  
    public synchronized boolean registerPackageLaunched(String packageId) {
        // Sends the id, a comma and the current local time in yyyy-MM-dd HH:mm:ss form; the id is
        // not checked for emptiness here.
        String lastLaunchTime = DateFormats.createFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        return this.packageService.call("draronex.dpack.run", packageId + "," + lastLaunchTime, "");
    }
  
    public synchronized boolean registerPackageStopped(String packageId) {
        return this.packageService.call("draronex.dpack.stop", packageId, "");
    }
  
    public synchronized boolean uninstall(String packageId) {
        if (TextUtils.isEmpty(packageId)) return false;
        return this.packageService.call("draronex.dpack.uninstall", packageId, "");
    }
  
    //region service client methods
    @Override
    public void onServiceConnected(ServiceClientBase<?, ?> sender) {
        // Events that arrive after dispose are dropped.
        if (this.disposed.get()) return;
        //触发服务已经启动回调，通知调用方服务已经可用
        if (this.callbacks != null) {
            this.callbacks.onServiceStarted();
        }
    }
  
    @Override
    public void onServiceDisconnected(ServiceClientBase<?, ?> sender) {
        if (this.disposed.get()) return;
        //触发服务已经停止回调，通知调用方服务已经不可用
        if (this.callbacks != null) {
            this.callbacks.onServiceStopped();
        }
    }
  
    @Override
    public void onServiceResult(ServiceClientBase<?, ?> sender, ServiceInvokeNotification notification) {
        // Checked first so no callback runs after dispose, even for replies already in flight.
        if (this.disposed.get()) return;
        // A null notification casts to null and is dropped by the next check.
        DiagnosticPackageServiceNotification serviceNotification = (DiagnosticPackageServiceNotification) notification;
        if (serviceNotification == null) return;
        String serviceName = serviceNotification.getServiceName();
        //根据不同的服务名称，决定执行不同的回调
        switch (serviceName) {
            // Each case matches the service-name string sent by the request methods above.
            case "draronex.dpack.getpackagetree": //执行getPackageTree的回调
                if (this.callbacks != null) {
                    this.callbacks.onMenuNodeLoaded(serviceNotification.getTree(), serviceNotification);
                }
                break;
            case "draronex.dpack.getpackage": //执行getPackageInfo的回调
                if (this.callbacks != null) {
                    DiagnosticPackageInfo packageInfo = serviceNotification.getPackageInfo();
                    this.callbacks.onPackageInfoLoaded(packageInfo, serviceNotification);
                }
                break;
            case "draronex.dpack.install": //执行安装的回调
            case "draronex.dpack.uninstall":
                // Install and uninstall replies share this branch; what happens next depends on
                // the event's action, status and category fields, not on which service name
                // arrived.
                DiagnosticPackageInstallerEventArguments args = serviceNotification.getEventArguments();
                if (this.callbacks != null && args != null) {
                    final String appId = args.getAppId();
                    // The partial-update flag is passed to onPackageInfoUpdated as its third
                    // argument.
                    boolean isChargeAction = args.isPartialUpdate();
                    if (args.getAction().equals("Install")) {
                        //安装过程
                        if (args.getActionStatus().equals("COMPLETED")) {
                            //本地安装或普通安装完成
                            if (args.getActionCategory().equals("INSTALL_LOCAL") ||
                                    args.getActionCategory().equals("INSTALL_NORMAL")) {
                                // Success is derived from the error code: 0 reports true, any
                                // other code reports false with that code and its text.
                                this.callbacks.onPackageInfoUpdated(appId, args.getUri(), isChargeAction,
                                        args.getErrorCode() == 0,
                                        args.getErrorCode(), args.getErrorText());
                            } else {
                                // A completed install of any other category is passed on whole as
                                // an installer event.
                                this.callbacks.onInstallerEvent(args);
                            }
                        } else if (args.getActionStatus().equals("PREPARING")) {
                            this.callbacks.onInstallSucceeded(args);
                        } else if (args.getActionStatus().equals("PROGRESS")) {
                            this.callbacks.onUninstallSucceeded(args);
                        }
                    } else {
                        //卸载过程
                        this.callbacks.onPackageStatusChanged(args.getAppId(), args.getErrorCode() == 0, args.getErrorCode(), args.getErrorText());
                    }
                }
                break;
            default: //未知行为
                break;
        }
    }
    //endregion
    //endregion

    //region 依赖解引用辅助方法
  
    /**
     * 补充链接依赖安装包的摘要信息。
     * @param root 根菜单节点
     * @param packageInfo 安装包描述信息
     */
    public static void appendDependencySummary(DiagnosticPackageMenuNode root, DiagnosticPackageInfo packageInfo) {
        // Only packages whose newest version folder holds link.json go on; no link, link.txt, or a
        // null result from getLinkInfo all end here.
        LinkInfo linkInfo = getLinkInfo(packageInfo);
        if (linkInfo == null || linkInfo.type == LinkType.NONE || linkInfo.type == LinkType.TEXT)
            return;
        //补充适应json类型的link信息
        appendDependencySummaryLow(root, packageInfo);
    }
  
    /**
     * 递归补充菜单中链接安装包的依赖信息。
     * @param node 当前菜单节点
     * @param root 根菜单节点
     */
    public static void appendDependencySummary(DiagnosticPackageMenuNode node, DiagnosticPackageMenuNode root) {
        // Walks the tree depth-first: type 0 nodes are folders whose children are visited, type 1
        // nodes are packages, and other types are ignored.
        if (node == null || root == null) return;
        if (node.getType() == 0) {
          // 菜单目录类型处理
          if(node.getChildren()==null||node.getChildren().size()==0) return;
          //循环child，递归去处理
          for (DiagnosticPackageMenuNode child : node.getChildren()) {
            // The same root is passed down so every package is resolved against the whole tree,
            // not the subtree.
            appendDependencySummary(child, root);
          }
        }
        else if(node.getType()== 1){
          //安装包类型
          if(node.getPackageInfo()==null) return;
          //只处理SchemaV1的安装包
          if(!node.getPackageInfo().getSchema().equals(DiagnosticPackageManager.PACKAGE_SCHEMA_V1)) return;
          //补充该安装包的依赖摘要
          appendDependencySummary(root,node.getPackageInfo());
        }

    }

    /**
     * 补充链接型安装包的依赖信息。
     * @param root 根菜单节点
     * @param packageInfo 安装包描述信息
     */
    public static void appendDependencySummaryLow(DiagnosticPackageMenuNode root, DiagnosticPackageInfo packageInfo) {
        // One summary is built for each dependency id found in the tree, in the order of
        // getDependencies; ids not found are skipped.
        List<DiagnosticPackageInfo.DependencySummary> summaries = new ArrayList<>();
        // Returns with the package untouched when no dependency can be resolved, leaving any
        // earlier summaries in place.
        DiagnosticPackageInfo[] p = getPackagesFromNode(root, packageInfo.getDependencies());
        if (p == null || p.length == 0) return;
        List<String> distinctFilter = null;
        JSONArray jsonArray = null;
        //读取link.json文件，并解析成为json array
        LinkInfo linkInfo = getLinkInfo(packageInfo);
        if (linkInfo != null && linkInfo.type == LinkType.JSON) {
            String path = linkInfo.path + File.separator;
            // The text is decoded with the charset CommonUtils picks for the package's selected
            // culture.
            String json = FileUtils.readFileToString(new File(path), CommonUtils.charsetForLocale(packageInfo.getSelectedCulture()));
            try {
                if (!TextUtils.isEmpty(json)) {
                    // Only a top-level array yields entries to match; an object is parsed only to
                    // check its syntax, so jsonArray stays null and no summary is changed by it.
                    if (json.trim().startsWith("[")) {
                        jsonArray = new JSONArray(json);
                    } else {
                        //对象格式的link.json只做格式校验，不提取内容
                        new JSONObject(json);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Each summary starts from the dependency's own fields, which the matching link.json entry
        // may then override.
        for (DiagnosticPackageInfo info : p) {
            DiagnosticPackageInfo.DependencySummary summary = new DiagnosticPackageInfo.DependencySummary();
            summary.id = info.getApplicationId();
            summary.version = info.getVersionName();
            summary.text = info.getText();
            summary.iconPath = info.getIconPath();
            summary.keywords = info.getKeywords();
            summary.funcPdfPath = info.getFuncPdfPath();
            String installPath = info.getInstallPath();
            // Region is the name of the folder that holds the install folder: for /data/pkgs/EU/P7
            // the parent is /data/pkgs/EU, so region is EU.
            if (!TextUtils.isEmpty(installPath))
                summary.region = new File((new File(installPath)).getParent()).getName();
            //逐个安装包，去读取link.json中是否有匹配项，做针对性的处理
            if (jsonArray != null) {
                // Entries are scanned in array order and parse errors skip just that entry; a
                // later entry's vehicle can replace an earlier one until a showmenu match stops
                // the scan.
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        if(obj.isNull("path"))continue;
                        String path = obj.getString("path");
                        // Matching is by path suffix: id X matches a/X but not a/XX, because the
                        // slash is part of the suffix.
                        if (path.endsWith("/" + summary.id))//link.json中的path以/分隔
                        {
                            if (!obj.isNull("vehicle"))
                                summary.vehicle = obj.getString("vehicle");//如果有vehicle字段，那么覆盖原有信息
                        }
                        if (path.endsWith("/" + summary.id)) {//包含相同的ID
                            if (!obj.isNull("showmenu")) {//不包含showmenu的不能匹配
                                String showMenu = obj.getString("showmenu");
                                if (distinctFilter == null)
                                    distinctFilter = new ArrayList<>();
                                // The filter lives for the whole call, so a showmenu value used by
                                // one dependency is not reused for a later one; if X and Y both
                                // have entries with showmenu M, only X gets M and Y keeps its own
                                // text.
                                if (!distinctFilter.contains(showMenu)) {//同一个showmenu只匹配一次
                                    summary.text = showMenu;
                                    summary.funcPdfPath = "";//清除原有的pdf路径
                                    summary.version = packageInfo.getVersionName();//清除原有的版本信息，使用顶层版本信息代替
                                    summary.menu = obj.isNull("menu") ? "" : obj.getString("menu");
                                    distinctFilter.add(showMenu);
                                    // Stops at the first showmenu that is not yet used, so later
                                    // entries for this id are not read.
                                    break;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            summaries.add(summary);
        }
        if (distinctFilter != null && distinctFilter.size() > 0) {
            distinctFilter.clear();
        }
        // Copied into an array before the link.txt check, so the summaries are built even when
        // they end up unused.
        DiagnosticPackageInfo.DependencySummary[] pa = new DiagnosticPackageInfo.DependencySummary[summaries.size()];
        summaries.toArray(pa);
        // Existing summaries are cleared first, so when link.txt is found below the package is
        // left with null summaries.
        if (packageInfo.getDependencySummaries() != null) packageInfo.setDependencySummaries(null);
        //存在link.txt时不设置依赖摘要
        if (FileUtils.isPathExists(packageInfo.getInstallPath() + File.separator + packageInfo.getVersionName() + File.separator + "link.txt"))
            return;
        // Set only when the link.txt path built from the install path and version name is absent.
        packageInfo.setDependencySummaries(pa);
    }
  
    /**
     * 获取链接信息，链接文件:link.txt、link.json。
     * @param packageInfo 安装包描述信息
     * @return {@link LinkInfo}
     */
    public static LinkInfo getLinkInfo(DiagnosticPackageInfo packageInfo) {
        // Non-link packages and install folders without a usable version folder both give null,
        // not a NONE entry.
        if (!isLinkPackage(packageInfo)) return null;
        File version = getNewestPackageVersionDir(packageInfo.getInstallPath());
        LinkType linkType;
        if (version == null) return null;
        // link.txt is probed first and wins over link.json when both exist.
        File file = new File(version.getPath() + "/link.txt");
        if (file.exists() && file.isFile()) {
            linkType = LinkType.TEXT;
        } else {
            file = new File(version.getPath() + "/link.json");
            if (file.exists() && file.isFile()) {
                linkType = LinkType.JSON;
            } else {
                return null;
            }
        }
        LinkInfo linkInfo = new LinkInfo();
        linkInfo.path = file.getAbsolutePath();
        linkInfo.type = linkType;
        return linkInfo;
    }
  
    /**
     * 获取链接类型。
     * @param packageInfo 安装包描述信息
     * @return {@link LinkType}
     */
    public static LinkType getLinkType(DiagnosticPackageInfo packageInfo) {
        // Uses the same probe order as getLinkInfo but returns NONE where getLinkInfo returns
        // null.
        if (!isLinkPackage(packageInfo)) return LinkType.NONE;
        File version = getNewestPackageVersionDir(packageInfo.getInstallPath());
        if (version == null) return LinkType.NONE;
        File file = new File(version.getPath() + "/link.txt");
        if (file.exists() && file.isFile()) return LinkType.TEXT;
        else {
            file = new File(version.getPath() + "/link.json");
            if (file.exists() && file.isFile()) return LinkType.JSON;
        }
        return LinkType.NONE;
    }
  
    /**
     * 获取最新的安装包版本信息目录。
     * @param installPath 安装包根目录
     * @return {@link File}
     */
    public static File getNewestPackageVersionDir(String installPath) {
        //第一步，从安装包根目录下获取最新的版本号的路径
        File rootDir = new File(installPath);
        // Keeps directories named with v or V followed by something Float.parseFloat accepts:
        // V1.20 passes, while v1.2.3 or a bare v fails the parse and is dropped. listFiles gives
        // null when the path is not a readable directory.
        File[] files = rootDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                boolean isDir = pathname.isDirectory();
                if (isDir && pathname.getName().toLowerCase(Locale.ENGLISH).startsWith("v")) {
                    isDir = true;
                } else {
                    isDir = false;
                }
                if (isDir) {
                    try {
                        // Parsed only to test the format; the value is discarded, and the folder
                        // order comes from the comparator below.
                        Float.parseFloat(pathname.getName().substring(1));
                    } catch (Exception e) {
                        e.printStackTrace();
                        isDir = false;
                    }
                }
                return isDir;
            }
        });
        // Null when nothing matched, so callers treat the package as having no version folder.
        if (files != null && files.length != 0) {
            //对目录进行排序，第一个元素则为我们需要的版本号目录
            if (files.length > 1) {
                Arrays.sort(files, VersionDirComparator.INSTANCE);
            }
            // The first element after sorting with VersionDirComparator is returned; with one
            // match no sort is needed.
            return files[0];
        }
        return null;
    }
    
    /**
     * 通过安装包ID，在菜单中Package列表内查找对应的安装包描述信息。
     * @param root 根菜单节点
     * @param packageId 安装包ID
     * @return {@link DiagnosticPackageInfo}
     */
    public static DiagnosticPackageInfo getPackageFromNode(DiagnosticPackageMenuNode root, String packageId) {
        // Depth-first, first match wins: children are searched in list order and the loop stops at
        // the first subtree that returns a package.
        if (TextUtils.isEmpty(packageId)) return null;
        if (root == null) return null;
        DiagnosticPackageInfo target = null;
        if (root.getType() == 0) {
            if (root.getChildren() != null && root.getChildren().size() != 0) {
                for (DiagnosticPackageMenuNode node : root.getChildren()) {
                    target = getPackageFromNode(node, packageId);
                    if (target != null) break;
                }
            }
        } else {
            // Any node whose type is not 0 is treated as a package leaf and compared by
            // application id.
            if (packageId.equals(root.getPackageInfo().getApplicationId()))
                target = root.getPackageInfo();
        }
        return target;
    }
  
    /**
     * Same search as getPackageFromNode, but returns the matching node itself rather than its
     * package info.
     */
    public static DiagnosticPackageMenuNode getPackageNodeFromNode(DiagnosticPackageMenuNode root, String packageId) {
        if (TextUtils.isEmpty(packageId)) return null;
        if (root == null) return null;
        DiagnosticPackageMenuNode target = null;
        if (root.getType() == 0) {
            if (root.getChildren() != null && root.getChildren().size() != 0) {
                for (DiagnosticPackageMenuNode node : root.getChildren()) {
                    target = getPackageNodeFromNode(node, packageId);
                    if (target != null) break;
                }
            }
        } else {
            if (packageId.equals(root.getPackageInfo().getApplicationId()))
                target = root;
        }
        return target;
    }
  
    /**
     * Ids are looked up one at a time against the whole tree; unknown ids are skipped, repeated
     * ids give repeated entries, and an empty result becomes null.
     */
    public static List<DiagnosticPackageInfo> getPackagesFromNode(DiagnosticPackageMenuNode root, List<String> packageIds) {
        if (packageIds == null || packageIds.size() == 0) return null;
        if (root == null) return null;
        List<DiagnosticPackageInfo> list = new ArrayList<>();
        for (String id : packageIds) {
            DiagnosticPackageInfo packageInfo = getPackageFromNode(root, id);
            if (packageInfo != null) list.add(packageInfo);
        }
        return list.size() == 0 ? null : list;
    }
    
    /**
     * Array form of the lookup above, used by appendDependencySummaryLow with getDependencies; it
     * also returns null instead of an empty array.
     */
    public static DiagnosticPackageInfo[] getPackagesFromNode(DiagnosticPackageMenuNode root, String[] packageIds) {
        if (packageIds == null || packageIds.length == 0) return null;
        if (root == null) return null;
        List<DiagnosticPackageInfo> list = new ArrayList<>();
        for (String id : packageIds) {
            DiagnosticPackageInfo packageInfo = getPackageFromNode(root, id);
            if (packageInfo != null) list.add(packageInfo);
        }
        DiagnosticPackageInfo[] p = null;
        if (list.size() == 0) {
            p = null;
        } else {
            p = new DiagnosticPackageInfo[list.size()];
            list.toArray(p);
        }
        // The list is local, so clearing it only empties the temporary holder; the returned array
        // is separate.
        list.clear();
        return p;
    }
    
    /**
     * 获取包含Vehicles表示的菜单节点。
     * @param root 菜单根节点
     * @return {@link DiagnosticPackageMenuNode}
     */
    public static DiagnosticPackageMenuNode getVehiclesNode(DiagnosticPackageMenuNode root) {
        // Pre-order search on node text: the given node is checked first, and then each child in
        // turn together with its whole subtree before the next sibling.
        if (root == null) return null;
        if (root.getText().equals("Vehicles")) return root;
        DiagnosticPackageMenuNode result = null;
        if (root.getChildren() != null && root.getChildren().size() != 0) {
            for (DiagnosticPackageMenuNode node : root.getChildren()) {
                // An exact, case-sensitive match on the text Vehicles.
                if (node.getText().equals("Vehicles")) {
                    result = node;
                    break;
                } else {
                    result = getVehiclesNode(node);
                    if (result != null) break;
                }
            }
        }
        return result;
    }
  
    /**
     * 安装包是否为存在链接文本描述。
     * @param packageInfo 安装包描述信息
     * @return true：存在链接    false：不存在链接
     */
    public static boolean hasLinkTxtFile(DiagnosticPackageInfo packageInfo) {
        // Same probe as getLinkType, but reports only whether link.txt exists in the chosen
        // version folder.
        if (!isLinkPackage(packageInfo)) return false;
        File version = getNewestPackageVersionDir(packageInfo.getInstallPath());
        if (version == null) return false;
        File file = new File(version.getPath() + "/link.txt");
        return file.exists() && file.isFile();
    }
  
    /**
     * 是否为合并安装包。
     * @param packageInfo 安装包描述信息
     * @return true: 合并类型   false: 非合并类型
     */
    public static boolean isLinkPackage(DiagnosticPackageInfo packageInfo) {
        // A package counts as linked when it has at least one dependency id; a null info or null
        // or empty dependency array gives false.
        if (packageInfo == null) return false;
        return packageInfo.getDependencies() != null && packageInfo.getDependencies().length != 0;
    }
    //endregion
}
//endregion
