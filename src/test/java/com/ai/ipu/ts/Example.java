package com.ai.ipu.ts;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes a few points through both environments of ipu-ts.xml and prints what it reads back.
 * The SessionPool environment needs an IoTDB server, or the stand-in, at its urls.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // "iotdb" is the SessionPool environment and "ipu-ts.tsfile" the TsFile one. Both ids must
        // be defined in ipu-ts.xml, and "iotdb" needs a server answering at its urls.
        for (String environment : new String[]{"iotdb", "ipu-ts.tsfile"}) {
            ITs ts = TsFactory.takeTs(environment);
            for (int i = 1; i <= 3; i++) {
                Map<String, Object> point = new HashMap<>();
                // The time must be a long, so i * 1000L gives 1000, 2000 and 3000.
                point.put("time", i * 1000L);
                point.put("temperature", 20.0 + i);
                ts.insertRecord("root.demo.d1", point);
            }
            System.out.println(environment + ": " + ts.getDeviceData("root.demo.d1", "temperature", new HashMap<>()));
        }
        // Releases every pool and file that takeTs opened for both environments.
        TsFactory.closeAll();
    }
}
