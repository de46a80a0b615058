/*
 * Assembles the runtime configuration for the diagnostic app. It provides a lazily created shared
 * package cache, a locale tag taken from the system default locale, and a user profile holding
 * device identity. Its main product is a model profile whose feature switches come from matching
 * the device type, package suffix, app package name and build product against fixed lists.
 * buildModelProfile calls getLocaleTag to choose the base service profile and buildUserProfile to
 * read the serial number. Every call to buildModelProfile builds a new profile, while
 * getPackageCache keeps one cache in a static field across calls.
 */
package app.profile;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.diagnostic.dpack.cache.FilePackageCacheEx;
import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.common.SwitchablePreferenceStore;
import com.draronex.diagnostic.common.RuntimeFlags;
import com.draronex.settings.ModelProfile;
import com.draronex.settings.ServerUrlConfig;
import com.draronex.settings.UserProfile;

import app.util.DeviceChecks;

import diagnosis.paths.DiagnosisPaths;

import pelvadex.DeviceInfo;

import pinyin.ArrayUtils;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ProfileFactory {

  /**
   * Holds the single cache instance, which is created on the first getPackageCache call and reused
   * after that; it is public and static, so the lock in getPackageCache only guards its own lazy
   * creation.
   */
  public static FilePackageCacheEx cache;

  /**
   * The lock is on the class, so two first callers cannot both see null and load packages twice.
   * The culture is reset on every call, so the last caller's culture applies to everyone holding
   * the same instance.
   */
  public static synchronized PackageRegistry getPackageCache(String culture, Context context) {
    if (cache == null) {
      String rootDir = DiagnosisPaths.getDraronexRootDir(context);
      cache = new FilePackageCacheEx(culture, rootDir);
      // Packages are loaded once, at creation; a later call with a different culture only switches
      // the culture and does not reload.
      cache.loadPackages();
    }
    cache.setCulture(culture);
    return cache;
  }

  // 獲取系統的語言和地區
  public static String getLocaleTag() {
    // Example: a default locale of Chinese with country Taiwan yields "zh-TW", while a locale with
    // an empty country, such as plain German, yields just "de".
    Locale locale = Locale.getDefault();
    String language = locale.getLanguage();
    if (!TextUtils.isEmpty(locale.getCountry())) {
      return new StringBuilder(language).append("-")
          .append(locale.getCountry()).toString();
    } else {
      return language;
    }
  }

  /**
   * Several steps call methods on model and packageSuffix without a null check, so both are
   * expected to be non-null here. Most list checks upper-case with Locale.ENGLISH or use
   * containsIgnoreCase so lower-case device types still match, but a few checks compare exactly.
   */
  public static ModelProfile buildModelProfile(Context context) {
    String packageName = AppHelper.getPackageName(context);
    ModelProfile modelProfile = ServerUrlConfig.createProfile(getLocaleTag());
    // The static setter records the flash-app state for all profiles; the same check then replaces
    // the cloud service addresses chosen by createProfile with one fixed host.
    ModelProfile.setDiagnosisEcuFlash(DeviceChecks.isEcuFlashApp());
    if (DeviceChecks.isEcuFlashApp()) {
      modelProfile.setCloudPadServiceUri("https://svc.diag-cloud.example/AuthService.asmx/");
      modelProfile.setCloudUpgradeServiceUri("https://svc.diag-cloud.example/UpgradeService.asmx/");
      modelProfile.setCloudCheckUIUri("https://svc.diag-cloud.example/");
      ModelProfile.setVinDatabaseUri("https://svc.diag-cloud.example/vsearch/");
      ModelProfile.setEcuDataUri("https://svc.diag-cloud.example/ECUData/");
      modelProfile.setCloudOSSServiceUri("https://svc.diag-cloud.example/");
      modelProfile.setCloudLogServiceUri("https://svc.diag-cloud.example/");
      modelProfile.setCloudEcuDataBaseUri("https://svc.diag-cloud.example/vinpic/upload");
      modelProfile.setDtcOnlineServiceUri("https://svc.diag-cloud.example/malCode/findCode");
    }
    String model = DeviceCompat.getDeviceType(context);
    String packageSuffix = DeviceCompat.getPackageSuffix(context);
    List<String> unifiedLayoutForCJModelList = Arrays.asList(
        "AG2T(AUTOPROPAD G2 TURBO)",
        "AUTOPROPAD G2",
        "AUTOPROPAD G2T",
        "AG2(AUTOPROPAD G2)",
        "A30 PRO",
        "ASD60",
        "A30UK",
        "PS701PRO",
        "PS90PRO"
    );
    // This is true only for a non-empty model outside the unified-layout list; for example "a30
    // pro" upper-cases to "A30 PRO", is found in the list, and gives false.
    boolean newStreamModel = !TextUtils.isEmpty(model) && !unifiedLayoutForCJModelList.contains(model.toUpperCase(Locale.ENGLISH));
    // New stream also requires that the suffix is neither A30UK nor ASD60; for example model "H6"
    // with suffix "asd60" gives false even though newStreamModel is true.
    modelProfile.setSupportNewStream(!Arrays.asList("A30UK", "ASD60").contains(packageSuffix.toUpperCase(Locale.ENGLISH)) && newStreamModel);
    // Native stream support depends only on the package suffix, matched case-insensitively against
    // the fixed list.
    modelProfile.setSupportNativeStream(ArrayUtils.containsIgnoreCase(
        new String[]{"A80", "AUTOPROPADBASIC", "D7", "DIAGNOSIS", "DIAGNOSISEN", "EZ400PRONEW", "H6", "H6DPRO", "H6ELITE",
            "H6PRO", "H6PROMASTER", "NEUTRAL", "NITRO", "PS70PROEN", "SCANTECH", "X100PAD3", "X100PADELITE",
            "X100PADNEW", "X100PADP", "I80PRO", "IP819TP", "E2", "TDS800D"},
        packageSuffix
    ));
    // 针对H6系列,开启友盟统计
    modelProfile.setSupportUMengSDK(ArrayUtils.containsIgnoreCase(new String[]{ "H6", "H6PRO" }, packageSuffix));
    // 针对E2显示BPI功能
    modelProfile.setSupportBPIC(Arrays.asList("E2").contains(model.toUpperCase(Locale.ENGLISH)));
    // 是否支持ADAS
    String[] adasModels = new String[]{"H6PRO", "H6 PRO II", "H6PROMASTER II", "NITRO XT", "NITRO LT", "NITRO GT", "JULS CARMAN"};
    // The null guard keeps toUpperCase from running on a missing model; with no model, ADAS is
    // off.
    modelProfile.setSupportAdas(model != null && Arrays.asList(adasModels).contains(model.toUpperCase(Locale.ENGLISH)));
    String[] rebootVicModels = new String[]{"D7", "SCANTECH", "X100PAD", "X100PADNEW", "X100PAD PLUS", "PS70PROEN", "PS70PRO", "EZ400PRO", "AUTOPROPADBASIC", "AUTOPROPADBASIC2"};
    modelProfile.setSupportRebootVic(model != null && Arrays.asList(rebootVicModels).contains(model.toUpperCase(Locale.ENGLISH)));
    String[] rebootBlueToothModels = new String[]{"D9", "D9PRO", "PS80PRO", "H6", "H6DPRO", "H6PRO", "X100MAX", "NETURL", "WULING", "E2"};
    modelProfile.setSupportRebootBlueTooth(model != null && Arrays.asList(rebootBlueToothModels).contains(model.toUpperCase(Locale.ENGLISH)));
    // 是否支持拓扑界面
    String[] topologyModel = new String[]{
        "E2",
        "PS80PRO",
        "H6",
        "D8",
        "TP80PRO",
        "PS80S",
        "E600PRO",
        "D8BT",
        "H6PRO",
        "D9",
        "D9PRO",
        "E600S",
        "PS90PRO",
        "H6 PRO II",
        "H6DPRO",
        "PS90DPRO",
        "H6DProII",
        "D9HD",
        "H6D",
        "PS80DPRO",
        "H6ELITE",
        "H6EB",
        "H6PROMASTER",
        "A80MASTER",
        "H6PROMASTER II",
        "TDS900",
        "TDS900 PRO",
        "BY91",
        "NITRO XT",
        "NITRO LT",
        "NITRO GT",
        "N9",
        "JULS CARMAN",
        "X100MAX"
    };
    String[] topologyPackageList = new String[]{
        "com.peldatix.E2",
        "com.peldatix",
        "com.ralmezo.H6",
        "com.ralmezo.H6PRO",
        "com.ralmezo.H6DPRO",
        "com.ralmezo.H6Elite",
        "com.ralmezo.H6PROMaster",
        "com.ralmezo.neutral",
        "com.ralmezo.NITRO",
        "com.oversea.diagnosis",
        "com.DIAGNOSISEN"
    };
    // Topology needs both checks to pass: the model must be in topologyModel and the package name
    // in topologyPackageList, and both are compared ignoring case, so model "h6pro" matches
    // "H6PRO".
    modelProfile.setSupportTopology(
      !TextUtils.isEmpty(model) &&
      !TextUtils.isEmpty(packageName) &&
      ArrayUtils.containsIgnoreCase(topologyModel, model) &&
      ArrayUtils.containsIgnoreCase(topologyPackageList, packageName)
    );

    // 是否支持隐私协议
    modelProfile.setSupportShowPrivacyPolicy(
        "com.ralmezo.Anyscan".equals(packageName) ||
            "com.ralmezo.DraronexAnyscan".equals(packageName) ||
            "com.ralmezo.SMARTBT".equals(packageName) ||
            "com.peldatix.AnyscanBSDS".equals(packageName)
    );

    // 缺省的串口路径
    modelProfile.setTtys(new String[]{"/dev/ttyS1", "/dev/ttyS2", "/dev/ttyS3"});

    String[] vciArray = {"I80PAD", "X100PAD", "X100PAD2", "X100F", "AUTOPROPADBASIC", "AUTOPROPADBASEC", "AUTOPROPAD", "PS90", "PS90PRO", "PS80LITE", "PS80", "X7", "E600", "PS60", "PS60S", "E400", "X500PRO", "PS80TUHU", "PS80E", "H6", "H6PRO", "H6PROMASTER", "PRODYCT", "AUTOPROPADELITE", "K001", "K001P6", "K001OVERSEAS", "I80PRO", "X100PAD3", "X100PADELITE", "AG2T(AUTOPROPAD G2 TURBO)", "AUTOPROPAD G2", "AUTOPROPAD G2T", "AG2(AUTOPROPAD G2)", "H6DPRO", "H6D", "PS80S", "PS80PRO", "D8", "D9", "D9PRO", "E600PRO", "X100MAX", "E600S", "TP80PRO", "A80", "A80PRO", "A80PRO", "D8BT", "H6ELITE", "H6E", "H6EB", "X100PADNEW", "IK618E", "IK618", "IP616", "IP819", "A80MASTER", "H6 PRO II", "IP508", "IP508S", "NITROXT", "NITROGT", "NITROLT", "PS90DPRO", "H6DPROII", "AUTOPROPADBASIC2", "SCANTECH", "IP819TP", "H6PROMASTER II", "NITRO XT", "NITRO GT", "NITRO LT", "N9", "N7", "N8", "N8BT", "JULS CARMAN", "PS80DPRO", "D9HD" };
    // Immobilizer box support is a case-insensitive membership test of the model in vciArray; an
    // empty model turns it off.
    modelProfile.setSupportImmoBox(!TextUtils.isEmpty(model) && ArrayUtils.containsIgnoreCase(vciArray, model));

    String[] vciArrayV507 = {"I80PAD", "I80PRO", "X100PAD", "X100PAD3", "X100PADELITE", "AUTOPROPADELITE", "AG2T(AUTOPROPAD G2 TURBO)", "AUTOPROPAD G2", "AUTOPROPAD G2T", "AUTOPROPADBASIC", "AG2(AUTOPROPAD G2)", "X100MAX", "H6ELITE", "H6E", "H6EB", "X100PADNEW", "IK618E", "IK618", "IP616", "IP819", "IP508", "IP508S", "NITROXT", "NITROGT", "NITROLT", "AUTOPROPADBASIC2", "NITRO XT", "NITRO GT", "NITRO LT", "IP819TP", "N9", "N7", "N8", "N8BT", "H6PROMASTER II", "H6 PRO II", "JULS CARMAN", "D9HD" };
    modelProfile.setSupportKC501(!TextUtils.isEmpty(model) && ArrayUtils.containsIgnoreCase(vciArrayV507, model));
    // OBD preview is off for one package name whatever the model; packageName is dereferenced
    // directly, so it must be non-null.
    modelProfile.setSupportOBDPreview(!packageName.equals("com.oversea.diagnosis") && ArrayUtils.containsIgnoreCase(new String[]{"PS90", "PS90PRO", "PS90HD", "PS80", "X960", "X7", "E600", "PS70PRO", "H6", "H6DPRO", "H6PRO", "H6D", "PS80S", "E600PRO", "E600D", "E600S", "H6T", "D8", "D9", "PS80PRO", "TP80PRO", "PS90PRO", "PS90DPRO", "H6DPROII", "PS80DPRO", "H6 PRO II"}, model));

    // 是否支持TPMS
    modelProfile.setSupportTpms(ArrayUtils.containsIgnoreCase(new String[]{"H6", "H6PRO", "TPMS", "IP819TP", "NITRO"}, packageSuffix));

    // 忽略下載的VCI文件
    List<String> ignoreDownloadVciPackages = Arrays.asList("com.peldatix.ECUFLASH");
    // The package name is matched exactly against the single listed flash package.
    modelProfile.setIgnoreDownloadVci(ignoreDownloadVciPackages.contains(packageName));

    // This stays empty unless a case applies. The Android 10 PX30 check runs after the switch, so
    // it overrides any model value; for example a "D9HD" on such a device ends with the ttyS4
    // value.
    String customSerialPort = "";
    switch (model.toUpperCase(Locale.ENGLISH)) {
      case "A80MASTER":
      case "A80PRO":
      case "PS80DPRO":
      case "H6D":
      case "D9HD":
      case "E600S":
        customSerialPort = "/dev/ttyS2|NONE";
        break;
    }
    boolean px30 = DeviceChecks.isPx30Device();
    if (DeviceChecks.isAndroid10() && px30) {
      customSerialPort = "/dev/ttyS4|NONE";
    }
    // Building the profile also stores the PX30 result in the shared preference store, so other
    // code can read it under that key.
    SwitchablePreferenceStore.getInstance().putValue("KEY_DEVICE_TYPE_PX30", px30);
    modelProfile.setCustomSerialPort(customSerialPort);
    String[] pdfModels = new String[]{
        "IP608",
        "IP508",
        "IP508S",
        "X100MAX",
        "X100PAD",
        "X100PAD PLUS",
        "X100PADELITE",
        "D9HD",
        "H6PROMASTER II",
        "H6 PRO II",
        "D7BT",
        "X100MAX",
        "IP616",
        "D7",
        "IP819",
        "IP819TP",
        "SCANTECH",
        "EZ400PRO"
    };

    // The PAD01/PAD02 product branch below replaces this result entirely with a case-sensitive
    // lookup, so on those products the model must match the listed spelling exactly, e.g. "TDS900
    // Pro".
    boolean show = ArrayUtils.containsIgnoreCase(pdfModels, model);
    final String product = DeviceCompat.getBuildProduct();
    if (!TextUtils.isEmpty(product) &&
        ( product.equalsIgnoreCase("PAD01") || product.equalsIgnoreCase("PAD02"))) {
      String[] padPdfModels = new String[]{
          "TDS800",
          "TDS810",
          "TDS860",
          "HR81",
          "E580",
          "QRCE91",
          "TDS818",
          "TDS811",
          "TDS900 Pro",
      };
      show = ArrayUtils.contains(padPdfModels, model);
    }

    // A second user profile is built only to read the serial number; a serial starting with
    // "XQD01" enables PDF files whatever the model lists gave, and getSerialNo must not return
    // null.
    UserProfile userProfile = buildUserProfile(context);
    modelProfile.setSupportPDFFile(userProfile.getSerialNo().startsWith("XQD01") || show);
    // 显示ARM64V8A的支持
    modelProfile.setSupportArm64(Arrays.asList(
        "com.ralmezo.ASD60",
        "com.ralmezo.Anyscan",
        "com.ralmezo.DraronexAnyscan",
        "com.ralmezo.SMARTBT",
        "com.peldatix.AnyscanBSDS").contains(packageName));

    modelProfile.setSupportResetAuth(Arrays.asList("com.ralmezo.H6DPHONE").contains(packageName));
    // 是否支持内窥镜
    String[] endoscopeModels = new String[]{"H6", "E600PRO", "PS80S", "H6PRO", "H6PROMASTER", "E600S", "D8", "PS80PRO", "X100MAX", "TP80PRO", "A80", "A80PRO", "H6ELITE", "H6EB", "D8BT", "PS90PRO", "A80MASTER", "H6 PRO II", "H6PROMASTER II", "NITRO XT", "NITRO GT", "NITRO LT", "N7", "N8", "N8BT", "N9", "JULS CARMAN"};
    modelProfile.setSupportEndoscope(model != null && Arrays.asList(endoscopeModels).contains(model.toUpperCase(Locale.ENGLISH)));

    String[] openPowerModels = new String[]{
        "H6"
    };
    // Open power is decided by the package suffix alone; an empty suffix turns it off.
    modelProfile.setSupportOpenPower(!TextUtils.isEmpty(packageSuffix) && ArrayUtils.containsIgnoreCase(openPowerModels, packageSuffix));
    String[] rwXmlSet = new String[]{
        "ASD60",
        "ANYSCAN",
        "H6DPHONE",
        "A30UK",
        "XTOOLANYSCAN",
        "MARTBT",
    };
    // rwXml stays false when the suffix is empty. The same value is pushed into the shared
    // RuntimeFlags instance as emulator mode, so the two settings always agree after this call.
    boolean rwXml = false;
    if (!TextUtils.isEmpty(packageSuffix)) {
      rwXml = Arrays.asList(rwXmlSet).contains(packageSuffix.toUpperCase(Locale.ENGLISH));
    }
    modelProfile.setRwXml(rwXml);
    RuntimeFlags.InstanceHolder.INSTANCE.setEmulatorMode(rwXml);
    // 针对A30Series特殊处理
    String[] vciArrayA30 = {"A30 PRO", "PS701PRO"};
    modelProfile.setA30SeriesApp(!TextUtils.isEmpty(model) && Arrays.asList(vciArrayA30).contains(model.toUpperCase(Locale.ENGLISH)));
    // 是否为BLE协议
    modelProfile.setBleVCI(packageSuffix.equalsIgnoreCase("ASD60"));
    String[] prodMacroExcludeList = new String[]{"D9", "D9PRO", "PS701PRO"};
    HashMap<String, Integer> productMacroPkgModelMap = new HashMap<>();
    // This switch compares the model as given, not upper-cased, so only exact spellings add the
    // per-model D7 package entry.
    switch (model) {
      case "IP508S":
      case "IP508":
        productMacroPkgModelMap.put("com.ralmezo.D7", 11);
        break;
      case "IP608":
      case "IP616":
        productMacroPkgModelMap.put("com.ralmezo.D7", 10);
        break;
      default:
    }
    productMacroPkgModelMap.put("com.ralmezo.Anyscan", 1);
    productMacroPkgModelMap.put("com.ralmezo.DraronexAnyscan", 1);
    productMacroPkgModelMap.put("com.ralmezo.SMARTBT", 1);
    productMacroPkgModelMap.put("com.peldatix.AnyscanBSDS", 1);
    productMacroPkgModelMap.put("com.ralmezo.X100PADP", 4);
    productMacroPkgModelMap.put("com.ralmezo.A30PRO", 1);
    productMacroPkgModelMap.put("com.ralmezo.AutoProPadBasic", 4);
    // The value is 0 when the package has no entry or the upper-cased model is excluded. For
    // example, the IP508 model with the D7 package gives 11, but any listed package on model "d9"
    // gives 0.
    if (!productMacroPkgModelMap.containsKey(packageName) ||
        Arrays.asList(prodMacroExcludeList).contains(model.toUpperCase(Locale.ENGLISH))) {
      modelProfile.setProdMacro(0);
    } else {
      // get cannot return null here, because containsKey was true and every stored value is a
      // non-null Integer.
      Integer prodMacro = productMacroPkgModelMap.get(packageName);
      modelProfile.setProdMacro(prodMacro);
    }
    List<String> noNewReportModels = Arrays.asList("AG2T(AUTOPROPAD G2 TURBO)",
        "AUTOPROPAD G2",
        "AUTOPROPAD G2T",
        "AG2(AUTOPROPAD G2)",
        "A30 PRO",
        "PS701PRO");
    // The two package checks that follow force false for those packages after the model lookup,
    // whatever the model.
    boolean noNewReport = !TextUtils.isEmpty(model) && noNewReportModels.contains(model.toUpperCase(Locale.ENGLISH));
    if (!TextUtils.isEmpty(packageName) && packageName.equals("com.peldatix.ECUFLASH")) {
      noNewReport = false;
    }
    if (!TextUtils.isEmpty(packageName) && packageName.equals("com.ralmezo.ASD60")) {
      noNewReport = false;
    }
    // 是否不支持新版报告
    modelProfile.setNoSupportNewReport(noNewReport);
    // New report support is always set to true, separately from the noNewReport flag set just
    // above.
    modelProfile.setSupportNewReport(true);
    modelProfile.setSupportBackKey(true);

    // Only membership of the package name is used later; the stored Integer values are never read.
    HashMap<String, Integer> downloadModelPkgModelMap = new HashMap();
    switch (model) {
      case "D7":
        downloadModelPkgModelMap.put("com.ralmezo.D7", 1);
        break;
      default:
    }
    downloadModelPkgModelMap.put("com.ralmezo.Scantech", 1);
    downloadModelPkgModelMap.put("com.ralmezo.A30PRO", 1);
    // 下載文件标识
    modelProfile.setDownloadVciModel(downloadModelPkgModelMap.containsKey(packageName));
    // 维修文档类别
    modelProfile.setMaintainDocType("DAIDA");
    // The array is passed on as is, so its order is the order the profile receives.
    final String[] selfTestList = new String[]{
        "8", "9", "10", "13", "14", "15", "16", "17", "18",
        "19", "20", "21", "22", "23", "2", "3", "25", "26",
        "4", "5", "6", "7", "12", "1", "11", "24"
    };
    modelProfile.setSelfTestList(selfTestList);
    // 语言配置选择
    HashMap<String, String> cultures = new HashMap();
    cultures.put("zh-CN", "简体中文");
    cultures.put("zh-TW", "繁體中文");
    cultures.put("ar", "عربي");
    cultures.put("de", "Deutsch");
    cultures.put("en", "English");
    cultures.put("es", "Español");
    cultures.put("fr", "Français");
    cultures.put("it", "Italiano");
    cultures.put("ja", "日本語");
    cultures.put("ko", "한국어");
    cultures.put("pl", "Polski");
    cultures.put("pt", "Português");
    cultures.put("ru", "P\u0443\u0441\u0441\u043a\u0438\u0439");
    cultures.put("fi", "Suomi");
    cultures.put("vi", "Tiếng Việt");
    modelProfile.setCultures(cultures);
    // 单位配置
    modelProfile.setUnitList(new String[]{ "Metric", "British", "American" });
    modelProfile.setVciIntegrated(DeviceCompat.hasVciCharacters(context));
    modelProfile.setCharacter(DeviceCompat.getCharacters(context));
    List<String> mailSenderGroup71 = Arrays.asList(
        "AG2T(AUTOPROPAD G2 TURBO)",
        "AUTOPROPAD G2",
        "AUTOPROPAD G2T",
        "AG2(AUTOPROPAD G2)"
    );
    // The model group selects one of two sender accounts; the host and port are the same for both.
    boolean mailSenderGroup = !TextUtils.isEmpty(model) &&
        mailSenderGroup71.contains(model.toUpperCase(Locale.ENGLISH));
    modelProfile.setMailHost("smtp.263.net");
    modelProfile.setMailPort(25);
    if (mailSenderGroup) {
      modelProfile.setMailAccount("sender-a@mail.example");
      modelProfile.setMailPassword("<MAIL_PASSWORD_A>");
    } else {
      modelProfile.setMailAccount("sender-b@mail.example");
      modelProfile.setMailPassword("<MAIL_PASSWORD_B>");
    }
    // The tryout count is fixed at 10 for every device.
    modelProfile.setTryoutTimes(10);
    return modelProfile;
  }

  /**
   * A fresh profile is built on each call, with culture from getLocaleTag and unit defaulting to
   * Metric. The device ID, serial number and model are read from DeviceCompat, and an empty
   * DeviceInfo is attached.
   */
  public static UserProfile buildUserProfile(Context context) {
    UserProfile userProfile = new UserProfile();
    String localeTag = getLocaleTag();
    userProfile.setCulture(localeTag);
    userProfile.setUnit("Metric");
    userProfile.setDeviceID(DeviceCompat.getDeviceId(context));
    userProfile.setSerialNo(DeviceCompat.getSerialNo(context));
    userProfile.setModel(DeviceCompat.getDeviceType(context));
    DeviceInfo deviceInfo = new DeviceInfo();
    userProfile.setBocshResponse(deviceInfo);
    return userProfile;
  }

  /**
   * Fails fast through Intrinsics.checkNotNull when the array is null, then delegates to the
   * Kotlin runtime's array iterator.
   */
  public static final <T> Iterator<T> arrayIterator(T[] array) {
    Intrinsics.checkNotNull(array, "array");
    return kotlin.jvm.internal.ArrayIteratorKt.iterator(array);
  }

}
