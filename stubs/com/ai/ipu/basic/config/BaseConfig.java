/*
 * Stand-in for the maker's framework (com.ai.ipu.basic): keeps the environments of a
 * configuration by their fixed name (id and version), their tenants and where they came from.
 */
package com.ai.ipu.basic.config;

import java.util.HashMap;
import java.util.Map;

public class BaseConfig {

    private final Map<String, Object> confs = new HashMap<>();
    private final Map<String, String> fixedNames = new HashMap<>();
    private final Map<String, String> tenantIds = new HashMap<>();
    private final Map<String, String> dataSources = new HashMap<>();

    public Map<String, Object> getConfs() {
        return confs;
    }

    public Object getConfs(String fixedName) {
        return confs.get(fixedName);
    }

    public void setConfs(String fixedName, Object conf) {
        confs.put(fixedName, conf);
    }

    public String getFixedName(String id) {
        return fixedNames.getOrDefault(id, id);
    }

    public void setFixedName(String id, String version) {
        fixedNames.put(id, id + "_" + version);
    }

    public String getTenantId(String fixedName) {
        return tenantIds.get(fixedName);
    }

    public void setTenantId(String fixedName, String tenantId) {
        tenantIds.put(fixedName, tenantId);
    }

    public void setDataSource(String file, String source) {
        dataSources.put(file, source);
    }
}
