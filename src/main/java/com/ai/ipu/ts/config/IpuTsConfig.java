/*
 * Loads time-series pool settings from the ipu-ts.xml classpath resource into a lazily created
 * singleton and answers per-pool lookups. parseIpuConfig flattens each environment into a map of
 * its id, its type and a name-to-value attribute map, and registers it in the BaseConfig store
 * under a fixed name built from the id and its version setting. Each static accessor first turns
 * the caller's pool name into that fixed name and then reads the stored map, so lookups depend on
 * a configuration having been parsed.
 */
package com.ai.ipu.ts.config;

import com.ai.ipu.basic.config.BaseConfig;
import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.common.xml.Dom4jHelper;
import com.ai.ipu.ts.util.TsConstant;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * [IPU] 时序数据库配置类
 **/
@NonJavaDoc
public class IpuTsConfig extends BaseConfig {
    private static final transient ILogger LOGGER = IpuLoggerFactory.createLogger(IpuTsConfig.class);

    private static final String TS_CONFIG_FILE = "ipu-ts.xml";
    private static final String ROOT_PATH = "environments";
    private static final String CONFIG_PATH = "environment";
    private static final String CONFIG_PATH_ATTR = "environment_attr";
    private static final String CONFIG_ATTR = "dataSource";
    private static final String PROPERTY_ATTR = "property_attr";

    private static final String POOL_NAME = "environment_id";
    private static final String POOL_TYPE = "environment_type";
    private static final String POOL_ATTR = "environment_attr";


    private static final String ATTR_ID = "id";
    private static final String ATTR_TYPE = "type";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_VALUE = "value";

    private static IpuTsConfig config;

    /**
     * Parsing runs on this instance rather than through getInstance, because the singleton field
     * is not set until the constructor returns; afterwards the data source is recorded as the
     * local file.
     */
    private IpuTsConfig() throws Exception {
        super();
        Dom4jHelper dh = new Dom4jHelper(this.getClass().getClassLoader().getResourceAsStream(TS_CONFIG_FILE));
        LOGGER.debug("parseIpuConfig result:" + parseIpuConfig(dh.getAll()));
        setDataSource(TS_CONFIG_FILE, "localFile");
    }

    /**
     * Synchronized so concurrent first calls create only one instance; if the constructor throws,
     * config stays null and the next call tries again.
     */
    public static synchronized IpuTsConfig getInstance() throws Exception {
        if (config == null) {
            config = new IpuTsConfig();
        }
        return config;
    }


    public static Map<String, Object> getPoolEntity(String poolName) throws Exception {
        return (Map<String, Object>)getInstance().getConfs().get(getInstance().getFixedName(poolName));
    }

    public static String getPoolAttr(String poolName, String attrName) throws Exception {
        return ((Map<String, String>) ((Map<String, Object>) getInstance().getConfs(getInstance().getFixedName(poolName))).get(POOL_ATTR)).get(attrName);
    }

    /**
     * Falls back to def only when the attribute is absent; a configured empty string is returned
     * as it is.
     */
    public static String getPoolDefaultAttr(String poolName, String name, String def) throws Exception {
        String value = getPoolAttr(poolName, name);
        return value == null ? def : value;
    }

    /**
     * Parses data supplied from another source on top of the singleton; the getInstance call loads
     * the local file first if it has not been loaded yet, then records source as the data source.
     */
    public static Map<String, Object> parseIpuConfig(HashMap<String, ?> data, String source) throws Exception {
        if (data == null || data.isEmpty()) {
            IpuUtility.error("报文为空，请检查配置中心" + source + "是否有配置数据！");
        }


        Map<String, Object> map = getInstance().parseIpuConfig(data);
        LOGGER.debug("parseIpuConfig result:" + map);
        getInstance().setDataSource(TS_CONFIG_FILE, source);
        return map;
    }

    /**
     * 获取解析模板配置文件
     *
     * @param data
     * @return
     * @throws Exception
     */
    public Map<String, Object> parseIpuConfig(Map<String, ?> data) throws Exception {
        if (data == null || data.isEmpty()) {
            IpuUtility.error("报文为空，请检查配置文件" + TS_CONFIG_FILE);
        }
        Map<String, Object> ipuTs = new HashMap<String, Object>();
        // Expected shape: an environments list; each entry has an environment_attr map with id and
        // type, and an environment list whose children may hold a dataSource list of property
        // entries.
        List<Map<String, Object>> configs = (List<Map<String, Object>>) data.get(ROOT_PATH);
        for (Map<String, Object> config : configs) {
            Map<String, Object> poolMap = new HashMap<>();
            Map<String, String> configAttr = new HashMap<>();
            Map<String, String> poolAttrMap = (Map<String, String>) config.get(CONFIG_PATH_ATTR);
            List<Map<String, Object>> poolList = (List<Map<String, Object>>) config.get(CONFIG_PATH);
            for (Map<String, Object> map : poolList) {
                if (map.get(CONFIG_ATTR) != null) {
                    List<Map<String, Object>> configValue = (List<Map<String, Object>>) map.get(CONFIG_ATTR);
                    for (Map<String, Object> property : configValue) {
                        // Each property_attr name/value pair goes into one attribute map per
                        // environment, merged across every dataSource block; a repeated name keeps
                        // the last value seen.
                        if (property.get(PROPERTY_ATTR) != null) {
                            Map<String, String> attr = (Map<String, String>) property.get(PROPERTY_ATTR);
                            configAttr.put(attr.get(ATTR_NAME), attr.get(ATTR_VALUE));
                        }
                    }
                }
            }
            poolMap.put(POOL_NAME, poolAttrMap.get(ATTR_ID));
            poolMap.put(POOL_TYPE, poolAttrMap.get(ATTR_TYPE));
            poolMap.put(POOL_ATTR, configAttr);
            // The version setting, "0.0" when absent, feeds the fixed name, so the tenant, conf
            // and returned-map registrations below all use getFixedName instead of the raw id.
            setFixedName(poolAttrMap.get(ATTR_ID), configAttr.getOrDefault("version", "0.0"));
            // With no tenantId attribute, null is registered as the tenant.
            setTenantId(getFixedName(poolAttrMap.get(ATTR_ID)), configAttr.get("tenantId"));
            setConfs(getFixedName(poolAttrMap.get(ATTR_ID)), poolMap);
            ipuTs.put(getFixedName(poolAttrMap.get(ATTR_ID)), poolMap);
        }
        return ipuTs;
    }

    public static String getTenantID(String poolName) throws Exception {
        return getInstance().getTenantId(getInstance().getFixedName(poolName));
    }

    public static String getFixedPoolName(String poolName) throws Exception {
        return getInstance().getFixedName(poolName);
    }

    /**
     * 获取实现方式：指定默认会话池 本地访问
     *
     * @param poolName
     * @return
     * @throws Exception
     */
    public static String getPoolType(String poolName) throws Exception {
        Map<String,Object> result = getPoolEntity(poolName);
        String type = (String) result.get(POOL_TYPE);
        // A pool with no type configured reports the default type, which TsFactory treats as the
        // session-pool implementation.
        return type == null ? TsConstant.ConfigAttr.DEFAULT_POOL_TYPE : type;
    }

}
