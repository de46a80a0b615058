/*
 * Static helpers with no state shared between them: storage paths for VIN scan files, a write
 * probe for /diagnose/Draronex, small collection and range helpers, Java class boxing for a
 * KClass, float rounding and saving an operating record. Only two depend on each other:
 * toSingleOrEmpty builds its one-element result through singletonListOf, and toBoxedClass falls
 * back to boxPrimitive. Several methods begin with Intrinsics null checks, so a null receiver
 * throws before any work is done.
 */
package com.peldatix;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.common.SwitchablePreferenceStore;
import com.draronex.diagnostic.common.TextFormats;
import com.draronex.settings.ServerUrlConfig;
import app.util.DeviceChecks;
import app.ranges.IntProgression;
import app.ranges.IntRange;
import diagnosis.paths.DiagnosisPaths;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class DiagnosticUtilsKt {
    public static logging.FormatLogger cachedValue;
    public static Boolean enabledFlag;

    /**
     * Builds <root>/Diagnosis/vinscan/<vinCode>.dat. For example, vinCode "ABC" gives
     * ".../Diagnosis/vinscan/ABC.dat". The root is the external storage directory, or the app's
     * own external files directory when the device profile is 8.
     */
    public static String getVinScanFilePath(Context context,String vinCode){
        StringBuilder sb = new StringBuilder();
        String path = Environment.getExternalStorageDirectory().getPath();
        if(DeviceCompat.getDeviceProfile(context)==8)path = context.getExternalFilesDir(null).getAbsolutePath();
        StringBuilder dir;
        // The separator is added only when missing, so roots "/sdcard/" and "/sdcard" both give
        // "/sdcard/Diagnosis".
        if(path.endsWith("/")){
            dir = new StringBuilder(path);
        }else{
            dir = new StringBuilder(path).append("/");
        }
        sb.append(dir.append("Diagnosis").append("/").append("vinscan").toString());
        return sb.append("/").append(vinCode).append(".dat").toString();
    }
    /**
     * Returns true when /diagnose/Draronex already has entries, without doing a write test. For an
     * empty directory it returns true if the .pvtest probe file exists or can be created.
     * Restricted devices, a missing directory and exceptions all return false.
     */
    public static boolean isDiagnoseDirWritable(){
        if (DeviceChecks.isRestricted())return false;
        String pathTestString = "/diagnose/Draronex";
        File dirFile = new File(pathTestString);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            // Creation is tried only when the parent /diagnose already exists, since mkdir does
            // not create parents; a failed mkdir leaves dirFile null.
            if (new File("/diagnose").exists()) {
                dirFile = new File(pathTestString);
                dirFile.mkdir();
                if(!dirFile.exists())dirFile = null;
            } else {
                dirFile = null;
            }
        }
        if(dirFile != null){
            try{
                // list() returns null when the path cannot be read as a directory, and that is
                // handled like an empty directory.
                String[] temp = dirFile.list();
                // An empty directory proves nothing by its contents, so a hidden probe file is
                // used; once it exists, later calls return true at once.
                if(temp == null || temp.length <= 0){
                    dirFile = new File("/diagnose/Draronex/.pvtest");
                    if(dirFile.exists()){
                        Log.d("DRARONEX","testFile.exists()");
                        return true;
                    }
                    boolean result = dirFile.createNewFile();
                    Log.d("DRARONEX","createNewFile result:"+result);
                    return result;
                }
                Log.d("DRARONEX","temp != null && temp.length > 0");
                return true;
            }catch (Exception ep){
                ep.printStackTrace();
            }
            Log.d("DRARONEX","return false;");
            return false;
        }
        Log.d("DRARONEX","dirFile == null");
        return false;
    }

    /**
     * Keeps the non-null arguments in order: (a, null, b) gives [a, b], and no arguments give an
     * empty list. The returned ArrayList can be changed by the caller.
     */
    public static final List<Object> filterNonNull(Object... objArr) {
        List<Object> arrayList = new ArrayList();
        for (Object obj : objArr) {
            if (obj != null) {
                arrayList.add(obj);
            }
        }
        return arrayList;
    }

    /**
     * Keeps first and last and replaces only the size of the step. The direction follows the old
     * step: a descending progression with step -1, given step 3, gets step -3. A zero or negative
     * step throws.
     */
    public static final IntProgression withStep(IntProgression intProgression, int step) {
        Intrinsics.checkNotNullParameter(intProgression, "<this>");
        boolean isPositive = step > 0 ? true : false;
        Integer valueOf = step;
        Intrinsics.checkNotNullParameter(valueOf, "step");
        if (isPositive) {
            int first = intProgression.first;
            int last = intProgression.last;
            // An old step of 0 is also taken as descending and flips the sign of the new step.
            if (intProgression.step <= 0) {
                step = -step;
            }
            return new IntProgression(first, last, step);
        }
        throw new IllegalArgumentException("Step must be positive, was: " + valueOf + ".");
    }

    /**
     * Turns the half-open range [start, end) into the inclusive range start..end-1. For example,
     * (2, 5) gives 2..4. When end is MIN_VALUE, end - 1 would wrap to MAX_VALUE, so EMPTY is
     * returned instead.
     */
    public static final IntRange toInclusiveRange(int start, int end) {
        return end <= Integer.MIN_VALUE ? IntRange.EMPTY : new IntRange(start, end - 1);
    }

    /**
     * Nothing happens when both arguments are the same object, so a throwable is never recorded as
     * suppressing itself.
     */
    public static final void addSuppressedException(Throwable throwable, Throwable exception) {
        Intrinsics.checkNotNullParameter(throwable, "<this>");
        Intrinsics.checkNotNullParameter(exception, "exception");
        if (throwable != exception) {
            ServerUrlConfig.throwableSuppressor.addSuppressed(throwable, exception);
        }
    }

    /**
     * A KClass for a primitive maps to the primitive Java class such as int, which is swapped for
     * its wrapper: Int gives Integer.class, while String stays String.class.
     */
    public static final Class toBoxedClass(KClass bVar) {
        Intrinsics.checkNotNullParameter(bVar, "<this>");
        Class c = kotlin.jvm.JvmClassMappingKt.getJavaClass(bVar);
        return !c.isPrimitive() ? c : boxPrimitive(c);
    }

    /**
     * The switch on the name's hash only narrows the candidates; each case still compares the full
     * name. Any name that does not match, reference types included, is returned unchanged.
     */
    private static Class<?> boxPrimitive(Class<?> cls) {
        String name = cls.getName();
        switch (name.hashCode()) {
            case 104431:
                if (name.equals("int"))
                    return Integer.class;
                break;
            case 3039496:
                if (name.equals("byte"))
                    return Byte.class;
                break;
            case 3052374:
                if (name.equals("char"))
                    return Character.class;
                break;
            case 3327612:
                if (name.equals("long"))
                    return Long.class;
                break;
            case 3625364:
                if (name.equals("void"))
                    return Void.class;
                break;
            case 64711720:
                if (name.equals("boolean"))
                    return Boolean.class;
                break;
            case 97526364:
                if (name.equals("float"))
                    return Float.class;
                break;
            case 109413500:
                if (name.equals("short"))
                    return Short.class;
                break;
            case -1325958191:
                if (name.equals("double"))
                    return Double.class;
                break;
        }
        return cls;
    }

    /**
     * An empty list gives -1.
     */
    public static final int lastIndexOfList(List list) {
        Intrinsics.checkNotNullParameter(list, "<this>");
        return list.size() - 1;
    }

    /**
     * Always throws and never returns normally.
     */
    public static final void throwIndexOverflow() {
        throw new ArithmeticException("Index overflow has happened.");
    }

    /**
     * The number is formatted with the "##0.00" pattern and parsed back. Float.valueOf throws
     * NumberFormatException if the formatted text is not a plain decimal number, and the float
     * still holds only an approximation of values such as 0.10.
     */
    public static float roundToTwoDecimals(float num) {//保留两位小数
        float result = (float) Float.valueOf(TextFormats.createFormat("##0.00").format(num));
        Objects.requireNonNull(String.valueOf(Math.abs(result)));
        return result;
    }
    /**
     * Collections.singletonList returns an unmodifiable list of size one and accepts a null
     * element.
     */
    public static final List singletonListOf(Object obj) {
        List singletonList=Collections.singletonList(obj);
        Intrinsics.checkNotNullExpressionValue(singletonList, "singletonList(element)");
        return singletonList;
    }
    /**
     * Empty input gives the shared emptyList and one element gives a new unmodifiable singleton.
     * Two or more elements return the same list object, so [x] becomes an immutable [x] while [x,
     * y] comes back as passed.
     */
    public static final List toSingleOrEmpty(List list) {

        int size=list.size();
        if (size != 0) {
            if(size == 1){
                list = singletonListOf(list.get(0));
            }
            return list;
        }
        return kotlin.collections.CollectionsKt.emptyList();
    }
    /**
     * The same JSON string is written to file.json inside path and stored under the
     * "OperatingRecord" key.
     */
    public static void saveOperatingRecord(List records, String path) {
        String jsonStr = JSON.toJSONString(records);
        DiagnosisPaths.writeTextFileAsync(jsonStr, path + "/file.json");
        SwitchablePreferenceStore.getInstance().putValue("OperatingRecord", jsonStr);
    }

}
