/*
 * Queries the list of ECU data files through an XML web service. The parameter object is
 * serialized to JSON, encrypted with CryptoUtils, escaped, and posted as the parameters field. In
 * the reply, the first element named string carries the encrypted payload. parseXmlString extracts
 * it, CryptoUtils.decrypt reverses the encryption, and fastjson maps the plain JSON to an
 * OperatingResult. Every failure along the way yields null, except an empty HTTP reply, which
 * yields an OperatingResult built with code 20001.
 */
package com.draronex.dcloud;

import app.network.FixedHosts;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.ECUDataListResult;
import com.draronex.dcloud.models.ListQCFileParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PadCloudWebServiceParameter;

import app.network.RequestBuilder;

import pinyin.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class EcuDataQCService  extends BaseCloudService {

    public final OperatingResult<ECUDataListResult> queryEcuDataList(ListQCFileParameter parameter) {
        TypeReference<OperatingResult<ECUDataListResult>> typeReference =
                new TypeReference<OperatingResult<ECUDataListResult>>() {
                };
        OperatingResult<ECUDataListResult> fail = null;
        String ChangeSpecialCharacters = PadCloudWebServiceParameter.ChangeSpecialCharacters(
                CryptoUtils.encrypt(JSON.toJSONString(parameter)));
        // If encryption or escaping produced nothing, this returns null before any network call.
        if (TextUtils.isEmpty(ChangeSpecialCharacters)) return null;
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("parameters", ChangeSpecialCharacters);
        try {
            RequestBuilder builder = RequestBuilder.create();
            // The endpoint comes from a fixed host entry rather than from the URL passed to the
            // constructor.
            builder.url = FixedHosts.at("http://203.0.113.10:9870/AuthService.asmx/");
            builder.addParams(paramsMap);
            builder.buildBody(false);
            String result = builder.executeForString();

            if (TextUtils.isEmpty(result))
                return new OperatingResult(20001);
            String parseXmlString = parseXmlString(result);
            if (TextUtils.isEmpty(parseXmlString)) {
                return fail;
            }
            if (TextUtils.isEmpty(parseXmlString)) {
                return fail;
            }
            String decrypt = CryptoUtils.decrypt(parseXmlString);
            if (!TextUtils.isEmpty(decrypt)) {
                // The type token makes fastjson build a nested ECUDataListResult instead of
                // leaving a generic JSON object.
                OperatingResult operatingResult = (OperatingResult) JSON.parseObject(decrypt, typeReference);
                return operatingResult;
            } else {
                return fail;
            }
        } catch (Exception e) {
            // Exceptions from the request, the XML step, decryption or parsing are printed here,
            // and the method then falls through to return null.
            e.printStackTrace();
            paramsMap.clear();
        }
        return fail;
    }

    public EcuDataQCService(String url) {
        super(url);
    }

    public final String parseXmlString(String xmlString) {
        ByteArrayInputStream inputStream = null;
        // Null or empty input returns null without creating a parser.
        if (TextUtils.isEmpty(xmlString)) return null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Refuse DTDs where supported so the response cannot pull in external entities
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // Parser without this feature; entity expansion is switched off below
            }
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = null;
            builder = factory.newDocumentBuilder();
            inputStream = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
            org.w3c.dom.Document document = builder.parse(inputStream);
            // Only the first element named string is read, and only the text of its first child
            // node, so a reply of <string>ABC</string> yields ABC.
            NodeList list = document.getElementsByTagName("string");
            inputStream.close();
            if (list != null && list.getLength() != 0) {
                String fineText = list.item(0).getFirstChild().getTextContent();
                return fineText;
            }
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
