package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Client configuration from the cloud: the supported cultures and the per-culture operations on
 * diagnostic packages (see ClientConfigStorage.syncClientConfig).
 */
public class ClientConfig implements Serializable {
    public SuptCulture[] suptCultures;
    public DiagPkgConfig[] diagPkgConfigs;

    public static class SuptCulture implements Serializable {
        public String id;
        public String code;
    }

    public static class DiagPkgConfig implements Serializable {
        public String supportCulture;
        public DiagPkgOper[] diagPkgOpers;

        public static class DiagPkgOper implements Serializable {
            public String pkgId;
            public String operType;
        }
    }
}
