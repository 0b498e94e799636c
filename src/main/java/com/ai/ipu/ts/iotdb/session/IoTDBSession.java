/*
 * Adapts an IoTDB SessionPool to the AbstractTs operations: record and tablet writes, existence
 * checks, map-based queries, raw SQL and time-bounded deletes. Write methods unpack a parameter
 * map whose "measurementId", "type" and "value" entries are cast to the list shapes the pool call
 * expects. Tablet methods hand tablet building to the inherited generateTablet and row counting to
 * getValueses. Read methods run a query on a pooled result set, turn each row into a map keyed by
 * column name, and close the set in a finally block so it returns to the pool even on failure. The
 * caller supplies the pool, and every call on the instance shares it.
 */
package com.ai.ipu.ts.iotdb.session;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.ts.iotdb.AbstractTs;
import com.ai.ipu.ts.util.TsConstant;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.iotdb.rpc.IoTDBConnectionException;
import org.apache.iotdb.rpc.StatementExecutionException;
import org.apache.iotdb.session.pool.SessionDataSetWrapper;
import org.apache.iotdb.session.pool.SessionPool;
import org.apache.iotdb.tsfile.file.metadata.enums.TSDataType;
import org.apache.iotdb.tsfile.read.common.RowRecord;
import org.apache.iotdb.tsfile.write.record.Tablet;
import org.jsoup.helper.StringUtil;

public class IoTDBSession extends AbstractTs {
    /**
     * Used by every method; this class closes only the result sets it opens, never the pool
     * itself.
     */
    protected SessionPool sessionPool;

    public IoTDBSession(String environmentId, SessionPool sessionPool) {
        this.environmentId = environmentId;
        this.sessionPool = sessionPool;
    }

    //region record
    @Override
    public void insertRecord(String deviceId, long time, Map<String, Object> param) throws Exception {
        // A null or empty map is rejected before the casts; a map lacking one of the three keys
        // still passes, and null is handed on for that list.
        if (param == null || param.size() == 0) {
            throw new IpuException("未传入参数！");
        }
        // Unchecked casts: the three lists are parallel, so measurementId.get(k), type.get(k) and
        // value.get(k) describe the same measurement at the given time.
        sessionPool.insertRecord(deviceId, time, (List<String>) param.get("measurementId"), (List<TSDataType>) param.get("type"), (List<Object>) param.get("value"));
    }

    @Override
    public void insertRecords(List<String> deviceIds, List<Long> times, Map<String, Object> param) throws Exception {
        if (param == null || param.size() == 0) {
            throw new IpuException("未传入参数！");
        }
        // Outer lists are indexed like deviceIds and times: entry i of each nested list belongs to
        // deviceIds.get(i) at times.get(i).
        sessionPool.insertRecords(deviceIds, times, (List<List<String>>) param.get("measurementId"), (List<List<TSDataType>>) param.get("type"), (List<List<Object>>) param.get("value"));
    }

    @Override
    public void insertRecords(String deviceId, List<Long> times, Map<String, Object> param) throws Exception {
        if (param == null || param.size() == 0) {
            throw new IpuException("未传入参数！");
        }
        // Same nested shape as the multi-device variant, but every row goes to the one deviceId,
        // with the outer index matching times.
        sessionPool.insertRecordsOfOneDevice(deviceId, times, (List<List<String>>) param.get("measurementId"), (List<List<TSDataType>>) param.get("type"), (List<List<Object>>) param.get("value"));
    }
    //endregion

    //region device info
    @Override
    public boolean isDatabaseExist(String db) throws Exception {
        if (StringUtil.isBlank(db)) {
            throw new IpuException("输入参数为空！");
        }
        boolean isExist = false;
        SessionDataSetWrapper wrapper = null;
        try {
            // The name is appended directly to the SHOW_DB prefix; the database counts as existing
            // when the query yields at least one row.
            wrapper = sessionPool.executeQueryStatement(TsConstant.IoTDBSql.SHOW_DB + db);
            isExist = wrapper.hasNext();
        } catch (IoTDBConnectionException | StatementExecutionException e) {
            // Connection and statement errors are printed and rethrown unchanged, so callers still
            // see the original checked exception.
            e.printStackTrace();
            throw e;
        } finally {
            // Null when the query itself threw; otherwise the set is handed back to the pool.
            if (wrapper != null) {
                sessionPool.closeResultSet(wrapper);
            }
        }
        return isExist;
    }

