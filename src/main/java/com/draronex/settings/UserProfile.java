/*
 * Holds a device user's profile settings: identity values, regional and unit preferences, contact
 * and licence text, VIN-related strings, a list of favourite Bluetooth devices and the last one
 * used. Most setters compare the new value with the stored one and set a shared dirty flag, which
 * stays set until setChanged(false) is called, so a caller can apply many edits and then persist
 * only when isChanged() is true. The profile round-trips through fastjson via toString() and
 * fromJSON(). upgrade() merges an older profile into a newer one field by field.
 */
package com.draronex.settings;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;

import pelvadex.DeviceInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserProfile implements Serializable {
    public static final String UNIT_METRIC = "Metric";// 公制
    public static final String UNIT_AMERICAN = "American";// 美制
    public static final String UNIT_BRITISH = "British";// 英制
    
    /**
     * Dirty flag shared by every tracking setter and by the favourite-list methods; the annotation
     * keeps it out of the JSON, so a freshly parsed profile always starts unchanged.
     */
    @JSONField(serialize = false, deserialize = false)
    private boolean changed;
    private String serialNo;
    private String deviceID;
    private String preCulture;
    private String culture;
    private String unit;
    private String model;
    private String nickName;
    private String accountName;
    private String company;
    private String address;
    private String tel;
    private String fax;
    private String website;
    private String email;
    private String contacts;
    private String remarks;
    private String license1;
    private String license2;
    private String license3;
    private String logo1;
    private String logo2;
    private String  AutoScannerVIN;
    private String  VINDBVersion;
    private String CFG;
    private String CheckBluetooth;

    /**
     * Written to JSON but skipped when parsing, so a profile built by fromJSON() has a null
     * favourites array until one is added or set.
     */
    @JSONField(deserialize = false)
    private FavouriteBluetoothDevice[] favouriteBluetoothDevices;

    /**
     * Holds a private copy made in setLastBluetoothDevice(), except after a favourite is removed,
     * when it is pointed at an element of the favourites array itself.
     */
    private FavouriteBluetoothDevice lastBluetoothDevice;

    /**
     * Starts at 1 for a new profile; a value present in parsed JSON replaces it.
     */
    private int NetworkCardNumbers=1;

    /**
     * Starts as an empty string, so upgrade() treats a new profile as having no VCI serial and
     * takes the one from the older profile.
     */
    private String vciSerialNo = "";
    public String getVciSerialNo() {
        return vciSerialNo;
    }
    public void setVciSerialNo(String vciSerialNo) {
        this.vciSerialNo = vciSerialNo;
    }

    //是否为柴电混合动力
    public Boolean dieselHybrid;

    /**
     * Static, so one value is shared by every profile instance and is never part of the JSON; the
     * annotation has no effect on that.
     */
    @JSONField(serialize = false, deserialize = false)
    private static int mExpertTypeTemp;

    private boolean autoDownloadAndInstallAvailableNewPackages;
    public boolean isAutoDownloadAndInstallAvailableNewPackages() {
        return autoDownloadAndInstallAvailableNewPackages;
    }

    public void setAutoDownloadAndInstallAvailableNewPackages(boolean autoDownloadAndInstallAvailableNewPackages) {
        // OR-ing keeps the flag sticky: once any field has changed, an equal value here cannot
        // clear it.
        this.changed = this.changed || this.autoDownloadAndInstallAvailableNewPackages != autoDownloadAndInstallAvailableNewPackages;
        this.autoDownloadAndInstallAvailableNewPackages = autoDownloadAndInstallAvailableNewPackages;
    }

    public int getNetworkCardNumbers() {
        return NetworkCardNumbers;
    }

    /**
     * Marks the profile changed only if the count differs and nothing was already changed; for
     * example, 1 to 2 sets the flag, while 2 to 2 leaves it as it was.
     */
    public void seNetworkCardNumbers(int networkCardNumbers) {
        if (!this.changed){
            this.changed=this.NetworkCardNumbers!=networkCardNumbers;
        }
        this.NetworkCardNumbers = networkCardNumbers;
    }

    public Boolean getDieselHybrid() {
        return dieselHybrid;
    }

    /**
     * Null-aware comparison: null to TRUE counts as a change, null to null does not, and TRUE to
     * null counts because equals(null) is false.
     */
    public void setDieselHybrid(Boolean dieselHybrid) {
        if (!this.changed)
        {
            if (this.dieselHybrid != null)
            {
                this.changed = !this.dieselHybrid.equals(dieselHybrid);
            }
            else
            {
                this.changed = (dieselHybrid == null ? false : true);
            }
        }
        this.dieselHybrid = dieselHybrid;
    }

    private DeviceInfo bocshResponse;

    public DeviceInfo getBocshResponse() {
        return bocshResponse;
    }

    /**
     * The response objects are compared by their JSON text, including null fields, instead of by
     * reference, so an equal copy of the current response does not mark the profile changed.
     */
    public void setBocshResponse(DeviceInfo bocshResponse) {
        if (!this.changed){
            if (this.bocshResponse!=null){
                String src=bocshResponse!=null ? JSON.toJSONString(this.bocshResponse, SerializerFeature.WriteMapNullValue) :"";
                String des=bocshResponse!=null ? JSON.toJSONString(bocshResponse, SerializerFeature.WriteMapNullValue) : "";
                // clearing an existing response always counts as a change
                changed=(bocshResponse!=null && src.equals(des)) ? false : true;
            }else{
                // With no previous response, only a non-null new one counts as a change.
                changed=bocshResponse!=null ? true : false;
            }
        }
        this.bocshResponse = bocshResponse;
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * The only way to clear the flag; call it with false after the profile has been saved,
     * otherwise every later save check stays true.
     */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getPreCulture() {
        return preCulture;
    }

    /**
     * Same rule as the other string setters: the flag is raised only when old and new differ, with
     * null equal only to null, and it is never lowered here.
     */
    public void setPreCulture(String preCulture) {
        if (!changed) {
            this.changed = (this.preCulture != null ? !this.preCulture.equals(preCulture) : (preCulture == null ? false : true));
        }
        this.preCulture = preCulture;
    }

    public static int getExpertTypeTemp() {
        return mExpertTypeTemp;
    }

    /**
     * Writes the class-wide value, so every profile instance sees the change at once.
     */
    public static void setExpertTypeTemp(int expertTypeTemp) {
        mExpertTypeTemp = expertTypeTemp;
    }

    /**
     * Uses equals, so a different String object with the same text is not a change; an empty
     * string and null are treated as different.
     */
    public void setSerialNo(String serialNo) {
        if (!changed) {
            this.changed = (this.serialNo != null ? !this.serialNo.equals(serialNo) : (serialNo == null ? false : true));
        }
        this.serialNo = serialNo;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        if (!changed) {
            this.changed = (this.deviceID != null ? !this.deviceID.equals(deviceID) : (deviceID == null ? false : true));
        }
        this.deviceID = deviceID;
    }

    public String getCulture() {
        return culture;
    }

    public void setCulture(String culture) {
        if (!changed) {
            this.changed = (this.culture != null ? !this.culture.equals(culture) : (culture == null ? false : true));
        }
        this.culture = culture;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        if (!changed) {
            this.changed = (this.unit != null ? !this.unit.equals(unit) : (unit == null ? false : true));
        }
        this.unit = unit;
    }

    public String getModel() {
        return model;
    }

    /**
     * Assigns without comparing, so a new model alone never raises the dirty flag.
     */
    public void setModel(String model) {
        this.model = model;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        if (!changed) {
            this.changed = (this.nickName != null ? !this.nickName.equals(nickName) : (nickName == null ? false : true));
        }
        this.nickName = nickName;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        if (!changed) {
            this.changed = (this.accountName != null ? !this.accountName.equals(accountName) : (accountName == null ? false : true));
        }
        this.accountName = accountName;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        if (!changed) {
            this.changed = (this.company != null ? !this.company.equals(company) : (company == null ? false : true));
        }
        this.company = company;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        if (!changed) {
            this.changed = (this.address != null ? !this.address.equals(address) : (address == null ? false : true));
        }
        this.address = address;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        if (!changed) {
            this.changed = (this.tel != null ? !this.tel.equals(tel) : (tel == null ? false : true));
        }
        this.tel = tel;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        if (!changed) {
            this.changed = (this.fax != null ? !this.fax.equals(fax) : (fax == null ? false : true));
        }
        this.fax = fax;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        if (!changed) {
            this.changed = (this.website != null ? !this.website.equals(website) : (website == null ? false : true));
        }
        this.website = website;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        if (!changed) {
            this.changed = (this.email != null ? !this.email.equals(email) : (email == null ? false : true));
        }
        this.email = email;
    }

    public String getContacts() {
        return contacts;
    }

    public void setContacts(String contacts) {
        if (!changed) {
            this.changed = (this.contacts != null ? !this.contacts.equals(contacts) : (contacts == null ? false : true));
        }
        this.contacts = contacts;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        if (!changed) {
            this.changed = (this.remarks != null ? !this.remarks.equals(remarks) : (remarks == null ? false : true));
        }
        this.remarks = remarks;
    }

    public String getLicense1() {
        return license1;
    }

    public void setLicense1(String license1) {
        if (!changed) {
            this.changed = (this.license1 != null ? !this.license1.equals(license1) : (license1 == null ? false : true));
        }
        this.license1 = license1;
    }

    public String getLicense2() {
        return license2;
    }

    public void setLicense2(String license2) {
        if (!changed) {
            this.changed = (this.license2 != null ? !this.license2.equals(license2) : (license2 == null ? false : true));
        }
        this.license2 = license2;
    }

    public String getLicense3() {
        return license3;
    }

    public void setLicense3(String license3) {
        if (!changed) {
            this.changed = (this.license3 != null ? !this.license3.equals(license3) : (license3 == null ? false : true));
        }
        this.license3 = license3;
    }

    public String getLogo1() {
        return logo1;
    }

    public void setLogo1(String logo1) {
        if (!changed) {
            this.changed = (this.logo1 != null ? !this.logo1.equals(logo1) : (logo1 == null ? false : true));
        }
        this.logo1 = logo1;
    }

    public String getLogo2() {
        return logo2;
    }

    public void setLogo2(String logo2) {
        if (!changed) {
            this.changed = (this.logo2 != null ? !this.logo2.equals(logo2) : (logo2 == null ? false : true));
        }
        this.logo2 = logo2;
    }


    /**
     * Returns the live array; writing into it bypasses change tracking.
     */
    public FavouriteBluetoothDevice[] getFavouriteBluetoothDevices() {
        return favouriteBluetoothDevices;
    }

    /**
     * Replaces the array as given, with no duplicate check and no change to the dirty flag.
     */
    public void setFavouriteBluetoothDevices(FavouriteBluetoothDevice[] favouriteBluetoothDevices) {
        this.favouriteBluetoothDevices = favouriteBluetoothDevices;
    }

    public FavouriteBluetoothDevice getLastBluetoothDevice() {
        return lastBluetoothDevice;
    }

    /**
     * Only the MAC address is compared, so passing the same device under a new name does not mark
     * the profile changed, although the new name is still stored.
     */
    public void setLastBluetoothDevice(FavouriteBluetoothDevice lastBluetoothDevice) {
        if (!changed) {
            // Dereferences mac on both devices when both are non-null, so each device passed here
            // needs a non-null MAC.
            this.changed = (this.lastBluetoothDevice != null ? (lastBluetoothDevice == null || !this.lastBluetoothDevice.mac.equals(lastBluetoothDevice.mac)) : (lastBluetoothDevice == null ? false : true));
        }
        // A new object is built from the MAC and name, so later edits to the caller's device,
        // including the favourite it came from, do not reach the stored copy;
        // changeFavouriteBluetoothDeviceName() updates the copy separately for that reason.
        if (lastBluetoothDevice != null){
            this.lastBluetoothDevice=new FavouriteBluetoothDevice();
            this.lastBluetoothDevice.setMac(lastBluetoothDevice.getMac());
            this.lastBluetoothDevice.setName(lastBluetoothDevice.getName());
        }else{
            this.lastBluetoothDevice=null;
        }

    }

    /**
     * Looks up the first favourite whose MAC equals the argument and makes a copy of it the last
     * device; if there are no favourites or no match, the current last device is kept.
     */
    public void setLastBluetoothDeviceByMac(String mac){
        if (this.favouriteBluetoothDevices == null){
            return;
        }
        FavouriteBluetoothDevice bluetoothDevice=null;
        for (int i=0; i<this.favouriteBluetoothDevices.length; i++){
            // Calls equals on the stored MAC, so every favourite in the array needs a non-null
            // MAC.
            if (this.favouriteBluetoothDevices[i].mac.equals(mac)){
                bluetoothDevice=this.favouriteBluetoothDevices[i];
                break;
            }
        }
        if (bluetoothDevice != null){
            this.setLastBluetoothDevice(bluetoothDevice);
        }
    }

    public String getAutoScannerVIN() {
        return AutoScannerVIN;
    }

    public void setAutoScannerVIN(String autoScannerVIN) {
        if (!this.changed)
        {
            if (this.AutoScannerVIN != null)
            {
                this.changed = !this.AutoScannerVIN.equals(autoScannerVIN);
            }
            else
            {
                this.changed = (autoScannerVIN == null ? false : true);
            }
        }
        AutoScannerVIN = autoScannerVIN;
    }

    public String getVINDBVersion() {
        return VINDBVersion;
    }

    public void setVINDBVersion(String vINDBVersion) {
        if (!this.changed)
        {
            if (this.VINDBVersion != null)
            {
                this.changed = !this.VINDBVersion.equals(vINDBVersion);
            }
            else
            {
                this.changed = (vINDBVersion == null ? false : true);
            }
        }
        this.VINDBVersion = vINDBVersion;
    }

    public String getCFG() {
        return CFG;
    }

    public void setCFG(String cFG) {
        if (!this.changed)
        {
            if (this.CFG != null)
            {
                this.changed = !this.CFG.equals(cFG);
            }
            else
            {
                this.changed = (cFG == null ? false : true);
            }
        }
        CFG = cFG;
    }

    public String getCheckBluetooth() {
        return CheckBluetooth;
    }

    public void setCheckBluetooth(String checkBluetooth) {
        if (!this.changed)
        {
            if (this.CheckBluetooth != null)
            {
                this.changed = !this.CheckBluetooth.equals(checkBluetooth);
            }
            else
            {
                this.changed = (checkBluetooth == null ? false : true);
            }
        }
        CheckBluetooth = checkBluetooth;
    }


    /**
     * Linear scan for an exact MAC match; returns false at once for an empty MAC or an empty or
     * missing list.
     */
    public boolean existsFavouriteBluetoothDeviceByMac(String mac){
        if (TextUtils.isEmpty(mac) || this.favouriteBluetoothDevices == null || this.favouriteBluetoothDevices.length == 0){
            return false;
        }

        FavouriteBluetoothDevice bluetoothDevice=null;
        for (int i=0; i<this.favouriteBluetoothDevices.length; i++){
            if (this.favouriteBluetoothDevices[i].mac.equals(mac)){
                bluetoothDevice=this.favouriteBluetoothDevices[i];
                break;
            }
        }
        return bluetoothDevice!=null;
    }

    /**
     * Adds a device once per MAC: a device whose MAC is already listed is ignored and the dirty
     * flag is left alone.
     */
    public void addFavouriteBluetoothDevice(FavouriteBluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) {
            return;
        }
        if (this.favouriteBluetoothDevices == null || this.favouriteBluetoothDevices.length == 0) {
            // The first favourite creates a one-element array, which also covers a list left null
            // after fromJSON().
            this.favouriteBluetoothDevices = new FavouriteBluetoothDevice[1];
            this.favouriteBluetoothDevices[0] = bluetoothDevice;
        } else {
            FavouriteBluetoothDevice find = null;
            for (int i = 0; i < this.favouriteBluetoothDevices.length; i++) {
                if (this.favouriteBluetoothDevices[i].mac.equals(bluetoothDevice.mac)) {
                    find = this.favouriteBluetoothDevices[i];
                    break;
                }
            }
            // Returning here skips the dirty flag at the end, so an ignored duplicate never counts
            // as a change.
            if (find != null) {
                return;
            }
            // Grows by exactly one and appends, so order of addition is kept; for example, a
            // two-device list becomes three with the new device at index 2. The caller's object is
            // stored itself, not a copy.
            FavouriteBluetoothDevice[] tempArray = new FavouriteBluetoothDevice[this.favouriteBluetoothDevices.length + 1];
            for (int i = 0; i < this.favouriteBluetoothDevices.length; i++) {
                tempArray[i] = this.favouriteBluetoothDevices[i];
            }
            tempArray[tempArray.length - 1] = bluetoothDevice;
            this.favouriteBluetoothDevices = tempArray;
        }
        this.changed = true;
    }

    /**
     * Matches by the current name, not by MAC, and renames only the first device with that name;
     * returns false if both names are not given or nothing matches.
     */
    public boolean changeFavouriteBluetoothDeviceName(String oldName, String newName) {
        if (TextUtils.isEmpty(oldName) || TextUtils.isEmpty(newName) || this.favouriteBluetoothDevices == null || this.favouriteBluetoothDevices.length == 0) {
            return false;
        }

        FavouriteBluetoothDevice bluetoothDevice = null;
        for (int i = 0; i < this.favouriteBluetoothDevices.length; i++) {
            if (this.favouriteBluetoothDevices[i].name.equals(oldName)) {
                bluetoothDevice = this.favouriteBluetoothDevices[i];
                break;
            }
        }

        if (bluetoothDevice != null) {
            bluetoothDevice.name = newName;

            // The last device is a separate copy, so its name is updated here when its MAC matches
            // the renamed favourite; without this the two would show different names.
            if (this.lastBluetoothDevice != null && this.lastBluetoothDevice.mac.equals(bluetoothDevice.mac)){
                this.lastBluetoothDevice.name=newName;
            }

            this.changed = true;
            return true;
        }
        return false;
    }

    /**
     * Keeps every favourite whose MAC differs and drops all that match, so duplicate MACs set with
     * setFavouriteBluetoothDevices() are all removed; find holds the last match.
     */
    public boolean removeFavouriteBluetoothDeviceByMac(String mac) {
        if (TextUtils.isEmpty(mac) || this.favouriteBluetoothDevices == null || this.favouriteBluetoothDevices.length == 0) {
            return false;
        }
        List<FavouriteBluetoothDevice> bluetoothDeviceList = new ArrayList<>();
        FavouriteBluetoothDevice find = null;
        for (int i = 0; i < this.favouriteBluetoothDevices.length; i++) {
            if (this.favouriteBluetoothDevices[i].mac.equals(mac)) {
                find = this.favouriteBluetoothDevices[i];
            } else {
                bluetoothDeviceList.add(this.favouriteBluetoothDevices[i]);
            }
        }
        if (find != null) {
            this.favouriteBluetoothDevices = bluetoothDeviceList.toArray(new FavouriteBluetoothDevice[0]);

            // If the removed device was the last one used, the first remaining favourite takes its
            // place, or null when none remain; for example, removing B from A, B, C with B as last
            // leaves A, C with A as last.
            if (this.lastBluetoothDevice != null && this.lastBluetoothDevice.mac.equals(find.mac)){
                this.lastBluetoothDevice=null;
                if (bluetoothDeviceList.size()>0){
                    // This assigns the list element itself, so from now on the last device and
                    // that favourite are the same object.
                    this.lastBluetoothDevice=bluetoothDeviceList.get(0);
                }
            }

            bluetoothDeviceList.clear();
            this.changed = true;
            return true;
        }
        bluetoothDeviceList.clear();
        return false;
    }

    /**
     * Same steps as removal by MAC but matches on name, so every favourite with that name is
     * removed; the last device is reset only if its MAC equals the MAC of the last removed match.
     */
    public boolean removeFavouriteBluetoothDeviceByName(String name)
    {
        if (TextUtils.isEmpty(name) || this.favouriteBluetoothDevices == null || this.favouriteBluetoothDevices.length == 0)
        {
            return false;
        }

        List<FavouriteBluetoothDevice> bluetoothDeviceList = new ArrayList<>();
        FavouriteBluetoothDevice find = null;
        for (int i = 0; i < this.favouriteBluetoothDevices.length; i++)
        {
            // Calls equals on the stored name, so every favourite needs a non-null name here.
            if (this.favouriteBluetoothDevices[i].name.equals(name))
            {
                find = this.favouriteBluetoothDevices[i];
            }
            else
            {
                bluetoothDeviceList.add(this.favouriteBluetoothDevices[i]);
            }
        }
        if (find != null)
        {
            this.favouriteBluetoothDevices = bluetoothDeviceList.toArray(new FavouriteBluetoothDevice[0]);

            if (this.lastBluetoothDevice != null && this.lastBluetoothDevice.mac.equals(find.mac)){
                this.lastBluetoothDevice=null;
                if (bluetoothDeviceList.size()>0){
                    this.lastBluetoothDevice=bluetoothDeviceList.get(0);
                }
            }

            bluetoothDeviceList.clear();
            this.changed = true;
            return true;
        }
        bluetoothDeviceList.clear();
        return false;
    }

    @NonNull
    @Override
    public String toString() {
        // Writes null fields too, so the JSON lists every key; the dirty flag is excluded by its
        // annotation.
        return JSON.toJSONString(this, SerializerFeature.WriteMapNullValue);
    }

    /**
     * Returns null both for empty input and for text that fastjson cannot parse; parse errors are
     * printed, not rethrown.
     */
    public static UserProfile fromJSON(String jsonText) {
        try {
            return TextUtils.isEmpty(jsonText) ? null : JSON.parseObject(jsonText, UserProfile.class);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // Copies identity fields and fills empty fields of "to" from "from"; returns whether anything was taken over.
    public static boolean upgrade(UserProfile from, UserProfile to){
        boolean result=false;
        if (from == null || to == null){
            return result;
        }
        // An empty value in "to" is always replaced, even if "from" is also empty or null, and
        // this still sets the result to true.
        if (TextUtils.isEmpty(to.deviceID) || !to.deviceID.equals(from.deviceID)){
            to.deviceID=from.deviceID;
            result=true;
        }
        if (TextUtils.isEmpty(to.serialNo) || !to.serialNo.equals(from.serialNo)){
            to.serialNo=from.serialNo;
            result=true;
        }
        // Copies even when "from" has no value; for example, an empty culture in both profiles
        // still gives a true result and leaves culture null.
        if (TextUtils.isEmpty(to.culture)){
            to.culture=from.culture;
            result=true;
        }
        if (TextUtils.isEmpty(to.unit)){
            to.unit=from.unit;
            result=true;
        }
        if (TextUtils.isEmpty(to.model) || !to.model.equals(from.model)){
            to.model=from.model;
            result=true;
        }
        if (TextUtils.isEmpty(to.company)){
            to.company=from.company;
            result=true;
        }
        if (TextUtils.isEmpty(to.address)){
            to.address=from.address;
            result=true;
        }
        if (TextUtils.isEmpty(to.website)){
            to.website=from.website;
            result=true;
        }
        if (TextUtils.isEmpty(to.tel)){
            to.tel=from.tel;
            result=true;
        }
        if (TextUtils.isEmpty(to.email)){
            to.email=from.email;
            result=true;
        }
        if (TextUtils.isEmpty(to.contacts)){
            to.contacts=from.contacts;
            result=true;
        }
        if (TextUtils.isEmpty(to.nickName)){
            to.nickName=from.nickName;
            result=true;
        }
        if (TextUtils.isEmpty(to.accountName)){
            to.accountName=from.accountName;
            result=true;
        }
        if (TextUtils.isEmpty(to.AutoScannerVIN)){
            to.AutoScannerVIN=from.AutoScannerVIN;
            result=true;
        }
        if (TextUtils.isEmpty(to.VINDBVersion)){
            to.VINDBVersion=from.VINDBVersion;
            result=true;
        }
        if (TextUtils.isEmpty(to.vciSerialNo)){
            to.vciSerialNo=from.vciSerialNo;
            result=true;
        }
        // Null means unset for these two, so the value from "from" is shared by reference, not
        // copied.
        if (to.dieselHybrid==null){
            to.dieselHybrid=from.dieselHybrid;
            result=true;
        }
        if(to.bocshResponse==null){
            to.bocshResponse=from.bocshResponse;
            result=true;
        }

        return result;
    }

    /**
     * MAC and name pair stored in the favourites list and as the last device; the outer class
     * reads and writes its private fields directly.
     */
    public static class FavouriteBluetoothDevice implements Serializable {
        private String mac;
        private String name;

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

}
