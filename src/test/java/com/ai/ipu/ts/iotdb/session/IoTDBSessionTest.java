package com.ai.ipu.ts.iotdb.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ai.ipu.ts.TestData.assertRefused;
import static com.ai.ipu.ts.TestData.point;
import static com.ai.ipu.ts.TestData.records;
import static org.junit.Assert.fail;

import com.ai.ipu.ts.TsFactory;
import com.ai.ipu.ts.util.IpuTsUtils;

import iotdb.IoTDBServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.iotdb.rpc.StatementExecutionException;
import org.apache.iotdb.tsfile.file.metadata.enums.TSDataType;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against one IoTDBServer and one session shared by all tests. Each test writes to its own
 * devices so the tests do not see each other's data.
 */
public class IoTDBSessionTest {

    private static IoTDBServer server;
    private static IoTDBSession ts;

    @BeforeClass
    public static void start() throws Exception {
        server = new IoTDBServer();
        server.start(6667);
        ts = (IoTDBSession) TsFactory.takeTs("iotdb");
    }

    @AfterClass
    public static void stop() throws Exception {
        // Closes the pools while the server is still running.
        TsFactory.closeAll();
        server.stop();
    }

    /**
     * Values are compared as strings, so a missing value reads "null" and 1.5 reads "1.5".
     */
    private static List<Object> column(List<Map<String, Object>> rows, String name) {
        List<Object> values = new ArrayList<>();
        rows.forEach(row -> values.add(String.valueOf(row.get(name))));
        return values;
    }

    /**
     * Writes times 1000, 2000 and 3000, with s1 1.5, 2.5 and 3.5 and s2 1, 2 and 3.
     */
    private static void writeThreePoints(String device) throws Exception {
        for (int i = 1; i <= 3; i++) {
            ts.insertRecord(device, point(i * 1000L, i + 0.5, i));
        }
    }

    @Test
    public void insertsRecords() throws Exception {
        ts.insertRecord("root.sg.r1", point(1000L, 1.5, 1L));
        ts.insertRecord("root.sg.r1", 2000L, ts.transToIoTRecord(Collections.singletonMap("s3", "on")));
        ts.insertAlignedRecord("root.sg.r2", point(1000L, 1.5, 1L));
        ts.insertAlignedRecord("root.sg.r2", 2000L, ts.transToIoTRecord(Collections.singletonMap("s4", true)));
        // Rows come back in time order, and a measurement absent at a time reads "null".
        assertEquals(Arrays.asList("1000", "2000"), column(ts.getDevices("root.sg.r1", new HashMap<>()), "Time"));
        assertEquals(Arrays.asList("null", "on"), column(ts.getDevices("root.sg.r1", new HashMap<>()), "root.sg.r1.s3"));
        assertEquals(Arrays.asList("1", "null"), column(ts.getDevices("root.sg.r2", new HashMap<>()), "root.sg.r2.s2"));
        assertEquals(Arrays.asList("null", "true"), column(ts.getDevices("root.sg.r2", new HashMap<>()), "root.sg.r2.s4"));
    }

