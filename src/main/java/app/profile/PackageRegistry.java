/*
 * Keeps diagnostic package records in a concurrent map keyed by application id; subclasses fill it
 * through loadPackages and react through the added, updated and removed hooks.
 * getPackagesForCulture lists the packages usable in a culture and findPackage picks one of them.
 * createMenu feeds that list into buildMenuTree to lay the packages out as a folder tree.
 * setCulture rewrites each package's localized fields from its culture information and records the
 * culture that findPackageForCulture later uses. addPackage and removePackage synchronize on lock,
 * while createMenu and setCulture synchronize on the instance.
 */
package app.profile;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageCultureInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@link DiagnosticPackageInfo} 存储接口
 */
public abstract class PackageRegistry {

    /**
     * Called from getPackagesForCulture only when a non-empty culture is given and the map is
     * empty; whatever it stores in packages is what that call then filters.
     */
    public abstract void loadPackages();

    /**
     * 存在相同包时, 更新已有包
     *
     * @param pkg {@link DiagnosticPackageInfo} 诊断包信息对象
     */
    public final boolean addPackage(DiagnosticPackageInfo pkg) {
        // The check and the insert run under lock, so two threads adding the same id cannot both
        // insert. An id already present goes to updatePackage with skipNullField false, which
        // overwrites every copied field of the stored object, nulls included. The method then
        // returns false and keeps the stored instance.
        synchronized (this.lock) {
            if (((ConcurrentHashMap<String, DiagnosticPackageInfo>) packages).containsKey(pkg.getApplicationId())) {
                updatePackage(pkg, false);
                return false;
            }

            ((ConcurrentHashMap<String, DiagnosticPackageInfo>) this.packages).put(pkg.getApplicationId(), pkg);
            // The added hook runs only for new ids and still inside the lock, so other add and
            // remove calls wait until it returns.
            onPackageAdded(pkg);

            return true;
        }
    }

    /**
     * 当包存在时, 更新
     *
     * @param pkg           包信息
     * @param skipNullField 为 <code>true</code> 时不复制为 <code>null</code> 的字段
     */
    public final boolean updatePackage(DiagnosticPackageInfo pkg, boolean skipNullField) {
        if (pkg == null) {
            return false;
        }

        // The stored object is looked up by the argument's application id and modified in place.
        // An unknown id returns false, so an update never creates an entry.
        String appId = pkg.getApplicationId();
        DiagnosticPackageInfo targetPkg = ((ConcurrentHashMap<String, DiagnosticPackageInfo>) this.packages).get(appId);
        if (targetPkg == null) {
            return false;
        }

        // With skipNullField false every branch below runs, so the result is true and the hook
        // fires whenever the entry exists. With true, only non-null values are copied: an argument
        // carrying just text and versionName changes those two fields and leaves the rest as they
        // were. Fields not handled here, such as the application id and schema, are never changed.
        boolean needUpdate = false;
        if (!skipNullField || pkg.getText() != null) {
            targetPkg.setText(pkg.getText());
            needUpdate = true;
        }
        if (!skipNullField || pkg.getIconPath() != null) {
            targetPkg.setIconPath(pkg.getIconPath());
            needUpdate = true;
        }
        if (!skipNullField || pkg.getTopMenuPath() != null) {
            targetPkg.setTopMenuPath(pkg.getTopMenuPath());
            needUpdate = true;
        }
        if (!skipNullField || pkg.getKeywords() != null) {
            targetPkg.setKeywords(pkg.getKeywords());
            needUpdate = true;
        }
        if (!skipNullField || pkg.getDescription() != null) {
            targetPkg.setDescription(pkg.getDescription());
            needUpdate = true;
        }
        if (!skipNullField || pkg.getFuncPdfPath() != null) {
            targetPkg.setFuncPdfPath(pkg.getFuncPdfPath());
            needUpdate = true;
        }
        if (!skipNullField || pkg.getInstallPath() != null) {
            targetPkg.setInstallPath(pkg.getInstallPath());
            needUpdate = true;
        }
        if (!skipNullField || pkg.getVersionName() != null) {
            targetPkg.setVersionName(pkg.getVersionName());
            needUpdate = true;
        }
        if (!skipNullField || pkg.getVersionCode() != null) {
            targetPkg.setVersionCode(pkg.getVersionCode());
            needUpdate = true;
        }
        if (!skipNullField || pkg.getCultures() != null) {
            targetPkg.setCultures(pkg.getCultures());
            needUpdate = true;
        }
        if (!skipNullField || pkg.getSelectedCulture() != null) {
            targetPkg.setSelectedCulture(pkg.getSelectedCulture());
            needUpdate = true;
        }
        if (!skipNullField || pkg.getInstallTime() != null) {
            targetPkg.setInstallTime(pkg.getInstallTime());
            needUpdate = true;
        }
        if (!skipNullField || pkg.getLastLaunchTime() != null) {
            targetPkg.setLastLaunchTime(pkg.getLastLaunchTime());
            needUpdate = true;
        }
        if (!skipNullField || pkg.getLastUpdateTime() != null) {
            targetPkg.setLastUpdateTime(pkg.getLastUpdateTime());
            needUpdate = true;
        }
        if (!skipNullField || pkg.isRunning() != null) {
            targetPkg.setRunning(pkg.isRunning());
            needUpdate = true;
        }
        if (!skipNullField || pkg.isLocked() != null) {
            targetPkg.setLocked(pkg.isLocked());
            needUpdate = true;
        }
        if (!skipNullField || pkg.isKeepUpdateHistory() != null) {
            targetPkg.setKeepUpdateHistory(pkg.isKeepUpdateHistory());
            needUpdate = true;
        }
        if (!skipNullField || pkg.getLaunchedTimes() != null) {
            targetPkg.setLaunchedTimes(pkg.getLaunchedTimes());
            needUpdate = true;
        }
        if (!skipNullField || pkg.getPermissions() != null) {
            targetPkg.setPermissions(pkg.getPermissions());
            needUpdate = true;
        }
        if (!skipNullField || pkg.getDependencies() != null) {
            targetPkg.setDependencies(pkg.getDependencies());
            needUpdate = true;
        }
        if (!skipNullField || pkg.getEntryAssembly() != null) {
            targetPkg.setEntryAssembly(pkg.getEntryAssembly());
            needUpdate = true;
        }
        if (!skipNullField || pkg.getCultureInformationList() != null) {
            targetPkg.setCultureInformationList(pkg.getCultureInformationList());
            needUpdate = true;
        }

        if (needUpdate) {
            // The hook receives the stored, now updated object, not the argument.
            onPackageUpdated(targetPkg);
        }

        return needUpdate;
    }