    @Override
    public boolean isDeviceExist(String deviceId) throws Exception {
        if (StringUtil.isBlank(deviceId)) {
            throw new IpuException("输入参数为空！");
        }
        boolean isExist = false;
        SessionDataSetWrapper wrapper = null;
        try {
            // Same pattern as isDatabaseExist with the SHOW_PATH prefix: any returned row means
            // the path exists.
            wrapper = sessionPool.executeQueryStatement(TsConstant.IoTDBSql.SHOW_PATH + deviceId);
            isExist = wrapper.hasNext();
        } catch (IoTDBConnectionException | StatementExecutionException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (wrapper != null) {
                sessionPool.closeResultSet(wrapper);
            }
        }
        return isExist;
    }

    @Override
    public boolean isTimeseriesExist(String timeseries) throws Exception {
        if (StringUtil.isBlank(timeseries)) {
            throw new IpuException("输入参数为空！");
        }
        boolean isExist = false;
        SessionDataSetWrapper wrapper = null;
        try {
            // Any row from the SHOW_TS query means the series exists; deleteRecord relies on this
            // to choose which path to delete.
            wrapper = sessionPool.executeQueryStatement(TsConstant.IoTDBSql.SHOW_TS + timeseries);
            isExist = wrapper.hasNext();
        } catch (IoTDBConnectionException | StatementExecutionException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (wrapper != null) {
                sessionPool.closeResultSet(wrapper);
            }
        }
        return isExist;
    }

    @Override
    public List<Map<String, Object>> getDevices(String deviceId, Map<String, Object> param) throws Exception {
        // A null measurement selects every column, so this is a select * over the device filtered
        // by param.
        return getDeviceData(deviceId, null, param);
    }
    //endregion

    //region data operation
    public List<Map<String, Object>> getDataBySql(String sql, Map<String, Object> param) throws Exception {
        SessionDataSetWrapper wrapper = null;
        List<Map<String, Object>> result = new ArrayList<>();
        try {
            String newSql = sql;
            // Each #{key} placeholder is replaced textually by the value's toString, e.g. "select
            // * from #{dev}" with dev=root.sg.d1 becomes "select * from root.sg.d1"; values must
            // be non-null, and placeholders without a matching key stay in the SQL.
            for (Map.Entry<String, Object> entry : param.entrySet()) {
                newSql = newSql.replace("#{" + entry.getKey() + "}", entry.getValue().toString());
            }
            wrapper = sessionPool.executeQueryStatement(newSql);
            while (wrapper.hasNext()) {
                Map<String, Object> device = new HashMap<>();
                RowRecord record = wrapper.next();
                // Column 0 is the time column and takes the row timestamp; any other column i
                // reads field i-1. For columns [Time, root.sg.d1.s1, root.sg.d1.s2], s1 maps to
                // field 0 and s2 to field 1.
                for (int i = 0; i < wrapper.getColumnNames().size(); i++) {
                    String columnName = wrapper.getColumnNames().get(i);
                    if (i == 0) {
                        device.put(columnName, record.getTimestamp());
                    } else {
                        device.put(columnName, record.getFields().get(i - 1));
                    }
                }
                result.add(device);
            }
            return result;
        } finally {
            if (wrapper != null) {
                sessionPool.closeResultSet(wrapper);
            }
        }
    }

    public void deleteRecord(String deviceId, Map<String, Object> param) throws Exception {
        long time = 0;
        // A Date is converted to epoch milliseconds; any other present value must be a Long, so an
        // Integer fails the cast and a null value fails unboxing.
        if (param.get("time") instanceof Date) {
            time = ((Date) param.get("time")).getTime();
        } else if (param.containsKey("time")) {
            time = (Long) param.get("time");
        } else {
            // A missing time key aborts before anything is deleted.
            throw new IpuException("IoTDB要求删除数据时必须提供时间条件！");
        }
        deleteRecord(deviceId, time);
    }

    public void deleteRecords(List<String> deviceId, Map<String, Object> param) throws Exception {
        long startTime = 0;
        // Both bounds accept a Date or a Long in the same way as deleteRecord, and both keys are
        // required.
        if (param.get("startTime") instanceof Date) {
            startTime = ((Date) param.get("startTime")).getTime();
        } else if (param.containsKey("startTime")) {
            startTime = (Long) param.get("startTime");
        } else {
            throw new IpuException("IoTDB要求删除数据时必须提供时间范围条件！");
        }
        long endTime = 0;
        if (param.get("endTime") instanceof Date) {
            endTime = ((Date) param.get("endTime")).getTime();
        } else if (param.containsKey("endTime")) {
            endTime = (Long) param.get("endTime");
        } else {
            throw new IpuException("IoTDB要求删除数据时必须提供时间范围条件！");
        }
        // Every path in the list gets the same start and end bounds.
        deleteRecords(deviceId, startTime, endTime);
    }

