/*
 * Exercises IoTDBTsFile through the ipu-ts.tsfile environment, whose shipped tsFilePath is target.
 * It covers single, multi-device and aligned record inserts, tablets, existence and content
 * queries, condition filters on reads, and the messages for bad input. The row counts asserted
 * below assume that each test sees only the rows it wrote itself.
 */
package com.ai.ipu.ts.iotdb.tsfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ai.ipu.ts.TestData.assertRefused;
import static com.ai.ipu.ts.TestData.point;
import static com.ai.ipu.ts.TestData.records;

import com.ai.ipu.ts.ITs;
import com.ai.ipu.ts.TsFactory;
import com.ai.ipu.ts.util.IpuTsUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.iotdb.tsfile.file.metadata.enums.TSDataType;
import org.junit.Before;
import org.junit.Test;

public class IoTDBTsFileTest {

    private static final String ENV = "ipu-ts.tsfile";

    private IoTDBTsFile ts;

    /**
     * Deletes target/ipu-ts.tsfile before the environment is taken, so no test starts with rows
     * left over from another test.
     */
    @Before
    public void setUp() throws Exception {
        new File("target", ENV).delete();
        ITs taken = TsFactory.takeTs(ENV);
        // This cast fails if the environment's type ever maps to a different ITs class.
        ts = (IoTDBTsFile) taken;
    }

    /**
     * Writes rows at 1000 to 4000 ms with s1 = i + 0.5 (1.5, 2.5, 3.5, 4.5) and s2 = i (1 to 4);
     * every condition count below follows from these values.
     */
    private void writeFourPoints() throws Exception {
        for (int i = 1; i <= 4; i++) {
            ts.insertRecord("root.sg.d1", point(i * 1000L, i + 0.5, i));
        }
    }

    private static Map<String, Object> cond(String key, String value) {
        return Collections.singletonMap(key, value);
    }

    @Test
    public void recordsAreAppendedToTheFile() throws Exception {
        ts.insertRecord("root.sg.d1", point(1000L, 1.5, 1L));
        // Multi-device form: each list entry belongs to the device at the same index, so d1 gets
        // s1 2.5 at 2000 and d2 gets s3 "on" at 3000.
        ts.insertRecords(Arrays.asList("root.sg.d1", "root.sg.d2"), Arrays.asList(2000L, 3000L),
                records(Arrays.asList(Arrays.asList("s1"), Arrays.asList("s3")),
                        Arrays.asList(Arrays.asList(TSDataType.DOUBLE), Arrays.asList(TSDataType.TEXT)),
                        Arrays.asList(Arrays.asList((Object) 2.5), Arrays.asList((Object) "on"))));
        // One-device form: a flat list of names and types shared by every time, with one value
        // list per time.
        ts.insertRecords("root.sg.d1", Arrays.asList(4000L, 5000L), records(Arrays.asList("s1"),
                Arrays.asList(TSDataType.DOUBLE), Arrays.asList(Arrays.asList((Object) 4.5), Arrays.asList((Object) 5.5))));
        ts.insertAlignedRecord("root.sg.a1", point(1000L, 1.5, 1L));
        ts.insertAlignedRecords("root.sg.a1", Arrays.asList(2000L), records(Arrays.asList("s2"),
                Arrays.asList(TSDataType.INT64), Arrays.asList(Arrays.asList((Object) 2L))));
        ts.insertAlignedRecords(Arrays.asList("root.sg.a2"), Arrays.asList(3000L), records(Arrays.asList(Arrays.asList("s2")),
                Arrays.asList(Arrays.asList(TSDataType.INT64)), Arrays.asList(Arrays.asList((Object) 3L))));

        // d1 now holds rows at 1000, 2000, 4000 and 5000, which makes four.
        assertEquals(4, ts.getDeviceData("root.sg.d1", "s1", null).size());
        assertEquals("on", ts.getDeviceData("root.sg.d2", "s3", null).get(0).get("s3"));
        assertEquals(2, ts.getDeviceData("root.sg.a1", "s2", null).size());
        // Measurement values come back as strings, so the long 3 compares as "3", while time stays
        // a long.
        assertEquals("3", ts.getDeviceData("root.sg.a2", "s2", null).get(0).get("s2"));
    }

    @Test
    public void tabletIsAddedToTheFile() throws Exception {
        writeFourPoints();
        // The time column sits second among the names; the tablet test in IpuTsUtilsTest shows
        // that it is split off into the times.
        Map<String, Object> params = IpuTsUtils.transToTabletParams("s1,time,s2,s3", "DOUBLE,Date,INT64,TEXT", null, null,
                new String[]{"0.5,100,5,on", "1.5,200,6,off"}, null);
        ts.insertTablet("root.sg.t1", params, 2);
        // The tablet goes to its own device and leaves d1's four rows unchanged.
        assertEquals(4, ts.getDeviceData("root.sg.d1", "s1", null).size());
        List<Map<String, Object>> rows = ts.getDeviceData("root.sg.t1", "s2", null);
        assertEquals(2, rows.size());
        // The second row read back has time 200 and s2 "6", the values of the second input string.
        assertEquals(200L, rows.get(1).get("time"));
        assertEquals("6", rows.get(1).get("s2"));
        assertEquals("off", ts.getDeviceData("root.sg.t1", "s3", null).get(1).get("s3"));

        ts.insertAlignedTablet("root.sg.t2", params, 2);
        assertTrue(ts.isDeviceExist("root.sg.t1"));
        assertEquals("1.5", ts.getDeviceData("root.sg.t2", "s1", null).get(1).get("s1"));
    }