    /**
     * 根据包名移除包
     *
     * @param packageId 包名
     * @return 移除成功的包
     */
    public final DiagnosticPackageInfo removePackage(String packageId) {
        synchronized (this.lock) {
            // An unknown id returns null without calling the hook. The removed hook takes no
            // argument, so the returned instance is the only way a caller learns which package was
            // removed.
            if (!((ConcurrentHashMap<String, DiagnosticPackageInfo>) this.packages).containsKey(packageId)) {
                return null;
            }

            DiagnosticPackageInfo pkg = ((ConcurrentHashMap<String, DiagnosticPackageInfo>) this.packages).get(packageId);
            ((ConcurrentHashMap<String, DiagnosticPackageInfo>) this.packages).remove(packageId);
            onPackageRemoved();

            return pkg;
        }

    }

    /**
     * 根据语言信息获取包列表
     *
     * @param culture 语言
     * @return 包列表
     */
    public final DiagnosticPackageInfo[] getPackagesForCulture(String culture) {

        Log.d("CACHE", ">>>>>>>>>>>>>>>>>loading:" + culture + ",all="
                + ((ConcurrentHashMap<String, DiagnosticPackageInfo>) packages).size());
        // An empty or null culture returns every stored package unfiltered and never triggers
        // loadPackages, so an empty map gives an empty array.
        if (TextUtils.isEmpty(culture)) {
            DiagnosticPackageInfo[] arrayResult = new DiagnosticPackageInfo[((ConcurrentHashMap<String, DiagnosticPackageInfo>) packages).size()];
            ((ConcurrentHashMap<String, DiagnosticPackageInfo>) packages).values().toArray(arrayResult);

            return arrayResult;
        }

        if (packages == null || ((ConcurrentHashMap<String, DiagnosticPackageInfo>) packages).size() == 0) {
            loadPackages();
        }

        List<DiagnosticPackageInfo> result = new ArrayList<DiagnosticPackageInfo>();
        for (DiagnosticPackageInfo pkg : ((ConcurrentHashMap<String, DiagnosticPackageInfo>) this.packages).values()) {
            String[] supportedCultures = pkg.getCultures();

            // Resource packages are kept whatever their name, cultures or entry assembly; the
            // checks below apply only to other packages.
            if (!pkg.isResourcePackage()) {
                // Packages with empty display text are dropped, and their install path is logged.
                if (TextUtils.isEmpty(pkg.getText())) {
                    Log.e("CACHE", ">>>>>>>>The name of the empty：" + pkg.getInstallPath());
                    continue;
                }

                boolean pass = false;
                if (supportedCultures != null && supportedCultures.length != 0) {
                    // 没有入口程序集时沿用第一个依赖包的入口
                    if (TextUtils.isEmpty(pkg.getEntryAssembly()) && pkg.getDependencies() != null && pkg.getDependencies().length > 0) {
                        // This writes into the stored object, so the borrowed entry assembly
                        // persists for later calls. It runs only when the package lists cultures,
                        // and if the first dependency is not in the map the entry assembly stays
                        // empty.
                        String dependencyPackageId = pkg.getDependencies()[0];
                        DiagnosticPackageInfo targetPkg = ((ConcurrentHashMap<String, DiagnosticPackageInfo>) this.packages).get(dependencyPackageId);
                        if (targetPkg != null) {
                            pkg.setEntryAssembly(targetPkg.getEntryAssembly());
                        }
                    }

                    // A package passes when one of its cultures matches the requested one through
                    // matchesLocale and it has an entry assembly or at least one dependency. For
                    // example, cultures {"en","zh"}, request "zh", an empty entry assembly and
                    // dependencies {"base"} pass even if "base" is not stored. A package with no
                    // cultures never passes.
                    for (String cultureItem : supportedCultures) {
                        if (CommonUtils.matchesLocale(culture, cultureItem) && (!TextUtils.isEmpty(pkg.getEntryAssembly()) || pkg.getDependencies() != null && pkg.getDependencies().length > 0)) {
                            pass = true;
                            break;
                        }
                    }
                }

                if (!pass) {
                    continue;
                }
            }

            result.add(pkg);
        }

        Log.d("CACHE", ">>>>>>>>>>>>>>>>>loading result:" + result.size());
        if (result.size() == 0) {
            return new DiagnosticPackageInfo[0];
        }

        DiagnosticPackageInfo[] arrayResult = new DiagnosticPackageInfo[result.size()];
        result.toArray(arrayResult);

        return arrayResult;
    }

