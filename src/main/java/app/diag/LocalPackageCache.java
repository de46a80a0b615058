/*
 * Keeps an in-memory copy of the local diagnostic package menu tree and a short text summary of
 * its Vehicles node, both guarded by treeLock. Requests go out through the app's package manager.
 * Results and edits are processed on a private HandlerThread by CacheHandler, which builds the
 * tree (PDF paths, dependency links, virtual apps, TPMS car configs), publishes it and tells
 * registered callbacks. Request methods do nothing unless the inherited runner is started, since
 * the handler exists only between onStartChecked and onStopChecked. Readers get the cached tree,
 * or on a miss start an asynchronous load and receive whatever is cached at that moment.
 */
package app.diag;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.archive.FileUtils;
import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.ToggleRunner;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;
import com.draronex.settings.ClientConfigStorage;
import com.draronex.settings.ModelProfile;
import com.draronex.settings.UserProfile;
import renmevo.RenmeVo;
import app.diagnostic.packages.DiagnosticPackageParser;
import diagnosis.paths.DiagnosisPaths;
import pinyin.ArrayUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocalPackageCache extends ToggleRunner {
    /**
     * True from the moment refreshPackageTree issues a tree request until handleTreeNotification
     * finishes or the cache stops. A second refresh for the same culture returns early while it is
     * set.
     */
    public AtomicBoolean loading;
    /**
     * Car configuration JSON of TPMS packages, keyed by application id. Every access synchronizes
     * on this map, because the handler thread fills it while other threads read it.
     */
    public HashMap<String, JSONObject> carConfigs;
    // 跟车辆配置相关应用id
    /**
     * The virtual apps that addVirtualApps builds into the tree; they run without a VCI.
     */
    public static final String[] builtInPackages = {"LXH_VIR_SCREENRECORDER", "ECU_PICT", "LXH_VIR_PDF_FILE"};
    /**
     * Application ids whose <country>_car.json file is loaded into carConfigs when the model
     * profile supports TPMS.
     */
    public static final String[] TPMS_PACKAGE_IDS = {"PS_TPMS", "PS_TPMSEU", "PS_TPMSUS", "PS_TPMSJP", "PS_TPMSKR", "PS_TPMSAU"};
    /**
     * Handed to ClientConfigStorage.syncClientConfig: when the stored package configuration
     * changes, the local package tree is loaded again, so that packages now marked delete, hide
     * or expire drop out of it (this cache filters the tree by that configuration).
     */
    public static final ClientConfigStorage.ConfigChangedCallback RELOAD_ON_CONFIG_CHANGE = () -> {
        DiagnosticAppManager manager = DiagnosticAppManager.instance;
        // Does nothing when no manager instance or package cache is set.
        if (manager != null && manager.packageCache != null) {
            manager.packageCache.reload();
        }
    };
    public ArrayList listeners;
    public Object listenerLock;
    /**
     * Readers of the tree spin while this is true; the handler sets it false after each info
     * update, each removal and each failed message.
     */
    public AtomicBoolean busy;
    public CacheHandler handler;
    public HandlerThread handlerThread;
    /**
     * Dependency links built from SchemaV1 packages; its forward map is read by a package id to
     * find the packages that depend on that id.
     */
    public PairIndex dependencies;
    /**
     * The whole package tree as last published by the handler; null until the first load
     * completes, and null again after clearCache.
     */
    public DiagnosticPackageMenuNode rootNode;
    /**
     * Text from toShortString of the Vehicles node, rebuilt on the handler thread whenever the
     * tree is loaded, edited or trimmed.
     */
    public String cachedSummary;
    public Object treeLock;
    /**
     * Counts of getPackageTree and getCachedSummary calls and of those served from cache; both are
     * reset on each start.
     */
    public AtomicInteger hitCount,requestCount;
    /**
     * culture is the user-profile culture read at construction; loadedCulture is the culture the
     * last tree request was made for. A tree that arrives while the two differ is dropped.
     */
    public String culture, loadedCulture;
    public DiagnosticAppManager appContext;

    public LocalPackageCache(DiagnosticAppManager diagnosticAppManager){
        super(0);


        carConfigs = new HashMap<>();
        appContext=diagnosticAppManager;
        // 是否正加载包树
        loading=new AtomicBoolean(false);
        // 请求总数
        requestCount=new AtomicInteger(0);
        // 缓存命中数
        hitCount=new AtomicInteger(0);

        listeners=new ArrayList<>();
        listenerLock=new Object();

        busy=new AtomicBoolean(false);
        culture = diagnosticAppManager.clientConfig.settings.profiles.getUserProfile().getCulture();
        loadedCulture = culture;

        dependencies=new PairIndex();
        treeLock=new Object();
    }

    @Override
    public void onStartChecked() {


        // A new thread and handler are created on every start, and the hit counters restart at
        // zero.
        handlerThread = new HandlerThread("packcache$1");
        handlerThread.start();
        handler = new CacheHandler(handlerThread.getLooper());

        requestCount.set(0);
        hitCount.set(0);
    }

    @Override
    public void onStopChecked() {
        if(handlerThread!=null) {
            handlerThread.quit();
            handlerThread=null;
        }

        handler = null;
        // A tree notification still pending was discarded above, so no load is outstanding.
        loading.set(false);

        // handleTreeNotification clears and rebuilds this index for each new tree, so stopping
        // only frees it.
        dependencies.clear();
    }

    /**
     * Adding the same callback twice has no effect. Registration waits while notifyListeners runs,
     * because both take listenerLock.
     */
    public void registerCallback(CacheCallback callback){
        synchronized (listenerLock){
            if(!listeners.contains(callback)){
                listeners.add(callback);
            }
        }
    }

    public void logHitRate(){
        // Called only after requestCount was incremented, so the divisor is at least 1; for
        // example, 3 hits out of 4 requests logs 75.0%.
        Log.d("LocalPackageCache", "LocalPackageCache hit rate: "+(hitCount.get()/(float)requestCount.get()*100f)+"%");
    }

    /**
     * On a miss, refreshPackageTree only sends the request, and the tree is stored later by
     * handleTreeNotification. The caller therefore gets rootNode as it stands when this returns,
     * which may still be null.
     */
    public synchronized DiagnosticPackageMenuNode getPackageTree(){
        requestCount.incrementAndGet();

        while (busy.get()) {
            // wait while the handler is busy
        }

        synchronized (treeLock) {
            if (rootNode == null) {
                refreshPackageTree();
            }else{
                hitCount.incrementAndGet();
            }
            logHitRate();
            return rootNode;
        }
    }

    /**
     * Same flow as getPackageTree, except that an empty summary counts as a miss as well as a null
     * one.
     */
    public synchronized String getCachedSummary(){
        requestCount.incrementAndGet();

        while (busy.get()) {
            // wait while the handler is busy
        }

        synchronized (treeLock) {
            if (TextUtils.isEmpty(cachedSummary)) {
                refreshPackageTree();
            }else{
                hitCount.incrementAndGet();
            }
            logHitRate();
            return cachedSummary;
        }
    }

    /**
     * Has no effect while stopped; refreshPackageTree checks the same condition, so reload does
     * nothing at all then.
     */
    public synchronized void clearCache(){
        if(!isStarted()){
            return;
        }

        synchronized (treeLock){
            rootNode=null;
            cachedSummary=null;
        }
    }

    /**
     * Drops the cached tree and loads it again.
     */
    public synchronized void reload(){
        clearCache();
        refreshPackageTree();
    }

    public synchronized void refresh(){
        reload();
    }

    public void clear(){
        clearCache();
    }

    public DiagnosticPackageMenuNode getMenuTree(){
        return getPackageTree();
    }

    public boolean isAvailable(){
        return isStarted();
    }

    public String getLocalModelInfo(){
        return getCarConfigsJson();
    }

    /**
     * Takes the package out of the cached menu tree; it stays installed.
     */
    public void hidePackage(String uid){
        requestPackageRemoval(uid);
    }

    /**
     * removePack and removeStoragePack, like hidePackage, only post a removal message that edits
     * the cached tree; nothing is deleted from storage here.
     */
    public void removePack(String uid){
        requestPackageRemoval(uid);
    }

    public void removeStoragePack(String uid){
        requestPackageRemoval(uid);
    }

    public synchronized void refreshPackageTree(){
        if(!isStarted()){
            return;
        }

        // A change of culture bypasses this check, so a new request is issued even while a load
        // for the old culture is still running.
        if(culture.equals(loadedCulture)&&loading.get()){
            // a load for this culture is already running
            return;
        }

        loading.set(true);
        loadedCulture = culture;

        // A false return means no request was made, so loading is cleared and the next call can
        // try again.
        if(!appContext.packageManager.getPackageTree("LocalPackageCache")){
            loading.set(false);
        }
    }

    /**
     * Walks the tree: type 0 nodes are folders whose children are visited, and type 1 nodes carry
     * a package. Only SchemaV1 packages without a PDF path get one, looked up under their install
     * path for their culture's country and the model's product macro.
     */
    public void fillPdfPaths(DiagnosticPackageMenuNode pmn){
        if(pmn==null){
            return;
        }

        if(pmn.getType() == 0) {
            if (pmn.getChildren() == null || pmn.getChildren().size() == 0) {
                return;
            }

            for(DiagnosticPackageMenuNode child : pmn.getChildren()){
                fillPdfPaths(child);
            }
        }else if(pmn.getType() == 1){
            if(pmn.getPackageInfo()==null){
                return;
            }
            if(!pmn.getPackageInfo().getSchema().equals("SchemaV1")){
                return;
            }

            if(TextUtils.isEmpty(pmn.getPackageInfo().getFuncPdfPath())){
                Integer prodMacro = appContext.clientConfig.settings.profiles.getModelProfile().getProdMacro();
                File pdf = DiagnosticPackageParser.findPdfFile(new File(pmn.getPackageInfo().getInstallPath()), CommonUtils.localeCountry(pmn.getPackageInfo().getSelectedCulture()),prodMacro);
                if(pdf!=null){
                    pmn.getPackageInfo().setFuncPdfPath(pdf.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Unlike fillPdfPaths, this ignores node type. A child with package info is checked against
     * TPMS_PACKAGE_IDS, and a child without package info is searched recursively.
     */
    public void loadTpmsConfigs(DiagnosticPackageMenuNode pmn){
        if(pmn==null){
            return;
        }
        if(pmn.getChildren()==null||pmn.getChildren().size()==0){
            return;
        }

        for(DiagnosticPackageMenuNode child : pmn.getChildren()){
            if(child.getPackageInfo()!=null){
                if(ArrayUtils.contains(TPMS_PACKAGE_IDS, child.getPackageInfo().getApplicationId())){
                    loadCarConfig(child.getPackageInfo());
                }
            }else{
                loadTpmsConfigs(child);
            }
        }
    }

    public void loadCarConfig(DiagnosticPackageInfo pi){
        String country = CommonUtils.localeCountry(loadedCulture);
        // If localeCountry returns "US" and the version name is "V1.00", the file read is
        // <installPath>/V1.00/us_car.json.
        String filename = pi.getInstallPath()+ File.separator+pi.getVersionName()+File.separator+country.toLowerCase(Locale.ENGLISH)+"_car.json";
        File file = new File(filename);
        // A missing file, empty text or invalid JSON leaves any earlier entry for this id in
        // place; valid JSON replaces it.
        if(file.exists()){
            String json = FileUtils.readFileToString(file, CommonUtils.charsetForLocale(loadedCulture));
            if(!TextUtils.isEmpty(json)){
                try {
                    JSONObject jo = new JSONObject(json);
                    synchronized (carConfigs) {
                        carConfigs.put(pi.getApplicationId(), jo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getCarConfigsJson(){
        // Returns "[]" when nothing is loaded; otherwise it returns the values only, in the map's
        // unspecified iteration order.
        String json = "[]";
        synchronized (carConfigs) {
            if(carConfigs.size()>0){
                JSONArray ja = new JSONArray();
                for(Map.Entry<String, JSONObject> pair:carConfigs.entrySet()){
                    ja.put(pair.getValue());
                }

                json = ja.toString();
            }
        }

        return json;
    }

    /**
     * Same walk as fillPdfPaths; for each SchemaV1 package, every listed dependency id is linked
     * to the package's own id. Links are only ever added, so handleTreeNotification clears the
     * index before calling this for a full rebuild.
     */
    public void collectDependencies(DiagnosticPackageMenuNode pmn){
        if(pmn==null){
            return;
        }

        if(pmn.getType() == 0) {
            if (pmn.getChildren() == null || pmn.getChildren().size() == 0) {
                return;
            }

            for(DiagnosticPackageMenuNode child : pmn.getChildren()){
                collectDependencies(child);
            }
        }else if(pmn.getType() == 1){
            if(pmn.getPackageInfo()==null){
                return;
            }
            if(!pmn.getPackageInfo().getSchema().equals("SchemaV1")){
                return;
            }

            String[] pids = pmn.getPackageInfo().getDependencies();
            if(pids==null||pids.length==0){
                return;
            }
            for(String dep : pids){
                dependencies.link(dep, pmn.getPackageInfo().getApplicationId());
            }
        }
    }

    /**
     * Depth-first search that returns the first node whose text is "Vehicles", the root included,
     * or null when none is found.
     */
    public DiagnosticPackageMenuNode findVehiclesNode(DiagnosticPackageMenuNode pmn){
        if(pmn==null){
            return null;
        }

        if(pmn.getText().equals("Vehicles")){
            return pmn;
        }

        if(pmn.getChildren()==null||pmn.getChildren().size()==0){
            return null;
        }

        for(DiagnosticPackageMenuNode child : pmn.getChildren()){
            if(child.getText().equals("Vehicles")){
                return child;
            }

            child = findVehiclesNode(child);
            if(child!=null){
                return child;
            }
        }

        return null;
    }

    public synchronized void requestPackageInfo(String uid){
        if(!isStarted()){
            return;
        }

        // The handler thread passes the id to the package manager under this cache's requester
        // name, so the request never runs on the caller's thread.
        Message msg = handler.obtainMessage(1989);
        msg.obj = uid;
        handler.sendMessage(msg);
    }

    /**
     * A package has been installed: its info is loaded again, which updates the cached tree.
     */
    public void markInstalled(String uid){
        requestPackageInfo(uid);
    }

    public synchronized void requestPackageRemoval(String uid){
        if(!isStarted()){
            return;
        }

        // Message 1988 runs removePackages on the handler thread; uid may hold several ids
        // separated by commas.
        Message msg = handler.obtainMessage(1988);
        msg.obj = uid;
        handler.sendMessage(msg);
    }

    public void notifyListeners(){
        synchronized (listenerLock){
            // Runs the callbacks while holding listenerLock; an exception from one callback is
            // printed and the remaining ones still run.
            for(Iterator it =listeners.iterator(); it.hasNext();){
                CacheCallback callback = (CacheCallback)it.next();
                try {
                    callback.onChanged();
                }catch(Exception e){e.printStackTrace();}
            }
        }
    }

    /**
     * Process package service messages
     */
    public final class CacheHandler extends Handler {
        /**
         * Time of the previous package-info message, used to throttle notifications; it starts at
         * 0, so the first message notifies.
         */
        public long lastNotifyTime;

        public CacheHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Any exception is printed and busy is cleared, so a failing message does not leave
            // readers spinning.
            try{
                switch(msg.what){
                    // package tree received
                    case 1987:
                        handleTreeNotification((DiagnosticPackageServiceNotification)msg.obj);
                        break;

                    // package info received
                    case 1990:
                        handlePackageUpdate(((DiagnosticPackageServiceNotification)msg.obj).getPackageInfo());
                        busy.set(false);
                        // 通知更新但不要太频繁，3秒以上吧
                        long now = System.currentTimeMillis();
                        // lastNotifyTime is updated even when the notification is skipped.
                        // Messages at 0 s, 2 s, 4 s and 8 s therefore notify only at 0 s and 8 s.
                        if(now-lastNotifyTime>3000){
                            notifyListeners();
                        }
                        lastNotifyTime = now;
                        break;

                    // request package info
                    case 1989:
                        appContext.packageManager.getPackageInfo(msg.obj.toString(), "LocalPackageCache");
                        break;

                    // request package removal
                    case 1988:
                        boolean removed = removePackages(msg.obj.toString());
                        busy.set(false);
                        // Listeners are told only about removals that actually changed the tree.
                        if(removed) {
                            notifyListeners();
                        }
                        break;

                    case 1991:
                        notifyListeners();
                        break;
                }
            }catch(Exception e){
                e.printStackTrace();
                busy.set(false);
            }
        }

        public void handleTreeNotification(DiagnosticPackageServiceNotification spins){
            // loading is still cleared at the end, so a later refresh for the current culture can
            // start.
            if(!culture.equals(loadedCulture)){
                // the culture changed since the request, drop this tree
            }else {
                DiagnosticPackageMenuNode tree = spins.getTree();
                DiagnosticPackageMenuNode vehicles = findVehiclesNode(tree);
                Log.d("LocalPackageCache", "package category number "+(vehicles==null?0:vehicles.getChildren().size()));

                ClientConfigStorage.rebuildVehicleNode(vehicles, culture);

                // 填充PDF文件路径
                if(vehicles!=null&&AppHelper.getVersionCode(appContext.context)<4003) {
                    fillPdfPaths(vehicles);
                }

                DiagnosticPackageManager.appendDependencySummary(vehicles, vehicles);
                // Cleared before collecting, so links from the previous tree do not survive.
                dependencies.clear();
                collectDependencies(vehicles);

                // 添加虚拟app的节点
                vehicles = addVirtualApps(vehicles);

                // With TPMS support, the old configs are cleared and rebuilt from the whole tree,
                // not only from the Vehicles node.
                Boolean supportTpms = appContext.clientConfig.settings.profiles.getModelProfile().getSupportTpms();
                if (supportTpms != null && supportTpms) {
                    synchronized (carConfigs) {
                        carConfigs.clear();
                    }
                    loadTpmsConfigs(tree);
                }

                // Checked again because culture may have changed while the tree was processed.
                // Tree and summary are replaced together under treeLock, so readers see a matching
                // pair. When the tree had no Vehicles node, the summary comes from the standalone
                // node that addVirtualApps created, which is not part of tree.
                if(culture.equals(loadedCulture)){
                    synchronized (treeLock) {
                        rootNode = null;
                        rootNode = tree;
                        cachedSummary = null;
                        cachedSummary=vehicles.toShortString();
                    }

                    notifyListeners();
                }

                System.gc();
            }
            // Cleared on every path, including when the tree is dropped.
            loading.set(false);
        }

        /**
         * For "A,B", both ids are looked up in rootNode. Each found node is removed from its
         * parent, and a parent left empty is removed from its own parent (one level only, with
         * errors printed). Returns true when at least one node was removed, and only then rebuilds
         * the summary.
         */
        public boolean removePackages(String uid){
            if(TextUtils.isEmpty(uid)){
                return false;
            }
            String[] uids;
            if(uid.contains(",")){
                // comma separated package ids
                uids = uid.split(",");
            }else{
                uids = new String[]{uid};
            }

            boolean removed = false;
            for(int i=0;i<uids.length;i++) {
                DiagnosticPackageMenuNode pmn = DiagnosticPackageManager.getPackageNodeFromNode(rootNode, uids[i]);
                if (pmn != null) {
                    DiagnosticPackageMenuNode parent = pmn.getParent();
                    if (parent != null) {
                        // The remove call is evaluated before the OR, so every id is still removed
                        // after an earlier one has succeeded.
                        removed = parent.getChildren().remove(pmn) || removed;
                        if (parent.getChildren().size() == 0) {
                            // remove empty category
                            try {
                                parent.getParent().getChildren().remove(parent);
                            }catch (Exception e){e.printStackTrace();}
                        }
                    }
                }
            }

            if(!removed){
                // package to be removed has not been found in the tree node
                return false;
            }else{
                DiagnosticPackageMenuNode vehicles = findVehiclesNode(rootNode);
                synchronized (treeLock) {
                    cachedSummary = null;
                    cachedSummary=vehicles.toShortString();
                }
            }

            return true;
        }

        /**
         * Updates that arrive before a tree is cached are ignored.
         */
        public void handlePackageUpdate(DiagnosticPackageInfo pi){
            if(pi==null){
                return;
            }
            if(rootNode==null||rootNode.getChildren()==null){
                return;
            }

            DiagnosticPackageMenuNode pmn = DiagnosticPackageMenuNode.upsertNode(rootNode, pi);

            DiagnosticPackageMenuNode vehicles = findVehiclesNode(rootNode);
            ClientConfigStorage.rebuildVehicleNode(vehicles, culture);

            // tpms特殊处理一下
            Boolean supportTpms = appContext.clientConfig.settings.profiles.getModelProfile().getSupportTpms();
            if(supportTpms!=null&&supportTpms){
                if(ArrayUtils.contains(TPMS_PACKAGE_IDS, pi.getApplicationId())){
                    loadCarConfig(pi);
                }
            }

            // JSON-linked packages get their dependency summary and new links. Links are added
            // without clearing, so earlier links for this package remain. Other packages instead
            // refresh the summaries of the packages that depend on them.
            if(DiagnosticPackageManager.getLinkType(pi) == DiagnosticPackageManager.LinkType.JSON){
                DiagnosticPackageManager.appendDependencySummary(pmn, vehicles);

                if(pi.getSchema().equals("SchemaV1")){
                    String[] pids = pi.getDependencies();
                    if(pids!=null&&pids.length!=0){
                        for(String dep : pids){
                            dependencies.link(dep, pi.getApplicationId());
                        }
                    }
                }
            }else{
                // packages that depend on this one
                List<String> lowers;
                // The dependents list is copied under forward's lock, so it can be walked without
                // holding that lock.
                synchronized (dependencies.forward) {
                    if(dependencies.forward.containsKey(pi.getApplicationId())){
                        lowers = new ArrayList<>((List<String>) dependencies.forward.get(pi.getApplicationId()));
                    }else{
                        lowers = null;
                    }
                }
                if(lowers!=null&&lowers.size()>0){
                    for(String uid:lowers){
                        DiagnosticPackageInfo child = DiagnosticPackageManager.getPackageFromNode(vehicles, uid);
                        if(child!=null){
                            DiagnosticPackageManager.appendDependencySummaryLow(vehicles, child);
                        }
                    }
                    lowers.clear();
                }
            }

            // need append a vapp?
            synchronized (treeLock) {
                // addVirtualApps adds a new VirtualApps folder on every call, so it runs only when
                // vehicles is missing or not yet flagged. The flag is set only when at least one
                // virtual app was added.
                if(vehicles==null||!vehicles.isHasVirtualPackages()) {
                    vehicles = addVirtualApps(vehicles);
                }

                cachedSummary = null;
                cachedSummary=vehicles.toShortString();
            }
        }

        /**
         * Collects virtual package infos from model-profile switches: OBD preview (zh-CN culture
         * only) and screen recorder unless in ECU flash mode, ECU_PICT when that folder exists
         * under the root directory, the A30 app, and the PDF file. An exception stops collection
         * but keeps what was already gathered.
         */
        public DiagnosticPackageMenuNode addVirtualApps(DiagnosticPackageMenuNode vehicles){
            HashMap launcherCache = RenmeVo.cache;
            ArrayList<DiagnosticPackageInfo> vpis = new ArrayList<>();
            try {
                ModelProfile modelProfile = appContext.clientConfig.settings.profiles.getModelProfile();
                UserProfile userProfile = appContext.clientConfig.settings.profiles.getUserProfile();
                //添加特殊的虚拟app
                if(!ModelProfile.isDiagnosisEcuFlash()) {
                    //  OBD预览功能-添加虚拟app
                    if(modelProfile.getSupportOBDPreview()
                            &&"zh-CN".equals(userProfile.getCulture())) {
                        DiagnosticPackageInfo vpi = new DiagnosticPackageInfo();
                        vpi.setApplicationId("LXH_VIR_OBDPREVIEW");
                        vpi.setSelectedCulture(appContext.clientConfig.settings.profiles.getUserProfile().getCulture());
                        vpi.setIconPath("ignored");
                        vpis.add(vpi);
                    }

                    // endoscope virtual app
                    if(modelProfile.getSupportEndoscope() != null && modelProfile.getSupportEndoscope()){
                        DiagnosticPackageInfo vpi = new DiagnosticPackageInfo();
                        vpi.setApplicationId("LXH_VIR_SCREENRECORDER");
                        vpi.setSelectedCulture(appContext.clientConfig.settings.profiles.getUserProfile().getCulture());
                        vpi.setIconPath("ignored");
                        vpis.add(vpi);
                    }
                }
                String dirPath = "";
                if(appContext.clientConfig.settings.newVersion){
                    dirPath = DiagnosisPaths.getDraronexRootDir(appContext.context);
                }else{
                    dirPath = DiagnosisPaths.getDraronexRootDir(appContext.context);
                }

                //xtool图片
                File dpDir = new File(dirPath + "/ECU_PICT");
                if (dpDir.exists()) {
                    String dpPath=dpDir.getAbsolutePath();
                    DiagnosticPackageInfo vpi = new DiagnosticPackageInfo();
                    vpi.setEntryAssembly(dpPath);
                    vpi.setApplicationId("ECU_PICT");
                    vpi.setSelectedCulture(appContext.clientConfig.settings.profiles.getUserProfile().getCulture());
                    vpi.setIconPath("ignored");
                    vpis.add(vpi);
                }
                // A30端口程序
                if(modelProfile.getA30SeriesApp() != null && modelProfile.getA30SeriesApp()) {
                    DiagnosticPackageInfo vpi = RenmeVo.buildPackageInfo(appContext);
                    vpis.add(vpi);
                }

                //  维修手册
                if(modelProfile.getSupportPDFFile() != null && modelProfile.getSupportPDFFile()) {
                    DiagnosticPackageInfo pdf = new DiagnosticPackageInfo();
                    pdf.setEntryAssembly(null);
                    pdf.setApplicationId("LXH_VIR_PDF_FILE");
                    pdf.setSelectedCulture(appContext.clientConfig.settings.profiles.getUserProfile().getCulture());
                    pdf.setIconPath("ignored");
                    vpis.add(pdf);
                }


            }catch(Exception e){
                e.printStackTrace();
            }

            // With no Vehicles node, a detached one is created at path /Vehicles.
            if(vehicles==null){
                vehicles = new DiagnosticPackageMenuNode();
                vehicles.setParent(null);
                vehicles.setPackageInfo(null);
                vehicles.setPath("/Vehicles");
                vehicles.setText("Vehicles");
                vehicles.setType((byte) 0);
                vehicles.setChildren(new ArrayList<DiagnosticPackageMenuNode>());
            }

            // Nodes are placed as Vehicles/VirtualApps/<id>, for example path
            // /Vehicles/VirtualApps/ECU_PICT, with the id also used as the text. With no virtual
            // apps, nothing is added and the flag stays unset.
            if(vpis.size()>0){
                DiagnosticPackageMenuNode vdir = new DiagnosticPackageMenuNode();
                vdir.setParent(vehicles);
                vdir.setPackageInfo(null);
                vdir.setPath(vehicles.getPath()+"/VirtualApps");
                vdir.setText("VirtualApps");
                vdir.setType((byte) 0);
                vdir.setChildren(new ArrayList<DiagnosticPackageMenuNode>());

                for(int i=0;i<vpis.size();i++){
                    DiagnosticPackageMenuNode vpin = new DiagnosticPackageMenuNode();
                    vpin.setParent(vdir);
                    vpin.setPackageInfo(vpis.get(i));
                    vpin.setPath(vdir.getPath()+"/"+vpis.get(i).getApplicationId());
                    vpin.setText(vpis.get(i).getApplicationId());
                    vpin.setType((byte) 1);

                    vdir.getChildren().add(vpin);
                }

                vehicles.getChildren().add(vdir);
                // 设置一下标记
                vehicles.setHasVirtualPackages(true);
            }

            return vehicles;
        }
    }

    /**
     * Called from notifyListeners after the tree or summary changed; in this class, that runs on
     * the handler thread.
     */
    public interface CacheCallback{
        public void onChanged();
    }


}