    @Test
    public void insertsSeveralRecords() throws Exception {
        // Each inner list belongs to the device at the same index: m1 gets s1 only, m2 gets s1 and
        // s2.
        Map<String, Object> twoDevices = records(Arrays.asList(Arrays.asList("s1"), Arrays.asList("s1", "s2")),
                Arrays.asList(Arrays.asList(TSDataType.DOUBLE), Arrays.asList(TSDataType.DOUBLE, TSDataType.INT32)),
                Arrays.asList(Arrays.asList((Object) 1.5), Arrays.asList((Object) 2.5, 2)));
        ts.insertRecords(Arrays.asList("root.sg.m1", "root.sg.m2"), Arrays.asList(1000L, 2000L), twoDevices);
        ts.insertAlignedRecords(Arrays.asList("root.sg.m3", "root.sg.m4"), Arrays.asList(1000L, 2000L), twoDevices);
        Map<String, Object> oneDevice = records(Arrays.asList(Arrays.asList("s1"), Arrays.asList("s1")),
                Arrays.asList(Arrays.asList(TSDataType.DOUBLE), Arrays.asList(TSDataType.DOUBLE)),
                Arrays.asList(Arrays.asList((Object) 3.5), Arrays.asList((Object) 4.5)));
        // One device written at several times still takes one inner list per time.
        ts.insertRecords("root.sg.m1", Arrays.asList(3000L, 4000L), oneDevice);
        ts.insertAlignedRecords("root.sg.m3", Arrays.asList(3000L, 4000L), oneDevice);
        // 1.5 comes from the two-device write, and 3.5 and 4.5 from the one-device write.
        assertEquals(Arrays.asList("1.5", "3.5", "4.5"), column(ts.getDeviceData("root.sg.m1", "s1", new HashMap<>()), "root.sg.m1.s1"));
        assertEquals(Arrays.asList("2"), column(ts.getDeviceData("root.sg.m2", "s2", new HashMap<>()), "root.sg.m2.s2"));
        assertEquals(Arrays.asList("1.5", "3.5", "4.5"), column(ts.getDeviceData("root.sg.m3", "s1", new HashMap<>()), "root.sg.m3.s1"));
        assertEquals(Arrays.asList("2"), column(ts.getDeviceData("root.sg.m4", "s2", new HashMap<>()), "root.sg.m4.s2"));
    }

    @Test
    public void insertsTablets() throws Exception {
        // No time column is named, so the last value of each row is the time. For example,
        // "0.5,5,100" gives s1 0.5, s2 5 and time 100.
        Map<String, Object> params = IpuTsUtils.transToTabletParams("s1,s2", "DOUBLE,INT64", null, null,
                new String[]{"0.5,5,100", "1.5,6,200"}, null);
        ts.insertTablet("root.sg.t1", params, 2);
        ts.insertAlignedTablet("root.sg.t2", params);
        // The same params map serves each device, one map per device.
        ts.insertTablets(Arrays.asList("root.sg.t3", "root.sg.t4"), Arrays.asList(params, params));
        ts.insertAlignedTablets(Arrays.asList("root.sg.t5"), Arrays.asList(params));
        for (String device : Arrays.asList("root.sg.t1", "root.sg.t2", "root.sg.t3", "root.sg.t4", "root.sg.t5")) {
            List<Map<String, Object>> rows = ts.getDevices(device, new HashMap<>());
            assertEquals(Arrays.asList("100", "200"), column(rows, "Time"));
            assertEquals(Arrays.asList("5", "6"), column(rows, device + ".s2"));
        }
    }

    @Test
    public void tellsWhatExists() throws Exception {
        writeThreePoints("root.ex.d1");
        assertTrue(ts.isDatabaseExist("root.ex"));
        assertFalse(ts.isDatabaseExist("root.none"));
        assertTrue(ts.isDeviceExist("root.ex.d1"));
        assertFalse(ts.isDeviceExist("root.ex.d9"));
        assertTrue(ts.isTimeseriesExist("root.ex.d1.s1"));
        assertFalse(ts.isTimeseriesExist("root.ex.d1.s9"));
    }

    @Test
    public void readsWithConditions() throws Exception {
        writeThreePoints("root.sg.q1");
        // A condition is an operator string on a column. time ">1500" keeps 2000 and 3000.
        assertEquals(Arrays.asList("2000", "3000"), column(ts.getDevices("root.sg.q1", Collections.singletonMap("time", ">1500")), "Time"));
        // A value without an operator means equality. s1 2.5 picks the row where s2 is 2.
        assertEquals(Arrays.asList("2"), column(ts.getDeviceData("root.sg.q1", "s2", Collections.singletonMap("s1", "2.5")), "root.sg.q1.s2"));
        // Both conditions must hold. time <=2000 and s2 >=2 leave only the row at 2000.
        Map<String, Object> two = new HashMap<>();
        two.put("time", "<=2000");
        two.put("s2", ">=2");
        assertEquals(Arrays.asList("2.5"), column(ts.getDevices("root.sg.q1", two), "root.sg.q1.s1"));
    }