    public abstract void onPackageAdded(DiagnosticPackageInfo pkg);

    public abstract void onPackageRemoved();

    /**
     * rootNode must have a non-null children list, because a leaf whose top menu path is "/" is
     * added to it directly. For each package, the first culture information matching the culture
     * is used; packages with no culture list or no match are left out of the tree.
     */
    public final void buildMenuTree(DiagnosticPackageMenuNode rootNode, DiagnosticPackageInfo[] packageList, String culture) {
        for (DiagnosticPackageInfo it : packageList) {
            DiagnosticPackageCultureInfo supportedLang = null;

            if (it.getCultureInformationList() == null) {
                continue;
            }

            for (DiagnosticPackageCultureInfo cultureInfo : it.getCultureInformationList()) {
                if (CommonUtils.matchesLocale(cultureInfo.getCulture(), culture)) {
                    supportedLang = cultureInfo;
                    break;
                }
            }

            if (supportedLang == null) {
                continue;
            }

            DiagnosticPackageMenuNode parentNode = rootNode;
            String menuPath = supportedLang.getTopMenuPath();
            // The chosen top menu path must be non-null. Any path other than "/" is split on "/"
            // with empty segments skipped, so "/Cars//Asia/" walks "Cars" then "Asia".
            if (!menuPath.equals("/")) {
                if (menuPath.startsWith("/")) {
                    menuPath = menuPath.substring(1);
                }

                String[] pathArray = menuPath.split("/");
                String currentPathValue = "";
                for (int i = 0; i < pathArray.length; i++) {
                    if (TextUtils.isEmpty(pathArray[i])) {
                        continue;
                    }

                    currentPathValue += "/" + pathArray[i];
                    DiagnosticPackageMenuNode currentParentNode = null;
                    if (parentNode.getChildren() != null && parentNode.getChildren().size() != 0) {
                        for (DiagnosticPackageMenuNode item : parentNode.getChildren()) {
                            // Folder paths are compared ignoring case, so "/cars" and "/Cars"
                            // share one node, which keeps the text of whichever package created it
                            // first.
                            if (item.getPath().toLowerCase(Locale.ENGLISH).equals(currentPathValue.toLowerCase(Locale.ENGLISH))) {
                                currentParentNode = item;
                                break;
                            }
                        }
                    }


                    if (currentParentNode == null) {
                        DiagnosticPackageMenuNode menuNode = new DiagnosticPackageMenuNode();
                        menuNode.setPath(currentPathValue);
                        // Folder nodes get type 0 and an empty children list so later folders and
                        // leaves can be added under them; package leaves below get type 1 and null
                        // children.
                        menuNode.setChildren(new ArrayList<DiagnosticPackageMenuNode>());
                        menuNode.setType((byte) 0);
                        menuNode.setText(pathArray[i]);
                        menuNode.setParent(parentNode);
                        menuNode.setPackageInfo(null);

                        parentNode.getChildren().add(menuNode);
                        currentParentNode = menuNode;
                    }

                    parentNode = currentParentNode;
                }
            }

            DiagnosticPackageMenuNode packageNode = new DiagnosticPackageMenuNode();
            // The leaf path is the culture's top menu path plus "/" and the id; for example,
            // "/Cars/Asia" and "X1" give "/Cars/Asia/X1".
            packageNode.setPath(supportedLang.getTopMenuPath() + "/" + it.getApplicationId());
            packageNode.setChildren(null);
            packageNode.setType((byte) 1);
            packageNode.setText(supportedLang.getText());
            packageNode.setParent(parentNode);

            // The leaf carries a new info object rather than the stored one, so setters on it do
            // not change registry entries. Text, function PDF path and selected culture come from
            // the matched culture information; the rest, topMenuPath included, come from the
            // stored package.
            DiagnosticPackageInfo pkg = new DiagnosticPackageInfo();
            pkg.setEntryAssembly(it.getEntryAssembly());
            pkg.setApplicationId(it.getApplicationId());
            pkg.setFuncPdfPath(supportedLang.getFuncPdfPath());
            pkg.setSelectedCulture(supportedLang.getCulture());
            pkg.setDependencies(it.getDependencies());
            pkg.setInstallPath(it.getInstallPath());
            pkg.setLaunchedTimes(it.getLaunchedTimes());
            pkg.setRunning(it.isRunning());
            pkg.setSchema(it.getSchema());
            pkg.setText(supportedLang.getText());
            pkg.setTopMenuPath(it.getTopMenuPath());
            pkg.setVersionCode(it.getVersionCode());
            pkg.setVersionName(it.getVersionName());
            packageNode.setPackageInfo(pkg);

            parentNode.getChildren().add(packageNode);
        }
    }

