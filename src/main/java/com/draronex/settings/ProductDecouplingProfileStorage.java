/*
 * Loads a list of per-language function codes once from an encrypted "decoupling.json" and caches
 * it. It then answers, for a language, which requested function codes are supported, as a byte
 * array of 1s and 0s. Both methods hold the class lock, and getFunctionSupport loads the list
 * before reading the cache.
 */
package com.draronex.settings;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.DiagnosticDecouplingResult;

import appcontext.AppContextHolder;
import app.archive.FileUtils;
import diagnosis.paths.ProfilePaths;
import pinyin.ArrayUtils;
import pinyin.CryptoUtils;

import java.io.File;
import java.util.List;

public final class ProductDecouplingProfileStorage {

    /**
     * Stays null until a load succeeds, so a failed or empty load makes each later call read the
     * file again.
     */
    public static List<DiagnosticDecouplingResult> decouplingResults = null;

    public static synchronized List<DiagnosticDecouplingResult> loadDecouplingResults() {
        //已经存在
        if (decouplingResults != null) return decouplingResults;
        try {
            //加载本地配置文件
            String decouplingFile = ProfilePaths.getProfileFile(AppContextHolder.getContext(), "decoupling.json");
            String ciphertext = FileUtils.readFileToString(new File(decouplingFile), "UTF-8");
            // An empty file, or an empty decryption result, gives null and leaves nothing cached.
            if (TextUtils.isEmpty(ciphertext)) return null;
            String plain = CryptoUtils.decrypt(ciphertext);
            if (TextUtils.isEmpty(plain)) return null;
            return (decouplingResults = JSON.parseObject(plain, new TypeReference<List<DiagnosticDecouplingResult>>() {
            }));
        } catch (Exception x) {
            x.printStackTrace();
        }
        return null;
    }

    /**
     * 获取当前语言的支持函数
     * 从decoupling.json中获取下列代码对应的函数是否存在
     */
    public static synchronized byte[] getFunctionSupport(String strLanguage, String[] aFunctionCodes) {
        //加载配置信息
        loadDecouplingResults();
        // One byte per requested code, in the same order. Java zero-fills new arrays, so the fill
        // loops below only restate zeros.
        byte[] response = new byte[aFunctionCodes.length];
        if (decouplingResults == null || decouplingResults.size() == 0) {
            //若无配置信息，所有功能均不可用
            for (int i = 0; i < aFunctionCodes.length; i++) {
                response[i] = 0;
            }
            return response;
        }
        String[] defaultFunctionArray = null;
        String[] currentFunctionArray = null;
        // Uses the first exact language match; "default" entries are recorded across the whole
        // list. The last "default" entry is used as the fallback.
        for (DiagnosticDecouplingResult result : decouplingResults) {
            // With entries [en:{A}, default:{B}, en:{C}, default:{D}] and language "en", the first
            // match {A} is used and {D} is kept as the fallback.
            if (currentFunctionArray == null && strLanguage.equals(result.lang)) {
                currentFunctionArray = result.functionCodes;
                continue;
            }
            if ("default".equals(result.lang)) {
                defaultFunctionArray = result.functionCodes;
            }
        }
        // A matching entry with an empty code list also falls back to the default entry.
        if (currentFunctionArray == null || currentFunctionArray.length == 0) {
            currentFunctionArray = defaultFunctionArray;
        }
        // 若未找到任何配置信息，直接返回不可用配置
        if (currentFunctionArray == null || currentFunctionArray.length == 0) {
            for (int i = 0; i < aFunctionCodes.length; i++) {
                response[i] = 0;
            }
            return response;
        }
        //检查函数是否可用
        for (int i = 0; i < aFunctionCodes.length; i++) {
            // "JUDGEFUNCSUPPORT" reports 1 whenever some code list was found. For example, codes
            // ["JUDGEFUNCSUPPORT","B"] against {A} give [1,0]; with no list at all it gives 0 like
            // the rest.
            if ("JUDGEFUNCSUPPORT".equals(aFunctionCodes[i])) {
                response[i] = 1;
            } else {
                //检查指定的函数代码是否存在
                response[i] = (byte) (ArrayUtils.contains(currentFunctionArray, aFunctionCodes[i])? 1 : 0);
            }
        }
        return response;
    }
}