    public void deleteRecord(String deviceId, long time) throws Exception {
        // If deviceId is not itself an existing timeseries, DELETE_TS_SUFFIX is appended to form
        // the path to delete; otherwise the series path is deleted directly. Each call therefore
        // runs one extra query first.
        if (!isTimeseriesExist(deviceId)) {
            sessionPool.deleteData(deviceId + TsConstant.IoTDBSql.DELETE_TS_SUFFIX, time);
        } else {
            sessionPool.deleteData(deviceId, time);
        }
    }

    public void deleteRecords(List<String> deviceId, long startTime, long endTime) throws Exception {
        // Deletes data for all listed paths between startTime and endTime in a single pool call,
        // without the timeseries lookup done for a single record.
        sessionPool.deleteData(deviceId, startTime, endTime);
    }
    //endregion

    public void executeSql(String sql) throws Exception {
        // Runs the statement exactly as given; nothing is read back.
        sessionPool.executeNonQueryStatement(sql);
    }

    @Override
    public void insertTablet(String deviceId, Map<String, Object> param, int maxRowNumber) throws Exception {
        // The tablet comes from the inherited generateTablet, built from param with capacity
        // maxRowNumber.
        sessionPool.insertTablet(generateTablet(deviceId, param, maxRowNumber));
    }

    public void insertTablets(List<String> deviceId, List<Map<String, Object>> param, List<Integer> maxRowNumber, boolean sorted) throws Exception {
        if (deviceId == null || deviceId.size() == 0) {
            throw new IpuException("必须提供设备！");
        }
        if (param == null || param.size() == 0) {
            throw new IpuException("必须提供测点/指标、类型！");
        }
        // Parallel lists: param.get(i) describes deviceId.get(i), and maxRowNumber.get(i) is read
        // for each index too, so it needs at least as many entries.
        if (deviceId.size() != param.size()) {
            throw new IpuException("每个设备都要有自己的测点/指标、类型！");
        }
        // Keyed by device id, so a repeated id keeps only the tablet built for its last
        // occurrence.
        Map<String, Tablet> tablets = new HashMap<>();
        for (int i = 0; i < deviceId.size(); i ++) {
            String device = deviceId.get(i);
            tablets.put(device, generateTablet(device, param.get(i), maxRowNumber.get(i)));
        }
        // sorted is passed straight to the pool and is the caller's statement about the tablets'
        // time order.
        sessionPool.insertTablets(tablets, sorted);
    }

    @Override
    public void insertAlignedRecord(String deviceId, long time, Map<String, Object> param) throws Exception {
        if (param == null || param.size() == 0) {
            throw new IpuException("未传入参数！");
        }
        // Aligned counterpart of insertRecord with the same parallel-list contract and empty-map
        // check.
        sessionPool.insertAlignedRecord(deviceId, time, (List<String>) param.get("measurementId"), (List<TSDataType>) param.get("type"), (List<Object>) param.get("value"));
    }

    @Override
    public void insertAlignedRecords(List<String> deviceIds, List<Long> times, Map<String, Object> param) throws Exception {
        if (param == null || param.size() == 0) {
            throw new IpuException("未传入参数！");
        }
        // Same nested list shape as insertRecords, written through the aligned pool call.
        sessionPool.insertAlignedRecords(deviceIds, times, (List<List<String>>) param.get("measurementId"), (List<List<TSDataType>>) param.get("type"), (List<List<Object>>) param.get("value"));
    }

    @Override
    public void insertAlignedRecords(String deviceId, List<Long> times, Map<String, Object> param) throws Exception {
        if (param == null || param.size() == 0) {
            throw new IpuException("未传入参数！");
        }
        // One device, many rows: the outer index of each nested list matches times.
        sessionPool.insertAlignedRecordsOfOneDevice(deviceId, times, (List<List<String>>) param.get("measurementId"), (List<List<TSDataType>>) param.get("type"), (List<List<Object>>) param.get("value"));
    }

    @Override
    public void insertAlignedTablet(String deviceId, Map<String, Object> param, int maxRowNumber) throws Exception {
        // Same tablet building as insertTablet, written through the aligned pool call.
        sessionPool.insertAlignedTablet(generateTablet(deviceId, param, maxRowNumber));
    }