    /**
     * 当更新package后触发该接口
     *
     * @param pkg 诊断包信息
     */
    public abstract void onPackageUpdated(DiagnosticPackageInfo pkg);

    public final DiagnosticPackageInfo getPackageInfo(String culture, String packageId) {
        return findPackage(culture, packageId);
    }

    /**
     * 获取指定语言下的诊断包对象
     *
     * @param packageId           软件包Id
     * @param culture              语言标识
     * @return DiagnosticPackageInfo 软件包对象
     */
    public final DiagnosticPackageInfo findPackage(String culture, String packageId) {
        // Scans every stored value instead of looking up the key, so a null packageId matches
        // nothing. A matching resource package is returned at once regardless of culture. Any
        // other package must pass the same culture and entry-assembly-or-dependency test as in
        // getPackagesForCulture. When several entries pass, the last one visited wins; if none
        // pass, the result is null.
        DiagnosticPackageInfo result = null;
        for (DiagnosticPackageInfo item : ((ConcurrentHashMap<String, DiagnosticPackageInfo>) packages).values()) {
            if (!item.getApplicationId().equals(packageId)) {
                continue;
            }

            if (item.isResourcePackage()) {
                result = item;
                break;
            }

            String[] supportedCultures = item.getCultures();
            if (supportedCultures == null || supportedCultures.length == 0) {
                continue;
            }

            boolean pass = false;
            for (String cultureItem : supportedCultures) {
                if (CommonUtils.matchesLocale(culture, cultureItem) && (!TextUtils.isEmpty(item.getEntryAssembly()) || item.getDependencies() != null && item.getDependencies().length > 0)) {
                    pass = true;
                    break;
                }
            }

            if (pass) {
                result = item;
            }
        }

        return result;
    }

