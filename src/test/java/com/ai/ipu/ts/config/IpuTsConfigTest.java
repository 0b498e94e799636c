/*
 * Checks that IpuTsConfig reads environments both from the shipped settings and from a map passed
 * in the way a configuration centre would pass it. It also checks that TsFactory picks the ITs
 * class from an environment's type.
 */
package com.ai.ipu.ts.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.ts.ITs;
import com.ai.ipu.ts.TsFactory;
import com.ai.ipu.ts.iotdb.session.IoTDBSession;
import com.ai.ipu.ts.iotdb.tsfile.IoTDBTsFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class IpuTsConfigTest {

    @Test
    public void readsTheShippedSettings() throws Exception {
        // The expected values come from the shipped ipu-ts.xml, so changing a setting there breaks
        // these lines.
        assertEquals("SessionPool", IpuTsConfig.getPoolType("iotdb"));
        assertEquals("TsFile", IpuTsConfig.getPoolType("ipu-ts.tsfile"));
        assertEquals("127.0.0.1:6667", IpuTsConfig.getPoolAttr("iotdb", "urls"));
        assertEquals("target", IpuTsConfig.getPoolAttr("ipu-ts.tsfile", "tsFilePath"));
        // A missing attribute reads as null, while getPoolDefaultAttr returns the given default
        // instead.
        assertNull(IpuTsConfig.getPoolAttr("iotdb", "none"));
        assertEquals("x", IpuTsConfig.getPoolDefaultAttr("iotdb", "none", "x"));
        assertEquals("tenant1", IpuTsConfig.getTenantID("iotdb"));
        // The fixed name joins the id and the version with an underscore, so a shipped version 1.0
        // gives iotdb_1.0.
        assertEquals("iotdb_1.0", IpuTsConfig.getFixedPoolName("iotdb"));
        assertEquals("iotdb", IpuTsConfig.getPoolEntity("iotdb").get("environment_id"));
    }

    /**
     * Builds the nested map Dom4jHelper yields for one environment element: each name/value pair
     * becomes a property whose property_attr holds them, under dataSource inside environment, with
     * id and type in environment_attr. The arguments go in pairs; an odd count throws
     * ArrayIndexOutOfBoundsException when it reaches the last name.
     */
    public static HashMap<String, Object> environment(String id, String type, String... nameValues) {
        HashMap<String, Object> dataSource = new HashMap<>();
        List<Map<String, Object>> properties = new ArrayList<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            Map<String, String> attr = new HashMap<>();
            attr.put("name", nameValues[i]);
            attr.put("value", nameValues[i + 1]);
            Map<String, Object> property = new HashMap<>();
            property.put("property_attr", attr);
            properties.add(property);
        }
        dataSource.put("dataSource", properties);
        Map<String, String> envAttr = new HashMap<>();
        envAttr.put("id", id);
        envAttr.put("type", type);
        HashMap<String, Object> env = new HashMap<>();
        env.put("environment_attr", envAttr);
        env.put("environment", Arrays.asList(dataSource));
        HashMap<String, Object> data = new HashMap<>();
        data.put("environments", Arrays.asList(env));
        return data;
    }

    @Test
    public void takesSettingsFromAConfigurationCentre() throws Exception {
        // tenantId and version arrive as plain properties; version 2.1 is what makes the fixed
        // name centre_2.1.
        IpuTsConfig.parseIpuConfig(environment("centre", "TsFile", "tenantId", "t9", "version", "2.1"), "centre");
        assertEquals("TsFile", IpuTsConfig.getPoolType("centre"));
        assertEquals("t9", IpuTsConfig.getTenantID("centre"));
        assertEquals("centre_2.1", IpuTsConfig.getFixedPoolName("centre"));
        try {
            // A map with no environments key is refused with a message that names the
            // configuration.
            IpuTsConfig.parseIpuConfig(new HashMap<String, Object>(), "centre");
            fail();
        } catch (IpuException e) {
            assertTrue(e.getMessage().contains("centre"));
        }
    }

    @Test
    public void factoryTakesTheClassOfTheType() throws Exception {
        ITs session = TsFactory.takeTs("iotdb");
        assertTrue(session instanceof IoTDBSession);
        // Repeated takes of one environment return the same pool instance; 5 is the max size the
        // shipped settings give.
        assertTrue(TsFactory.takeSessionPool("iotdb") == TsFactory.takeSessionPool("iotdb"));
        assertEquals(5, TsFactory.takeSessionPool("iotdb").getMaxSize());
        TsFactory.close("iotdb");
        ITs file = TsFactory.takeTs("ipu-ts.tsfile");
        assertTrue(file instanceof IoTDBTsFile);
        // With a null type the factory still hands out an IoTDBSession.
        IpuTsConfig.parseIpuConfig(environment("plain-db", null, "urls", "127.0.0.1:16667"), "centre");
        assertTrue(TsFactory.takeTs("plain-db") instanceof IoTDBSession);
        TsFactory.closeAll();
    }
}
