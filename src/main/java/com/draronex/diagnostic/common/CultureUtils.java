package com.draronex.diagnostic.common;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class CultureUtils {
    public static String normalizeLocale(String lang) {
        if (lang.indexOf("-") > 0) {
            String[] sa = lang.split("-");
            return sa[0].toLowerCase(Locale.ENGLISH) + "-" + sa[1].toUpperCase(Locale.ENGLISH);
        } else {
            lang = lang.toLowerCase(Locale.ENGLISH);
            switch (lang) {
                case "cn":
                    return "zh-CN";
                case "tw":
                    return "zh-TW";
                case "hk":
                    return "zh-HK";
                case "en":
                    return "en-US";
                default:
                    return lang;
            }
        }
    }
    public static boolean matchesLocale(String a, String b)
    {
        if (TextUtils.isEmpty(a) || TextUtils.isEmpty(b))
            return false;
        int i = a.indexOf('-');
        int j= b.indexOf('-');
        if (i > 0)
        {
            if (j > 0)
                return a.equalsIgnoreCase(b);
            return a.toLowerCase(Locale.ENGLISH).startsWith(b.toLowerCase(Locale.ENGLISH)) || a.equalsIgnoreCase(CultureUtils.normalizeLocale(b));
        }
        if (j > 0)
        {
            return b.toLowerCase(Locale.ENGLISH).startsWith(a.toLowerCase(Locale.ENGLISH)) || b.equalsIgnoreCase(CultureUtils.normalizeLocale(a));
        }
        return a.equalsIgnoreCase(b);
    }

    /// <summary>
    ///     为了考虑:
    ///     1. 版本带有前缀0的情况
    ///     2. 多级版本：1.2.3.4, 1.2.3.4.5等
    /// </summary>
    public static int compareVersions(String smallerVersion, String largerVersion) {
        if (TextUtils.isEmpty(smallerVersion) && TextUtils.isEmpty(largerVersion))
            return 0;
        if (TextUtils.isEmpty(smallerVersion))
            return -1;
        if (TextUtils.isEmpty(largerVersion))
            return 1;
        String[] sa = smallerVersion.split("\\.");
        String[] sb = largerVersion.split("\\.");
        String[] sc = sb.length > sa.length ? sb : sa;

        for (int i = 0; i < sc.length; i++) {
            int na = 0, nb = 0;
            if (sa.length > i) {
                if (TextUtils.isEmpty(sa[i])) {
                    sa[i] = "0";
                }
                // 剔除前缀0, 如： 03
                if (sa[i].length() > 1 && sa[i].startsWith("0")) {
                    sa[i] = sa[i].substring(1);
                }

                na = Integer.valueOf(sa[i]);
            }
            if (sb.length > i) {
                if (TextUtils.isEmpty(sb[i])) {
                    sb[i] = "0";
                }
                if (sb[i].length() > 1 && sb[i].startsWith("0")) {
                    sb[i] = sb[i].substring(1);
                }

                nb = Integer.valueOf(sb[i]);
            }

            if (na != nb) {
                return (na > nb ? 1 : -1);
            }

            if (i == sc.length - 1)
                return 0;
        }
        return 0;
    }

    public static String charsetForLocale(String lang) {
        String country = localeCountry(lang);
        switch (country) {
            case "AR":
            case "FA":
                return "CP1256";
            case "RU":
            case "SR":
                return "CP1251";
            case "CS":
            case "HU":
            case "RO":
            case "PL":
                return "CP1250";
            case "TR":
                return "CP1254";
            case "EL":
                return "CP1253";
            case "CN":
            case "HK":
                return "GBK";
            case "VN":
            case "VI":
                return "UTF-8";
            case "TW":
                return "BIG5-HKSCS";
            case "JA":
                return "SHIFT_JIS";
            case "KO":
                return "EUC-KR";
            case "TH":
                return "ISO-8859-11";
            default:
                return "CP1252";
        }
    }

    public static String localeCountry(String lang) {
        if (lang.indexOf("-") > 0) {
            String[] sa = lang.split("-");
            switch (sa[1].toLowerCase(Locale.ENGLISH)) {
                case "cn":
                    return "CN";
                case "tw":
                    return "TW";
                case "hk":
                    return "HK";
                default:
                    return sa[0].toUpperCase(Locale.ENGLISH);
            }
        }
        return lang.toUpperCase(Locale.ENGLISH);
    }

    public static String removeLineBreaks(String value) {
        if (TextUtils.isEmpty(value))
            return value;
        String content = value.replaceAll("\\r", "");
        if (TextUtils.isEmpty(content))
            return content;
        return content.replaceAll("\\n", "");
    }

    /**
     * Escapes a value for a JSON string: quotes and backslashes get a backslash, other control
     * characters are written as unicode escapes, and everything else (non-ASCII too) is kept. Null
     * stays null.
     */
    public static String escapeJson(String value) {
        if (value == null) return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format(Locale.ENGLISH, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String escapeString(String input) {
        if (TextUtils.isEmpty(input))
            return input;
        String cleaned;
        if (TextUtils.isEmpty(input)) {
            cleaned = "";
        } else {
            byte[] bytes, newBytes;
            bytes = input.getBytes();
            newBytes = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                byte b = bytes[i];
                if (b == 9 || b == 10 || b == 13) {

                } else if ((b >= 0 && b <= 31) || b >= 127) {
                    b = 32;
                }
                newBytes[i] = b;
            }
            cleaned = new String(newBytes);
        }

        StringBuilder sb;
        sb = new StringBuilder();
        for (int i = 0; i < cleaned.length(); i++) {
            char c = cleaned.charAt(i);
            switch (c) {

                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\u0000':
                    sb.append("\\0");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\u0001':
                case '\u0002':
                case '\u0003':
                case '\u0004':
                case '\u0005':
                case '\u0006':
                case '\u0007':
                case '\b':
                case '\u000b':
                    sb.append("");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    public static final String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte value : b) {
            int v = value & 0xFF;
            if (v < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString().toUpperCase(Locale.ENGLISH);
    }

    public static final String toHexStringWithLength(byte[] array, int length) {
        if (array == null)
            return null;
        int offset = 0;
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            int v = array[i] & 0xff;
            sb.append(String.format(Locale.ENGLISH, "%02X", v));
        }
        return sb.toString();
    }

    public static byte[] shortToBytes(short s) {
        byte[] buf = new byte[2];
        buf[0] = (byte) ((s & 0xff00) >> 8);
        buf[1] = (byte) (s & 0xff);
        return buf;
    }

    public static boolean isDigits(String value) {
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(value).matches();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void sleepQuietly(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt();
            e.printStackTrace();
        }
    }

    public static String formatDate(Date date, String formatExpression) {
        if (date == null)
            return null;
        if (TextUtils.isEmpty(formatExpression))
            formatExpression = "yyyy-MM-dd HH:mm:ss";
        DateFormat df = DateFormats.createFormat(formatExpression);
        return df.format(date);
    }

    public static byte[] hexToBytes(String hex) {
        if (TextUtils.isEmpty(hex))
            return null;
        int len = hex.length();
        if (len % 2 > 0)
            return null;

        byte[] buffer = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            buffer[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return buffer;
    }


    public static boolean isArm64Cpu() {
        String cpuInfo = "unknow";
        Process process = null;
        BufferedReader reader = null;
        try {
            process = Runtime.getRuntime().exec("getprop ro.product.cpu.abi");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine().toLowerCase(Locale.ENGLISH);
            if (line.contains("x86"))
                cpuInfo = "x86";
            else if (line.contains("armeabi-v7a"))
                cpuInfo = "armeabi-v7a";
            else if (line.contains("arm64-v8a"))
                cpuInfo = "arm64-v8a";
            else
                cpuInfo = "armeabi";
            reader.close();
        } catch (Exception e) {
            cpuInfo = "unknow";
        } finally {
            closeQuietly(reader);
            if (process != null)
                process.destroy();
        }
        String abi = Build.CPU_ABI.toLowerCase(Locale.ENGLISH);
        return "arm64-v8a".equals(cpuInfo) || abi.contains("arm64-v8a");
    }

    public static String ipToString(long ip) {
        StringBuffer sb = new StringBuffer("");
        sb.append(String.valueOf(ip >>> 24));
        sb.append(".");
        sb.append(String.valueOf((ip & 0x00FFFFFF) >>> 16));
        sb.append(".");
        sb.append(String.valueOf((ip & 0x0000FFFF) >>> 8));
        sb.append(".");
        sb.append(String.valueOf(ip & 0x000000FF));

        return sb.toString();
    }
}