    /**
     * 获取当前对象所在语言下的诊断包对象
     *
     * @param packageId 软件包Id
     * @return DiagnosticPackageInfo对象, 若未存在, 则为<code>null</code>
     */
    public final DiagnosticPackageInfo findPackageForCulture(String packageId) {
        // Uses the culture last accepted by setCulture or given at construction; the no-argument
        // constructor leaves it null.
        return findPackage(this.culture, packageId);
    }

    /**
     * 创建菜单树
     *
     * @param culture 语言
     * @return 表示根节点的 {@link DiagnosticPackageMenuNode}
     */
    public final synchronized DiagnosticPackageMenuNode createMenu(String culture) {
        // The root is a type 0 folder with path and text "/" and the empty children list that
        // buildMenuTree requires.
        DiagnosticPackageMenuNode topNode = new DiagnosticPackageMenuNode();
        topNode.setChildren(new ArrayList<DiagnosticPackageMenuNode>());
        topNode.setPackageInfo(null);
        topNode.setParent(null);
        topNode.setPath("/");
        topNode.setText("/");
        topNode.setType((byte) 0);

        DiagnosticPackageInfo[] packages = getPackagesForCulture(culture);
        buildMenuTree(topNode, packages, culture);

        return topNode;
    }

    /**
     * 更改语言
     *
     * @param culture 语言名称
     */
    public synchronized final void setCulture(String culture) {
        // Empty cultures and the current culture are ignored, so nothing is re-applied.
        if (TextUtils.isEmpty(culture)) {
            return;
        }

        if (culture.equals(this.culture)) {
            return;
        }

        for (DiagnosticPackageInfo pkg : ((ConcurrentHashMap<String, DiagnosticPackageInfo>) this.packages).values()) {
            // Packages whose selected culture already equals the request exactly are skipped, as
            // are those without culture information.
            if (pkg.getSelectedCulture() != null && pkg.getSelectedCulture().equals(culture)) {
                continue;
            }

            if (pkg.getCultureInformationList() == null) {
                continue;
            }

            DiagnosticPackageCultureInfo cl = null;
            for (DiagnosticPackageCultureInfo itemCi : pkg.getCultureInformationList()) {
                if (CommonUtils.matchesLocale(itemCi.getCulture(), culture)) {
                    cl = itemCi;
                    break;
                }
            }

            if (cl == null) {
                continue;
            }

            // Eight localized fields are replaced from the first matching culture information, and
            // the selected culture becomes that entry's own culture string rather than the
            // requested one. Packages with no match keep their previous values.
            pkg.setSelectedCulture(cl.getCulture());
            pkg.setText(cl.getText());
            pkg.setIconPath(cl.getIconPath());
            pkg.setTopMenuPath(cl.getTopMenuPath());
            pkg.setKeywords(cl.getKeywords());
            pkg.setDescription(cl.getDescription());
            pkg.setFuncPdfPath(cl.getFuncPdfPath());
            pkg.setVersionName(cl.getVersionName());
        }

        // The culture is recorded even when no package had a matching entry.
        this.culture = culture;
    }

    public String culture;

    /**
     * Monitor for addPackage and removePackage; no other method in this class uses it.
     */
    public Object lock;

    /**
     * Declared as Serializable, but every method casts it to ConcurrentHashMap<String,
     * DiagnosticPackageInfo>, so it must hold one keyed by application id.
     */
    public Serializable packages;

    public PackageRegistry() {
        // Starts with an empty map, a fresh lock and a null culture.
        packages = new ConcurrentHashMap<String, DiagnosticPackageInfo>();
        lock = new Object();
    }

    /**
     * 创建 {@link PackageRegistry} 类实例
     *
     * @param culture     初始语言
     * @param packages    包存储对象
     * @param lock        锁对象
     */
    public PackageRegistry(String culture, String packages, String lock) {
        this.culture = culture;
        this.packages = packages;
        this.lock = lock;
    }

}