    @Test
    public void tellsWhatTheFileHolds() throws Exception {
        writeFourPoints();
        // The existence checks cover three levels: the database prefix, the device, and the device
        // plus measurement.
        assertTrue(ts.isDatabaseExist("root.sg"));
        assertFalse(ts.isDatabaseExist("root.other"));
        assertTrue(ts.isDeviceExist("root.sg.d1"));
        assertFalse(ts.isDeviceExist("root.sg.d9"));
        assertTrue(ts.isTimeseriesExist("root.sg.d1.s2"));
        assertFalse(ts.isTimeseriesExist("root.sg.d1.s9"));
        // The list is sorted before the comparison so that the check does not depend on the order
        // returned.
        List<String> content = ts.getDeviceContent("root.sg.d1");
        Collections.sort(content);
        assertEquals(Arrays.asList("s1", "s2"), content);
    }

    @Test
    public void readsWithConditions() throws Exception {
        writeFourPoints();
        // With no conditions every row comes back; time equal to 4000 picks the fourth row, whose
        // s2 reads back as "4".
        assertEquals(4, ts.getDevices("root.sg.d1", null).size());
        assertEquals("4", ts.getDevices("root.sg.d1", cond("time", "4000")).get(0).get("s2"));
        // A leading != excludes one time, which leaves 3 of the 4 rows.
        assertEquals(3, ts.getDevices("root.sg.d1", cond("time", "!=2000")).size());
        // ">=2000 and time<4000" keeps 2000 and 3000; the or form on the next line keeps 1000 and
        // 4000.
        assertEquals(2, ts.getDeviceData("root.sg.d1", "s1", cond("time", ">=2000 and time<4000")).size());
        assertEquals(2, ts.getDeviceData("root.sg.d1", "s1", cond("time", "<=1000 or time>3000")).size());
        // For s1 values 1.5 to 4.5, ">2.5" keeps 3.5 and 4.5, and "<=1.5" keeps only 1.5.
        assertEquals(2, ts.getDeviceData("root.sg.d1", "s1", cond("s1", ">2.5")).size());
        assertEquals(1, ts.getDeviceData("root.sg.d1", "s1", cond("s1", "<=1.5")).size());
        // A bare value means equality, so "3" matches one row while "!=3" matches three.
        assertEquals(3, ts.getDeviceData("root.sg.d1", "s2", cond("s2", "!=3")).size());
        assertEquals(1, ts.getDeviceData("root.sg.d1", "s2", cond("s2", "3")).size());
        // A measurement condition can be joined with a time clause: s2>=2 and time<3500 keeps
        // times 2000 and 3000; the next line's "<2" keeps only s2 = 1.
        assertEquals(2, ts.getDeviceData("root.sg.d1", "s2", cond("s2", ">=2 and time<3500")).size());
        assertEquals(1, ts.getDeviceData("root.sg.d1", "s2", cond("s2", "<2")).size());
        // Second device with a boolean column and a text column, where only time 2000 has b true
        // and t "on".
        for (int i = 1; i <= 2; i++) {
            Map<String, Object> flags = new HashMap<>();
            flags.put("time", i * 1000L);
            flags.put("b", i == 2);
            flags.put("t", i == 2 ? "on" : "off");
            ts.insertRecord("root.sg.d2", flags);
        }
        List<Map<String, Object>> trueRows = ts.getDeviceData("root.sg.d2", "b", cond("b", "true"));
        assertEquals(1, trueRows.size());
        assertEquals(2000L, trueRows.get(0).get("time"));
        // A text condition puts single quotes around the value.
        assertEquals(1, ts.getDeviceData("root.sg.d2", "t", cond("t", "'on'")).size());
    }


    @Test
    public void refusesBadInput() throws Exception {
        writeFourPoints();
        // insertRecord with an explicit time and a blank device path is refused.
        assertRefused("设备路径为空！", () -> ts.insertRecord(" ", 1L, point(1L, 1, 1)));
        assertRefused("入参为空！", () -> ts.insertRecords("root.sg.d1", Arrays.asList(1L), new HashMap<>()));
        // Two times against only one value list is refused with the combined message shown.
        assertRefused("必须为每个设备提供测点/指标、类型!必须为每个设备提供要写入的数据！", () -> ts.insertRecords("root.sg.d1",
                Arrays.asList(1L, 2L), records(Arrays.asList("s1"), Arrays.asList(TSDataType.DOUBLE), Arrays.asList(Arrays.asList((Object) 1.0)))));
        // Two names but only one type is refused even though both values are given.
        assertRefused("有些测点/指标没有对应的数据类型", () -> ts.insertRecord("root.sg.d1", 1L,
                records(Arrays.asList("s1", "s2"), Arrays.asList(TSDataType.DOUBLE), Arrays.asList((Object) 1.0, 2L))));
        // Two clauses pass in the tests above, but three clauses are refused.
        assertRefused("最多支持2个条件！", () -> ts.getDeviceData("root.sg.d1", "s1", cond("time", ">1 and time<9 and time>2")));
        Map<String, Object> two = new HashMap<>();
        two.put("time", ">1");
        two.put("s1", ">1.0");
        // getDevices refuses a condition map that has two keys.
        assertRefused("错误的入参格式！", () -> ts.getDevices("root.sg.d1", two));
    }
}
