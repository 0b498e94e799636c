/*
 * Checks how the path helpers split dotted paths into database, device and measurement, with and
 * without the createTenantDB setting.
 */
package com.ai.ipu.ts.iotdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.ts.ITs;
import com.ai.ipu.ts.TsFactory;
import com.ai.ipu.ts.config.IpuTsConfig;
import com.ai.ipu.ts.config.IpuTsConfigTest;

import org.junit.Test;

public class AbstractTsTest {

    @Test
    public void namesFromPaths() throws Exception {
        ITs shared = TsFactory.takeTs("ipu-ts.tsfile");
        // With the shared setting, the database is the first two levels, root.sg, even when a
        // tenant level follows.
        assertEquals("root.sg", shared.getDatabaseNameByDevice("root.sg.tenant1.d1"));
        assertEquals("root.sg", shared.getDatabaseNameByTimeseries("root.sg.tenant1.d1.s1"));
        assertEquals("root.sg.tenant1.d1", shared.getDeviceNameByTimeseries("root.sg.tenant1.d1.s1"));
        assertEquals("s1", shared.getMeasurementNameByTimeseries("root.sg.tenant1.d1.s1"));

        // Setting createTenantDB to true moves the database one level down so that it includes the
        // tenant level, root.sg.tenant1.
        IpuTsConfig.parseIpuConfig(IpuTsConfigTest.environment("tenant.tsfile", "TsFile", "createTenantDB", "true"), "test");
        ITs tenant = TsFactory.takeTs("tenant.tsfile");
        assertEquals("root.sg.tenant1", tenant.getDatabaseNameByDevice("root.sg.tenant1.d1"));
        assertEquals("root.sg.tenant1", tenant.getDatabaseNameByTimeseries("root.sg.tenant1.d1.s1"));
        try {
            // A blank path is refused with exactly this message.
            shared.getDatabaseNameByDevice(" ");
            fail();
        } catch (IpuException e) {
            assertEquals("输入参数为空！", e.getMessage());
        }
    }
}
