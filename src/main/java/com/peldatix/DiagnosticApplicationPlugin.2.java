package com.peldatix;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import appcontext.AppContextHolder;
import app.archive.FileUtils;
import bluetooth.BluetoothManager2;
import bluetooth2.VciDetector;
import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.appcore.DiagnosticPackageUpdaterManager;
import com.draronex.appcore.localvin.VINDatabase;
import com.draronex.appcore.localvin.VINDatabaseSearcher;
import com.draronex.appcore.localvin.VersionDirFilter;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.draronex.appcore.report.ReportDataUploader;
import com.draronex.appcore.vsearch.VehicleModel;
import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.common.FileCache;
import com.draronex.diagnostic.common.PermissionManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.UserProfile;
import renmevo.RenmeVo;
import app.network.NetworkListener;
import app.network.SpeedUpdateTask;
import app.network.TrafficMonitor;
import app.diagnostic.packages.DiagnosticPackageParser;
import diagnosis.paths.PdfPaths;
import diagnosis.paths.UiPaths;
import app.profile.ProfileFactory;
import app.util.DeviceChecks;
import app.vci.Channel;
import app.vehicledb.SqliteConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin behind the diagnostic web UI's native actions. Every handler except
 * doSomethingAfterAccountActivate reads the static applicationContext without a null check, so it
 * must be set before any action runs.
 */
public class DiagnosticApplicationPlugin extends CordovaPlugin implements PermissionManager.DiagnosticEventListener, NetworkListener {
    private PermissionManager advancePermissionManager;
    private DiagnosticApplication myApplication;
    private PrintMessageHandler mainThreadHandler;
    public static DiagnosticAppManager applicationContext;
    public CordovaInterface myCordova;

    /**
     * Returns false only when applicationContext is not yet set. Otherwise it writes all four
     * settings and returns true.
     */
    private boolean doSomethingAfterAccountActivate(String deviceId) {
    	DiagnosticAppManager appContext = applicationContext;
    	if (appContext == null) {
    		return false;
    	}
    	ContentResolver resolver = appContext.context.getContentResolver();
    	// write the device id until it can be read back
    	do {
    		Settings.System.putString(resolver, "draronex_deviceid", deviceId);
    	} while (TextUtils.isEmpty(Settings.System.getString(resolver, "draronex_deviceid")));
    	// The activation time and the last sync time are taken from two separate Date calls, so
    	// they can differ by a few milliseconds.
    	Settings.System.putLong(resolver, "draronex_activetime", new Date().getTime());
    	Settings.System.putInt(resolver, "draronex_isactivated", 1);
    	Settings.System.putLong(resolver, "draronex_lastsynctime", new Date().getTime());
    	return true;
    }