    public void insertAlignedTablets(List<String> deviceId, List<Map<String, Object>> param, List<Integer> maxRowNumber, boolean sorted) throws Exception {
        if (deviceId == null || deviceId.size() == 0) {
            throw new IpuException("必须提供设备！");
        }
        if (param == null || param.size() == 0) {
            throw new IpuException("必须提供测点/指标、类型！");
        }
        if (deviceId.size() != param.size()) {
            throw new IpuException("每个设备都要有自己的测点/指标、类型！");
        }
        // Same validation and per-device keying as insertTablets; only the final pool call
        // differs.
        Map<String, Tablet> tablets = new HashMap<>();
        for (int i = 0; i < deviceId.size(); i ++) {
            String device = deviceId.get(i);
            tablets.put(device, generateTablet(device, param.get(i), maxRowNumber.get(i)));
        }
        sessionPool.insertAlignedTablets(tablets, sorted);
    }

    @Override
    public List<Map<String, Object>> getDeviceData(String deviceId, String measureId, Map<String, Object> param) throws Exception {
        SessionDataSetWrapper wrapper = null;
        List<Map<String, Object>> result = new ArrayList<>();
        try {
            StringBuffer sql = new StringBuffer();
            // The 1=1 clause lets every filter start with "and". A value starting with > or < is
            // used as the whole comparison, and any other value gets " = ". For {temperature:
            // ">20", status: 1} on root.sg.d1, the SQL gains " and temperature >20" and " and
            // status  = 1"; every value must be non-null.
            sql.append("select " + (StringUtil.isBlank(measureId) ? "*" : measureId) + " from " + deviceId + " where 1=1 ");
            param.forEach((key, value) -> {
                sql.append(" and " + key + " ");
                if (value.toString().startsWith(">") || value.toString().startsWith("<")) {
                    sql.append(value);
                } else {
                    sql.append(" = " + value);
                }
            });
            wrapper = sessionPool.executeQueryStatement(sql.toString());
            while (wrapper.hasNext()) {
                Map<String, Object> device = new HashMap<>();
                RowRecord record = wrapper.next();
                // Same row-to-map conversion as getDataBySql: the timestamp goes under the first
                // column name.
                for (int i = 0; i < wrapper.getColumnNames().size(); i++) {
                    String columnName = wrapper.getColumnNames().get(i);
                    if (i == 0) {
                        device.put(columnName, record.getTimestamp());
                    } else {
                        device.put(columnName, record.getFields().get(i - 1));
                    }
                }
                result.add(device);
            }
            return result;
        } finally {
            if (wrapper != null) {
                sessionPool.closeResultSet(wrapper);
            }
        }
    }

    public void insertAlignedTablets(List<String> deviceId, List<Map<String, Object>> param) throws Exception {
        if (deviceId == null || deviceId.size() == 0) {
            throw new IpuException("必须提供设备！");
        }
        List<Integer> maxRowNumber = new ArrayList<>();
        for (int i = 0; i < deviceId.size(); i ++) {
            // Each device's capacity is the size of getValueses for its map, so the tablet holds
            // exactly the rows supplied; param needs an entry for every device index before the
            // size checks run.
            maxRowNumber.add(getValueses(param.get(i)).size());
        }


        // Defaults sorted to false.
        insertAlignedTablets(deviceId, param, maxRowNumber, false);
    }

    public void insertAlignedTablets(List<String> deviceId, List<Map<String, Object>> param, List<Integer> maxRowNumber) throws Exception {
        // Convenience overload that keeps the given capacities and sets sorted to false.
        insertAlignedTablets(deviceId, param, maxRowNumber, false);
    }

    public void insertTablets(List<String> deviceId, List<Map<String, Object>> param) throws Exception {
        if (deviceId == null || deviceId.size() == 0) {
            throw new IpuException("必须提供设备！");
        }
        List<Integer> maxRowNumber = new ArrayList<>();
        for (int i = 0; i < deviceId.size(); i ++) {
            // Capacity per device is derived from its own value rows, as in the aligned variant.
            maxRowNumber.add(getValueses(param.get(i)).size());
        }


        // Defaults sorted to false.
        insertTablets(deviceId, param, maxRowNumber, false);
    }

    public void insertTablets(List<String> deviceId, List<Map<String, Object>> param, List<Integer> maxRowNumber) throws Exception {
        // Convenience overload that keeps the given capacities and sets sorted to false.
        insertTablets(deviceId, param, maxRowNumber, false);
    }
}
