package com.ai.ipu.ts;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.ts.config.IpuTsConfig;
import com.ai.ipu.ts.iotdb.session.IoTDBSession;
import com.ai.ipu.ts.iotdb.tsfile.IoTDBTsFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.iotdb.session.pool.SessionPool;

public class TsFactory {

    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(TsFactory.class);

    private static Map<String, SessionPool> sessionPools = new ConcurrentHashMap<>();

    private static ReentrantLock reLock = new ReentrantLock();

    public static SessionPool takeSessionPool(String poolName) throws Exception {
        if (!sessionPools.containsKey(poolName)) {
            assert !reLock.isHeldByCurrentThread();
            reLock.lock();
            try {
                if (sessionPools.containsKey(poolName)) {
                    return sessionPools.get(poolName);
                }
                List<String> nodeUrls = new ArrayList<String>();
                String[] urls = IpuTsConfig.getPoolDefaultAttr(poolName, "urls", "127.0.0.1:6667").split(",");
                for (int i = 0; i < urls.length; i++) {
                    nodeUrls.add(urls[i]);
                }
                sessionPools.put(poolName, new SessionPool.Builder().nodeUrls(nodeUrls)
                        .user(IpuTsConfig.getPoolDefaultAttr(poolName, "username", "root"))
                        .password(IpuTsConfig.getPoolDefaultAttr(poolName, "password", "root"))
                        .maxSize(Integer.parseInt(IpuTsConfig.getPoolDefaultAttr(poolName, "maxActive", "10")))
                        .timeOut(Long.parseLong(IpuTsConfig.getPoolDefaultAttr(poolName, "timeout", "30000")))
                        .enableCompression(Boolean.parseBoolean(IpuTsConfig.getPoolDefaultAttr(poolName, "enableCompression", "false")))
                        .fetchSize(Integer.parseInt(IpuTsConfig.getPoolDefaultAttr(poolName, "fetchSize", "10000")))
                        .connectionTimeoutInMs(Integer.parseInt(IpuTsConfig.getPoolDefaultAttr(poolName, "connectionTimeout", "10000")))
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
        if ("SessionPool".equalsIgnoreCase(IpuTsConfig.getPoolType(poolName))) {
            return new IoTDBSession(poolName, takeSessionPool(poolName));
        }
        return new IoTDBTsFile(poolName);
    }

    public static void closeAll() throws Exception {
        try {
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
            sessionPools.remove(poolName);
        }
    }

}
