/*
 * Hands out time-series clients per configured pool name. A static map caches one IoTDB
 * SessionPool per name, built on first request from IpuTsConfig attributes with fallback defaults.
 * takeTs wraps that shared pool in a new IoTDBSession, or returns a new IoTDBTsFile when the
 * pool's type is not the default type. close and closeAll shut pools and drop their entries, so a
 * later request builds a fresh pool from configuration.
 */
package com.ai.ipu.ts;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.ts.config.IpuTsConfig;
import com.ai.ipu.ts.iotdb.session.IoTDBSession;
import com.ai.ipu.ts.iotdb.tsfile.IoTDBTsFile;
import com.ai.ipu.ts.util.TsConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.iotdb.session.pool.SessionPool;

public class TsFactory {

    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(TsFactory.class);

    /**
     * Keyed by the pool name exactly as the caller gives it; the concurrent map lets the unlocked
     * containsKey and get calls run while another thread builds a pool under reLock.
     */
    private static Map<String, SessionPool> sessionPools = new ConcurrentHashMap<>();

    private static ReentrantLock reLock = new ReentrantLock();

    public static SessionPool takeSessionPool(String poolName) throws Exception {
        // Double-checked creation: once a pool exists, this fast path skips the lock. The second
        // check under the lock stops two threads that both missed from building two pools for one
        // name.
        if (!sessionPools.containsKey(poolName)) {
            assert !reLock.isHeldByCurrentThread();
            reLock.lock();
            try {
                if (sessionPools.containsKey(poolName)) {
                    return sessionPools.get(poolName);
                }
                List<String> nodeUrls = new ArrayList<String>();
                // The setting is split on commas with no trimming, so "a:6667, b:6667" yields two
                // URLs and the second keeps its leading space.
                String[] urls = IpuTsConfig.getPoolDefaultAttr(poolName, TsConstant.ConfigAttr.IOTDB_SERVER_URLS, TsConstant.ConfigAttr.DEFAULT_IOTDB_SERVER_URLS).split(",");
                for (int i = 0; i < urls.length; i++) {
                    nodeUrls.add(urls[i]);
                }
                // A non-numeric max-active, timeout, fetch-size or connection-timeout value throws
                // NumberFormatException here; nothing is cached and the finally still releases the
                // lock.
                sessionPools.put(poolName, new SessionPool.Builder().nodeUrls(nodeUrls)
                        .user(IpuTsConfig.getPoolDefaultAttr(poolName, TsConstant.ConfigAttr.IOTDB_SERVER_USERNAME, "root"))
                        .password(IpuTsConfig.getPoolDefaultAttr(poolName, TsConstant.ConfigAttr.IOTDB_SERVER_PASSWORD, "root"))
                        .maxSize(Integer.parseInt(IpuTsConfig.getPoolDefaultAttr(poolName, TsConstant.ConfigAttr.IOTDB_SERVER_MAX_ACTIVE, TsConstant.ConfigAttr.DEFAULT_MAX_ACTIVE)))
                        .timeOut(Long.parseLong(IpuTsConfig.getPoolDefaultAttr(poolName, TsConstant.ConfigAttr.IOTDB_SERVER_TIMEOUT, TsConstant.ConfigAttr.DEFAULT_TIMEOUT)))
                        .enableCompression(Boolean.parseBoolean(IpuTsConfig.getPoolDefaultAttr(poolName, TsConstant.ConfigAttr.IOTDB_SERVER_ENABLE_COMPRESSION, TsConstant.ConfigAttr.DEFAULT_ENABLE_COMPRESSION)))
                        .fetchSize(Integer.parseInt(IpuTsConfig.getPoolDefaultAttr(poolName, TsConstant.ConfigAttr.IOTDB_SERVER_FETCH_SIZE, TsConstant.ConfigAttr.DEFAULT_FETCH_SIZE)))
                        .connectionTimeoutInMs(Integer.parseInt(IpuTsConfig.getPoolDefaultAttr(poolName, TsConstant.ConfigAttr.IOTDB_SERVER_CONNECTION_TIMEOUT, TsConstant.ConfigAttr.DEFAULT_CONNECTION_TIMEOUT)))
                        .build());
            } finally {
                reLock.unlock();
            }
        }

        return sessionPools.get(poolName);
    }

    /**
     * 按照配置获取对应IoT连接池数据客户端
     *
     * @param poolName
     * @return
     * @throws Exception
     */
    public static ITs takeTs(String poolName) throws Exception {
        // Compared case-insensitively; getPoolType already maps a missing type to the default, so
        // a pool with no type takes the session path.
        if (TsConstant.ConfigAttr.DEFAULT_POOL_TYPE.equalsIgnoreCase(IpuTsConfig.getPoolType(poolName))) {
            return new IoTDBSession(poolName, takeSessionPool(poolName));
        }
        return new IoTDBTsFile(poolName);
    }

    public static void closeAll() throws Exception {
        try {
            // If one pool's close throws, the remaining pools are not closed, but the finally
            // still empties the map.
            sessionPools.forEach((poolName, sessionPool) -> {
                sessionPool.close();
            });
        } finally {
            sessionPools.clear();
        }
    }

    public static void close(String poolName) throws Exception {
        try {
            if (sessionPools.get(poolName) != null) {
                sessionPools.get(poolName).close();
            }
        } finally {
            // Removed even when close throws, so the next takeSessionPool call for this name
            // builds a new pool.
            sessionPools.remove(poolName);
        }
    }

}