    @Test
    public void readsBySql() throws Exception {
        writeThreePoints("root.sg.s1");
        Map<String, Object> param = new HashMap<>();
        param.put("device", "root.sg.s1");
        param.put("from", 1000);
        // Each #{name} is replaced from param, giving select s1 from root.sg.s1 where time > 1000.
        List<Map<String, Object>> rows = ts.getDataBySql("select s1 from #{device} where time > #{from}", param);
        assertEquals(Arrays.asList("2000", "3000"), column(rows, "Time"));
        assertEquals(Arrays.asList("2.5", "3.5"), column(rows, "root.sg.s1.s1"));
    }

    @Test
    public void deletesAndExecutesSql() throws Exception {
        writeThreePoints("root.sg.x1");
        // Deleting on one timeseries keeps the row, so s1 at 1000 reads null while its time stays.
        ts.deleteRecord("root.sg.x1.s1", Collections.singletonMap("time", (Object) 1000L));
        assertEquals(Arrays.asList("null", "2.5", "3.5"), column(ts.getDevices("root.sg.x1", new HashMap<>()), "root.sg.x1.s1"));
        // The time acts as an end time. Everything at or before 2000 on the device goes, leaving
        // only 3000.
        ts.deleteRecord("root.sg.x1", 2000L);
        assertEquals(Arrays.asList("3000"), column(ts.getDevices("root.sg.x1", new HashMap<>()), "Time"));
        writeThreePoints("root.sg.x2");
        // startTime and endTime bound the deletion, and endTime may be a Date. The range 1500 to
        // 2500 removes only the 2000 points.
        Map<String, Object> range = new HashMap<>();
        range.put("startTime", 1500L);
        range.put("endTime", new Date(2500L));
        ts.deleteRecords(Arrays.asList("root.sg.x2.s1", "root.sg.x2.s2"), range);
        assertEquals(Arrays.asList("1000", "3000"), column(ts.getDevices("root.sg.x2", new HashMap<>()), "Time"));

        ts.executeSql("create database root.made");
        assertTrue(ts.isDatabaseExist("root.made"));
        ts.executeSql("create timeseries root.made.d1.s1 with datatype=FLOAT, encoding=RLE");
        assertTrue(ts.isTimeseriesExist("root.made.d1.s1"));
        ts.executeSql("drop timeseries root.made.d1.s1");
        assertFalse(ts.isTimeseriesExist("root.made.d1.s1"));
        ts.executeSql("delete database root.made");
        assertFalse(ts.isDatabaseExist("root.made"));
        // Dropping a database that no longer exists fails with the server's
        // StatementExecutionException, not IpuException.
        try {
            ts.executeSql("delete database root.made");
            fail();
        } catch (StatementExecutionException e) {
            assertTrue(e.getMessage().contains("root.made"));
        }
    }

    @Test
    public void refusesMissingInput() throws Exception {
        // Each refusal is matched by its exact message, so rewording a message breaks these tests.
        assertRefused("未传入参数！", () -> ts.insertRecords("root.sg.e1", Arrays.asList(1L), new HashMap<>()));
        // Deletion needs a time condition, so an empty map is refused.
        assertRefused("IoTDB要求删除数据时必须提供时间条件！", () -> ts.deleteRecord("root.sg.e1", new HashMap<>()));
        // A start time without an end time is refused.
        assertRefused("IoTDB要求删除数据时必须提供时间范围条件！", () -> ts.deleteRecords(Arrays.asList("root.sg.e1"),
                Collections.singletonMap("startTime", (Object) 1L)));
        assertRefused("必须提供测点/指标、类型！", () -> ts.insertTablets(Arrays.asList("root.sg.e1"), null, null, false));
        // Two devices with only one params map are refused, because each device needs its own.
        assertRefused("每个设备都要有自己的测点/指标、类型！", () -> ts.insertAlignedTablets(Arrays.asList("root.sg.e1", "root.sg.e2"),
                Arrays.asList(new HashMap<>()), null, false));
    }
}