    /**
     * Always answers the callback with a VinVehicleInfo, whose items are null when nothing
     * matched. A missing or malformed first argument leaves the VIN empty.
     */
    private void findVehicleByVin(CallbackContext context, JSONArray args)
    {
        String vin = "";
        try {
            if(args != null && !args.isNull(0) && args.length() > 0) {
                vin = args.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
		
		UserProfile profile = applicationContext.clientConfig.settings.profileStore.getUserProfile();
		
		VINDatabase vinDatabase = applicationContext.localVinManager.getDatabase();
		VINDatabaseSearcher vinSearcher = vinDatabase.getSeacher();
		
		// Find the VIN prefix directory, take the longest VIN segment matching an entry below it
		// and read the nearest piece.xda at or above that entry
		String pieceText;
		// pieceText is null for an empty VIN and "" when no directory or piece file is found. Both
		// end with no items.
		search: {
			if (TextUtils.isEmpty(vin)) {
				pieceText = null;
				break search;
			}
			// The VIN must have at least three characters for substring(0, 3).
			String currentDir = vinSearcher.rootDir.getPath() + "/" + vin.substring(0, 3);
			if (vinSearcher.exists(currentDir)) {
				String bestMatch = "";
				// A match only takes effect on the next pass. The same directory is listed again,
				// no candidate is longer than bestMatch, and the fallthrough then uses bestMatch
				// as currentDir.
				walk: while (true) {
					String dirPath = currentDir.endsWith("/") ? currentDir : currentDir + "/";
					File dir = new File(dirPath);
					File[] files;
					String[] filePaths;
					if (dir.exists() && (files = dir.listFiles(new VersionDirFilter())) != null
							&& files.length != 0) {
						filePaths = new String[files.length];
						for (int i = 0; i < files.length; i++) {
							filePaths[i] = files[i].getAbsolutePath();
						}
					} else {
						filePaths = null;
					}
					
					// entry names are "<offset>_<segment>": collect the segment lengths per VIN offset
					int prefixLength = dirPath.length();
					HashMap<Integer, List<Integer>> lengthsByOffset = null;
					if (filePaths != null && filePaths.length != 0) {
						lengthsByOffset = new HashMap<>();
						for (int i = 0; i < filePaths.length; i++) {
							// A name like "3_ABC" under dirPath gives offset 3 and length 3.
							// Lengths are de-duplicated per offset.
							String[] parts = filePaths[i].substring(prefixLength).split("_");
							int offset = Integer.parseInt(parts[0]);
							int length = parts[1].length();
							if (lengthsByOffset.containsKey(offset)) {
								if (!lengthsByOffset.get(offset).contains(length)) {
									lengthsByOffset.get(offset).add(length);
								}
							} else {
								List<Integer> lengths = new ArrayList<>();
								lengths.add(length);
								lengthsByOffset.put(offset, lengths);
							}
						}
					}
					
					boolean found = false;
					if (lengthsByOffset != null && lengthsByOffset.keySet().size() > 0) {
						for (int offset : lengthsByOffset.keySet()) {
							for (int length : lengthsByOffset.get(offset)) {
								// For offset 3 and length 3 the candidate is currentDir + "/3_" +
								// vin.substring(3, 6). The VIN must be long enough to cover every
								// listed segment.
								String candidate = currentDir + "/" + offset + "_" + vin.substring(offset, length + offset);
								if (vinSearcher.exists(candidate) && candidate.length() > bestMatch.length()) {
									bestMatch = candidate;
									found = true;
								}
							}
							// Offsets are visited in HashMap order. Later offsets are skipped once
							// one offset yields a match.
							if (found) {
								break;
							}
						}
					}
					if (lengthsByOffset != null) {
						lengthsByOffset.clear();
					}
					
					if (!found) {
						if (!TextUtils.isEmpty(bestMatch)) {
							currentDir = bestMatch;
						}
						String piecePath = currentDir + "/piece.xda";
						File pieceFile;
						if (!vinSearcher.exists(piecePath)) {
							String parentPiecePath;
							// Climbs one path segment at a time until a piece.xda exists. Reaching
							// the first slash leaves the walk, and pieceText becomes "".
							do {
								int lastSlash = currentDir.lastIndexOf('/');
								if (lastSlash <= 0) {
									break walk;
								}
								currentDir = currentDir.substring(0, lastSlash);
								parentPiecePath = currentDir + "/piece.xda";
							} while (!vinSearcher.exists(parentPiecePath));
							pieceFile = new File(parentPiecePath);
						} else {
							pieceFile = new File(piecePath);
						}
						pieceText = FileUtils.readFileToString(pieceFile, "UTF-8");
						break search;
					}
				}
			}
			pieceText = "";
		}
		
		JavascriptEvent.VinVehicleInfo vinVehicleInfo = new JavascriptEvent.VinVehicleInfo();
		vinVehicleInfo.vin = vin;
		vinVehicleInfo.items = null;
		
		if (!TextUtils.isEmpty(pieceText)) {
			// The piece file is a comma-separated list of search texts. Each one maps to at most
			// one codeNo, taken from the first row.
			String[] searchTexts = pieceText.split(",");
			SqliteConnection connection = (SqliteConnection) applicationContext.storageManager.connection;
			if (!connection.isOpen()) {
				connection.open();
			}
			
			ArrayList<String> packageCodes = null;
			if (searchTexts != null && searchTexts.length != 0) {
				packageCodes = new ArrayList<>();
				for (int i = 0; i < searchTexts.length; i++) {
					String searchText = searchTexts[i];
					String codeNo = null;
					if (!TextUtils.isEmpty(searchText)) {
						Cursor cursor = connection.database.rawQuery(
								"select codeNo from vinsearch where searchText=?;", new String[] { searchText });
						if (cursor.moveToFirst()) {
							codeNo = cursor.getString(cursor.getColumnIndex("codeNo"));
							// Embedded NUL characters are stripped, so the code can be matched
							// against the vehicles table and the package cache.
							if (!TextUtils.isEmpty(codeNo) && codeNo.contains("\0")) {
								codeNo = codeNo.replace("\0", "");
							}
							cursor.close();
						}
					}
					if (!TextUtils.isEmpty(codeNo)) {
						packageCodes.add(codeNo);
					}
				}
			}
			
			ArrayList<VehicleModel> vehicles = null;
			if (packageCodes != null && packageCodes.size() != 0) {
				vehicles = new ArrayList<>();
				for (int i = 0; i < packageCodes.size(); i++) {
					Cursor cursor = connection.database.rawQuery(
							"select * from vehicles where codeNo = ?", new String[] { packageCodes.get(i) });
					// A code with no vehicles row is dropped, so items can be fewer than search
					// texts.
					if (cursor.moveToFirst()) {
						VehicleModel vehicle = new VehicleModel();
						vehicle.codeNo = cursor.getString(cursor.getColumnIndex("codeNo"));
						vehicle.categoryName = cursor.getString(cursor.getColumnIndex("categoryName"));
						vehicle.cn = cursor.getString(cursor.getColumnIndex("cn"));
						vehicle.tw = cursor.getString(cursor.getColumnIndex("tw"));
						vehicle.en = cursor.getString(cursor.getColumnIndex("en"));
						cursor.close();
						vehicles.add(vehicle);
					}
				}
			}
			connection.close();
			
			if (vehicles != null && vehicles.size() > 0) {
				vinVehicleInfo.items = new ArrayList<JavascriptEvent.VinVehicleInfo.VinVehicleInfoItem>();
				FileCache fc = FileCache.get(AppContextHolder.getContext());
				String packages = fc.getString("RemotePackageCodeCache");
				for (VehicleModel vehicle : vehicles) {
					JavascriptEvent.VinVehicleInfo.VinVehicleInfoItem item = new JavascriptEvent.VinVehicleInfo.VinVehicleInfoItem();
					item.packageCode = vehicle.codeNo;
					// On supported apps, PS_ codes are reported as DG_. The local package lookup
					// below still uses the unrenamed vehicle.codeNo.
					if (DeviceChecks.isSupportedDraronexApp() && item.packageCode.startsWith("PS_")) {
						item.packageCode = item.packageCode.replaceAll("PS_", "DG_");
					}
					
					// The cache is a comma-separated list in which every code is followed by a
					// comma. A code in it counts as available (isNegation 0).
					boolean remote = !TextUtils.isEmpty(packages) && packages.indexOf(item.packageCode + ",") != -1;
					item.isNegation = remote ? 0 : 1;
					// A code missing from the remote cache still gets isNegation 0 if the local
					// package cache for the user's culture holds it.
					if (!remote && ProfileFactory.getPackageCache(profile.getCulture(), myCordova.getActivity())
							.findPackage(profile.getCulture(), vehicle.codeNo) != null) {
						item.isNegation = 0;
					}
					item.category = vehicle.categoryName;
					item.vehicleName = vehicle.getVehicleName(profile.getCulture());
					vinVehicleInfo.items.add(item);
				}
			}
		}
		
		PluginResult pr = new PluginResult(PluginResult.Status.OK, vinVehicleInfo.toString());
		context.sendPluginResult(pr);
		
		// A report is sent only after the callback is answered, and only when nothing matched, the
		// VIN is non-empty and the VIN database has a version.
		if ((vinVehicleInfo.items == null || vinVehicleInfo.items.size() == 0)
				&& !TextUtils.isEmpty(vin) && !TextUtils.isEmpty(vinDatabase.getVersion())) {
			ReportDataUploader reportUploader = applicationContext.reportUploader;
			reportUploader.uploadReport(1989, vin, 1000);
		}
    }
    
    /**
     * The callback is answered immediately with no result. The JSON only drives the traffic
     * monitor. If the JSON is malformed, any fields set before the failure stay set.
     */
    private void flowMonitoring(CallbackContext context, JSONArray args) {
		returnNoResult(context);
		
		if (args.length() > 0) {
            JSONObject jObject;
            try {
                jObject = args.getJSONObject(0);
                TrafficMonitor monitor = applicationContext.notificationHelper;
                monitor.active = !jObject.isNull("isAutoTransfUnit") && jObject.getBoolean("isAutoTransfUnit");
                monitor.intervalMillis = 2000;

                // The listener is replaced on both paths. The stop path clears it again below.
                monitor.listener = new SystemProperties(this);
                boolean startMonitoring = !jObject.isNull("isStartMonitoring") && jObject.getBoolean("isStartMonitoring");
                if (startMonitoring)
                {
                    // A second start request keeps the running timer instead of stacking another
                    // one. Samples begin after 100 ms, then repeat every 2000 ms.
                    if (monitor.sampleTimer == null)
                    {
                        monitor.sampleTimer = new Timer();
                        monitor.sampleTimer.schedule(new SpeedUpdateTask(monitor), 100, monitor.intervalMillis);
                    }
                }
                else
                {
                    monitor.active = false;

                    if (monitor.sampleTimer != null)
                    {
                        monitor.sampleTimer.cancel();
                        monitor.sampleTimer = null;
                    }
                    if (monitor.listener != null)
                        monitor.listener = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
	}
    
    /**
     * A missing, empty, non-numeric, zero or negative status clears the flag. Any positive integer
     * sets it.
     */
    private void futureSystemDormancy(String status) {
    	int sta = 0;
    	if (!TextUtils.isEmpty(status)) {
    		try {
    			sta = Integer.parseInt(status);
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    	}
    	boolean enable = sta > 0;
    	AtomicBoolean lockForceFlag = applicationContext.udsManager.lockForceFlag;
    	if (lockForceFlag != null) {
    		lockForceFlag.set(enable);
    	}
	}
    
	private void enterMainApplication(CallbackContext context, JSONArray args) {
		String indexPath = UiPaths.getLatestUiFile(myCordova.getContext());
		indexPath += "/index.html";
		
		MainActivity ma = (MainActivity) myCordova.getActivity();
		ma.loadUrl("file://" + indexPath);
		ma.setInMainPage(true);
		
		// Storage is initialized before the remote version checks. Those checks run only when the
		// network is available.
		this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public final void run() {
            	RenmeVo.notifyRepelTask(DiagnosticApplicationPlugin.applicationContext.context);
            	
            	applicationContext.storageManager.initialize();
            	
        		if (applicationContext.clientConfig.settings.networkAvailable) {
        			
        			Log.d("PluginCore", "start to check new version of vin database remote.");
        			applicationContext.localVinTracker.checkRemoteVersion();
        			
        			Log.d("PluginCore", "start to check new version of vehicle database remote.");
        			applicationContext.recordManager.checkRemoteVersion();
        		}
        		
        		FileUtils.deleteDirectory(PdfPaths.getPdfPath(myCordova.getActivity()));
        		VciDetector vciConnector = applicationContext.vciConnector;
        		Channel channel = null;
        		// Bluetooth detection runs at most once here, under the detector's lock, and only
        		// when detection is enabled and not busy.
        		synchronized(vciConnector) {
        			if (vciConnector.isDetectionEnabled()
        					&& !vciConnector.busy.get()) {
        				
        				Log.d("VCIDetector", "start detect bt once...");
        				vciConnector.prepareBluetoothDetection();
        				
        				if (vciConnector.canDetectBluetooth()) {
        					
        					Log.d("VCIDetector", "do bt vci detect for once request...");
        					String vciCharacters = (String) vciConnector.connectionCharacters.get(2);
        					channel = vciConnector.createBluetoothChannel();
        					
        					vciConnector.detect(channel, 2);
        				}
					}
        		}
        		// With no Bluetooth channel created, the detector falls back to startDetection,
        		// again only when it is enabled and not busy.
        		if (channel == null) {
				    VciDetector vciConnector2 = applicationContext.vciConnector;
				    if (vciConnector2.isDetectionEnabled()
            	    		&& !vciConnector2.busy.get()) {
						vciConnector2.startDetection(5000);
				    }
        		}
            }
        });
		
		// Message 7 is posted to the main thread 3000 ms after the UI load starts, independent of
		// the background task.
		Message msg = mainThreadHandler.obtainMessage(7);
		mainThreadHandler.sendMessageDelayed(msg, 3000);
	}
	
	/**
	 * Detection stays suspended while the upgrade list is shown. exitUpgradeListView resumes it
	 * and clears installInProgress.
	 */
	private void enterUpgradeListView(CallbackContext context, JSONArray args) {
		applicationContext.vciConnector.suspendDetection();
		DiagnosticPackageUpdaterManager updater = applicationContext.packageUpdaterManager;
		if (!updater.installInProgress.get()) {
			updater.installInProgress.set(true);
		}
	}
	
	private void exitUpgradeListView(CallbackContext context, JSONArray args) {
		applicationContext.vciConnector.resumeDetection();
		DiagnosticPackageUpdaterManager updater = applicationContext.packageUpdaterManager;
		if (updater.installInProgress.get()) {
			updater.installInProgress.set(false);
		}
	}
	
	/**
	 * Must be paired with exitEcuFileListView, which resumes detection.
	 */
	private void enterEcuFileListView(CallbackContext context, JSONArray args) {
		applicationContext.vciConnector.suspendDetection();
	}
	
	private void exitEcuFileListView(CallbackContext context, JSONArray args) {
		applicationContext.vciConnector.resumeDetection();
	}
	
	private void enterCsvPage(CallbackContext context, JSONArray args) {
		// The callback is answered before the activity starts. A missing path is passed as "".
		returnNoResult(context);
		
		String csvFilePath = "";
		if(args != null) {
			try {
				if(!args.isNull(0) && args.length() > 0) {
					csvFilePath = args.getString(0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		Intent intent = new Intent(this.myCordova.getContext(), CSVDataTraceActivity.class);
        intent.putExtra("csvFilePath", csvFilePath);
        myCordova.getContext().startActivity(intent);
	}
	
    private void feedback(CallbackContext context, JSONArray args) {
    	if(context == null)
    		return;
    	
    	// A status-only result, with no payload: ERROR when offline, OK otherwise. A null context
    	// sends nothing.
    	PluginResult.Status state = !myApplication.settingsProfile.networkAvailable ? PluginResult.Status.ERROR : PluginResult.Status.OK;
    	PluginResult pr = new PluginResult(state);
    	pr.setKeepCallback(false);
        context.sendPluginResult(pr);
	}
	
	/**
	 * Type 0 nodes recurse into their children. Type 1 nodes get a function PDF path only if their
	 * package uses SchemaV1 and has none yet. Other types, and packages where no PDF is found, are
	 * left unchanged.
	 */
	private void fixFunctionPdfFile(DiagnosticPackageMenuNode node) {
		if (node == null) return;

		if (node.getType() == 0) {

			if (node.getChildren() == null || node.getChildren().size() == 0) return;

			for (DiagnosticPackageMenuNode title : node.getChildren()) {
				fixFunctionPdfFile(title);
			}
		} else if(node.getType() == 1) {

			if (node.getPackageInfo() == null) return;
			if (!node.getPackageInfo().getSchema().equals("SchemaV1")) return;
			if (!TextUtils.isEmpty(node.getPackageInfo().getFuncPdfPath())) return;

			File pdf = DiagnosticPackageParser.findPdfFile(new File(node.getPackageInfo().getInstallPath()),
					CommonUtils.localeCountry(node.getPackageInfo().getSelectedCulture()),
					applicationContext.clientConfig.settings.profileStore.getModelProfile().getProdMacro());
			if (pdf != null) {
				node.getPackageInfo().setFuncPdfPath(pdf.getAbsolutePath());
			}
		} else {
			return;
		}
	}
	
	private void fixFunctionPdfFileForVersionLowerThan_V4_0_3(DiagnosticPackageMenuNode rootNode) {
		if (rootNode == null) return;
		
		AppHelper.getVersionCode(applicationContext.context);
		fixFunctionPdfFile(rootNode);
	}
    
    /**
     * Loads the application profile and refreshes its Bluetooth and app-identity fields.
     * VciIntegrated is filled in only when unset.
     */
    private ApplicationProfile getApplicationProfile() {
    	
    	ApplicationProfile appProfile = myApplication.settingsProfile.profileStore.loadApplicationProfile(false);
    	if(appProfile.getModelProfile().getVciIntegrated() == null)
    		appProfile.getModelProfile().setVciIntegrated(DeviceCompat.hasVciCharacters(applicationContext.context));
    	
    	// Bluetooth handling needs the permission, a device without an integrated VCI, and an
    	// available adapter.
    	if(this.advancePermissionManager.hasPermission(Manifest.permission.BLUETOOTH) 
				&& !appProfile.getModelProfile().getVciIntegrated() 
				&& BluetoothManager2.isBluetoothAvailable())
    	{
    		if(BluetoothManager2.enableBluetooth())
    		{
    			// Every bonded device is added as a favourite, with its MAC used as the name when
    			// the name is empty. The profile is saved only when at least one bonded device
    			// exists.
    			ArrayList<BluetoothDevice> fds = BluetoothManager2.getBondedDevices2();
    			if(fds.size() > 0)
    			{
    				for (int i=0; i<fds.size(); i++)
        			{
    					BluetoothDevice bd = fds.get(i);
        				UserProfile.FavouriteBluetoothDevice fd = new UserProfile.FavouriteBluetoothDevice();
        				fd.setMac(bd.getAddress());
        		    	fd.setName(bd.getName());
        		    	if (TextUtils.isEmpty(fd.getName()))
        		    		fd.setName(fd.getMac());
        		    	appProfile.getUserProfile().addFavouriteBluetoothDevice(fd);
        			}
        			// With no last device, the bonded device whose name matches the serial number
        			// wins, otherwise the first bonded device.
        			if (appProfile.getUserProfile().getLastBluetoothDevice() == null) {
		            	String devicename = DeviceCompat.getSerialNo(myCordova.getActivity());
		            	BluetoothDevice vdevice = BluetoothManager2.findDeviceByKeyword(devicename);
		            	String mac = fds.get(0).getAddress();
		            	if (vdevice != null) {
		            		mac = vdevice.getAddress();
		            	}
		            	appProfile.getUserProfile().setLastBluetoothDeviceByMac(mac);
		        	}
    				myApplication.settingsProfile.profileStore.save();
    			}
    			fds.clear();
    		}
    		
    		UserProfile.FavouriteBluetoothDevice[] localBluetoothDevices = appProfile
					.getUserProfile().getFavouriteBluetoothDevices();

    		BluetoothDevice localBluetoothDevice = null;
			UserProfile.FavouriteBluetoothDevice lastBluetoothDevice = new UserProfile.FavouriteBluetoothDevice();
			String bdaAddrss = "";
			String bdName = "";
			if (appProfile.getUserProfile().getLastBluetoothDevice() != null) {
				String oldLastBDName = appProfile.getUserProfile()
						.getLastBluetoothDevice().getName();
				String oldLastBDMac = appProfile.getUserProfile().getLastBluetoothDevice()
						.getMac();
				bdaAddrss = oldLastBDMac;
				bdName = oldLastBDName;
				if (ProfileFactory.buildModelProfile(applicationContext.context).getSupportArm64()) {
					if (TextUtils.isEmpty(appProfile.getUserProfile().getCheckBluetooth())) {
						HashMap<String, String> smap = new HashMap<String, String>();
						// Only names containing "-" are considered. A listed prefix always wins:
						// the last such device is taken and recorded via setCheckBluetooth. Before
						// the first listed prefix, each other dash-named device overwrites the
						// choice. For example, "X-1", "A30-2", "Y-3" picks "A30-2".
						for (int i = 0; i < localBluetoothDevices.length; i++) {
							if (localBluetoothDevices[i].getName().contains("-")) {
								String temp = localBluetoothDevices[i].getName().substring(0,
										localBluetoothDevices[i].getName().indexOf("-"));
								if(temp.equals("ZJD") || temp.equals("A30") || 
										temp.equals("A30D") || temp.equals("A30M") || temp.equals("ZB")){
									String mac = localBluetoothDevices[i].getMac();
									smap.put("name", localBluetoothDevices[i].getName());
									smap.put("mac", mac);
									bdName = smap.get("name");
									bdaAddrss = smap.get("mac");
									appProfile.getUserProfile().setCheckBluetooth(bdName);
								} else {
									if (smap.size() == 0) {
										bdName = localBluetoothDevices[i].getName();
										bdaAddrss = localBluetoothDevices[i].getMac();
									}
								}
							}
						}
					}
				} else {
					// BLE models look the device up by exact address, others by prefix. If it is
					// found, the stored name and MAC are kept. If not, the first favourite
					// replaces them.
					if (appProfile.getModelProfile().getBleVCI()==true) {
						localBluetoothDevice = BluetoothManager2.getDeviceByAddress(oldLastBDMac);
					}else {
						localBluetoothDevice = BluetoothManager2
								.findDeviceByPrefix(oldLastBDMac);
					}
					if (localBluetoothDevice == null) {
						if (localBluetoothDevices != null
								&& localBluetoothDevices.length > 0) {
							bdName = localBluetoothDevices[0].getName();
							bdaAddrss = localBluetoothDevices[0].getMac();
						}
					}
				}
				
				// A new object replaces the last device even when the values are unchanged.
				lastBluetoothDevice.setName(bdName);
				lastBluetoothDevice.setMac(bdaAddrss);
				appProfile.getUserProfile().setLastBluetoothDevice(lastBluetoothDevice);
			} else {
				// With no last device, the serial-number match takes precedence over the first
				// favourite. With no favourites, the last device is cleared to null.
				BluetoothDevice serialDevice = BluetoothManager2
						.findDeviceByKeyword(DeviceCompat.getSerialNo(myCordova.getActivity()));
		    	if (localBluetoothDevices != null && localBluetoothDevices.length > 0) {
		    		String name = localBluetoothDevices[0].getName();
		    		String addr = localBluetoothDevices[0].getMac();
		    		if (serialDevice != null) {
		    			name = serialDevice.getName();
		    			addr = serialDevice.getAddress();
		    		}
		    		lastBluetoothDevice.setName(name);
		    		lastBluetoothDevice.setMac(addr);
		    		appProfile.getUserProfile().setLastBluetoothDevice(lastBluetoothDevice);
				} else {
					appProfile.getUserProfile().setLastBluetoothDevice(null);
				}
			}
    	}
    	
    	appProfile.setAppVersionCode(AppHelper.getVersionCode(applicationContext.context));
    	appProfile.setAppVersionName(AppHelper.getVersionName(applicationContext.context));
    	appProfile.setAppModel(AppHelper.isAnyScanDevice()
    			? "ANYSCAN" 
    			: DeviceCompat.getPackageSuffix(applicationContext.context));
    	// The channel name is "" when there is no channel info or its name is empty.
    	appProfile.setChannelName(DeviceCompat.getChannelInfo() == null || TextUtils.isEmpty(DeviceCompat.getChannelInfo().name) ? "" : DeviceCompat.getChannelInfo().name);
    	return appProfile;
    }
}
