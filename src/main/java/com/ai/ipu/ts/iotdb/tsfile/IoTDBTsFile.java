/*
 * Stores time-series points in one local TsFile and reads them back; the file path comes from
 * environmentId and an optional configured directory. Each write opens the file, creating it or
 * reopening it for append after cutting off its trailing metadata, registers measurement schemas
 * from the param map, writes a TSRecord or Tablet and closes the writer. Each read opens and
 * closes its own readers. Measurement listing scans chunk metadata per device, while data queries
 * turn one "key operator value" filter, optionally joined to a second by and/or, into IoTDB query
 * expressions. Aligned and non-aligned entry points share private implementations chosen by an
 * isAligned flag.
 */
package com.ai.ipu.ts.iotdb.tsfile;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.ts.config.IpuTsConfig;
import com.ai.ipu.ts.iotdb.AbstractTs;
import com.ai.ipu.ts.util.TsConstant;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.iotdb.tsfile.common.conf.TSFileConfig;
import org.apache.iotdb.tsfile.common.conf.TSFileDescriptor;
import org.apache.iotdb.tsfile.common.constant.TsFileConstant;
import org.apache.iotdb.tsfile.encoding.decoder.Decoder;
import org.apache.iotdb.tsfile.file.MetaMarker;
import org.apache.iotdb.tsfile.file.header.ChunkGroupHeader;
import org.apache.iotdb.tsfile.file.header.ChunkHeader;
import org.apache.iotdb.tsfile.file.header.PageHeader;
import org.apache.iotdb.tsfile.file.metadata.ChunkMetadata;
import org.apache.iotdb.tsfile.file.metadata.enums.CompressionType;
import org.apache.iotdb.tsfile.file.metadata.enums.TSDataType;
import org.apache.iotdb.tsfile.file.metadata.enums.TSEncoding;
import org.apache.iotdb.tsfile.fileSystem.FSFactoryProducer;
import org.apache.iotdb.tsfile.read.TsFileReader;
import org.apache.iotdb.tsfile.read.TsFileSequenceReader;
import org.apache.iotdb.tsfile.read.common.BatchData;
import org.apache.iotdb.tsfile.read.common.Path;
import org.apache.iotdb.tsfile.read.common.RowRecord;
import org.apache.iotdb.tsfile.read.expression.IExpression;
import org.apache.iotdb.tsfile.read.expression.QueryExpression;
import org.apache.iotdb.tsfile.read.expression.impl.BinaryExpression;
import org.apache.iotdb.tsfile.read.expression.impl.GlobalTimeExpression;
import org.apache.iotdb.tsfile.read.expression.impl.SingleSeriesExpression;
import org.apache.iotdb.tsfile.read.filter.TimeFilter;
import org.apache.iotdb.tsfile.read.filter.ValueFilter;
import org.apache.iotdb.tsfile.read.filter.basic.Filter;
import org.apache.iotdb.tsfile.read.query.dataset.QueryDataSet;
import org.apache.iotdb.tsfile.read.reader.page.PageReader;
import org.apache.iotdb.tsfile.read.reader.page.TimePageReader;
import org.apache.iotdb.tsfile.read.reader.page.ValuePageReader;
import org.apache.iotdb.tsfile.utils.Binary;
import org.apache.iotdb.tsfile.utils.TsPrimitiveType;
import org.apache.iotdb.tsfile.write.TsFileWriter;
import org.apache.iotdb.tsfile.write.record.TSRecord;
import org.apache.iotdb.tsfile.write.record.Tablet;
import org.apache.iotdb.tsfile.write.record.datapoint.BooleanDataPoint;
import org.apache.iotdb.tsfile.write.record.datapoint.DataPoint;
import org.apache.iotdb.tsfile.write.record.datapoint.DoubleDataPoint;
import org.apache.iotdb.tsfile.write.record.datapoint.FloatDataPoint;
import org.apache.iotdb.tsfile.write.record.datapoint.IntDataPoint;
import org.apache.iotdb.tsfile.write.record.datapoint.LongDataPoint;
import org.apache.iotdb.tsfile.write.record.datapoint.StringDataPoint;
import org.apache.iotdb.tsfile.write.schema.MeasurementSchema;
import org.apache.iotdb.tsfile.write.writer.ForceAppendTsFileWriter;
import org.jsoup.helper.StringUtil;

/**
 * Of instance state, only environmentId is used here, to name the file; no reader or writer
 * outlives a single method call.
 */
public class IoTDBTsFile extends AbstractTs {
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(IoTDBTsFile.class);

    /**
     * The argument is both the key for the file-path lookup in getTsFileName and the file name
     * joined to that path.
     */
    public IoTDBTsFile(String tsFile) {
        environmentId = tsFile;
    }
    @Override
    public void insertRecord(String deviceId, long time, Map<String, Object> param) throws Exception {
        // Writes one non-aligned record through the shared private overload.
        insertRecord(deviceId,time,param,false);
    }

    @Override
    public void insertRecords(List<String> deviceIds, List<Long> times, Map<String, Object> param) throws Exception {
        // Each device index becomes its own non-aligned record, written with one file open per
        // device.
        insertRecords(deviceIds, times, param, false);
    }

    @Override
    public boolean isDatabaseExist(String dbName) throws Exception {
        // Appending ".*" turns dbName into a prefix match in getDeviceContent: "root.sg" becomes
        // "root.sg.*", which matches devices whose names start with "root.sg.". The result is true
        // only if some matching device has at least one measurement.
        List<String> content = getDeviceContent(dbName+".*");
        return content != null && content.size() > 0;
    }

    @Override
    public boolean isDeviceExist(String deviceId) throws Exception {
        // Matches the device name exactly but case-insensitively; true only if its metadata lists
        // at least one measurement.
        List<String> content = getDeviceContent(deviceId);
        return content != null && content.size() > 0;
    }

    @Override
    public boolean isTimeseriesExist(String timeseries) throws Exception {
        // The timeseries is split into device and measurement and queried without a filter, so the
        // answer is true only when the file holds at least one row for that series.
        return queryFile(getDeviceNameByTimeseries(timeseries),getMeasurementNameByTimeseries(timeseries),null);
    }

    /**
     * Builds wide rows from one query per measurement of the device, merged by timestamp: if s1
     * yields {time=1, s1=a} and s2 yields {time=1, s2=b} and {time=2, s2=c}, the result is
     * {time=1, s1=a, s2=b} and {time=2, s2=c}. Values are strings.
     */
    @Override
    public List<Map<String, Object>> getDevices(String deviceId,Map<String, Object> param) throws Exception {
        List<String> measurements = getDeviceContent(deviceId);
        String cond = generateCond(param);
        List<Map<String, Object>> result = new ArrayList<>();
        Map<Long,Map<String, Object>> data = new HashMap<>();
        for (int i = 0; i < measurements.size(); i++) {
            // The filter text is parsed again for each measurement, and the same expression is
            // applied to every measurement's single-path query.
            List<Map<String, Object>> measurementData = getFileContent(deviceId, measurements.get(i), transCondToIExpression(deviceId, cond));
            for (int j = 0; j < measurementData.size(); j++) {
                // Times are boxed Longs from RowRecord.getTimestamp, so they match the Long keys;
                // putAll overwrites only "time", which is equal, and adds this measurement's value
                // to the existing row.
                if (data.containsKey(measurementData.get(j).get("time"))) {
                    Map<String, Object> temp = data.get(measurementData.get(j).get("time"));
                    temp.putAll(measurementData.get(j));
                    Long time = (Long) temp.get("time");
                    data.put(time, temp);
                } else {
                    Map<String, Object> temp = new HashMap<>();
                    temp.putAll(measurementData.get(j));
                    Long time = (Long) temp.get("time");
                    data.put(time, temp);
                }
            }
        }

        // The list follows the HashMap's iteration order, not time order, so callers needing
        // sorted rows must sort by "time" themselves.
        Iterator<Map.Entry<Long, Map<String, Object>>> it = data.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Map<String, Object>> entry = it.next();
            result.add(entry.getValue());
        }
        return result;
    }

    /**
     * Turns a one-entry map into filter text for transCondToIExpression; the value must be a
     * String. A value starting with >, < or ! is appended as is: {time: ">=100"} gives
     * "time>=100"; any other value gets "=": {s1: "5"} gives "s1=5". A null or empty map gives "",
     * meaning no filter, and two or more entries are rejected.
     */
    private String generateCond(Map<String, Object>  param) throws Exception {
        String cond = "";
        if (param == null || param.size() == 0) {
        } else if (param.size() == 1) {
            String value = (String) param.values().iterator().next();
            if (value.trim().startsWith(">") || value.trim().startsWith("<") || value.trim().startsWith("!")) {
                cond = param.keySet().iterator().next() + value;
            } else {
                cond = param.keySet().iterator().next() + "=" + value;
            }
        } else {
            throw new IpuException("错误的入参格式！");
        }
        return cond;
    }
    /**
     * Non-aligned tablet write through the shared private overload.
     */
    @Override
    public void insertTablet(String deviceId, Map<String, Object> param, int maxRowNumber) throws Exception {
        insertTablet(deviceId,param,maxRowNumber,false);
    }

    /**
     * Runs one query and reports only whether at least one row exists; a null statement queries
     * without a filter.
     */
    private boolean queryFile(String device,String measurement,IExpression statement) throws Exception {
        TsFileSequenceReader reader = null;
        TsFileReader readTsFile = null;
        try {
            reader = new TsFileSequenceReader(getTsFileName());
            readTsFile = new TsFileReader(reader);
            ArrayList<Path> paths = new ArrayList<>();
            // A blank measurement means device already holds the whole series path; otherwise the
            // two parts are joined into one path.
            if (StringUtil.isBlank(measurement)) {
                paths.add(new Path(device));
            } else {
                paths.add(new Path(device, measurement, true));
            }

            QueryExpression queryExpression = QueryExpression.create(paths, statement);
            QueryDataSet queryDataSet = readTsFile.query(queryExpression);
            return queryDataSet.hasNext();
        }finally {
            // The query reader is closed before the sequence reader it wraps, and both are closed
            // even when the query throws.
            if (readTsFile != null) readTsFile.close();
            if (reader != null) reader.close();
        }
    }
    /**
     * Reads every row of one series that matches statement and returns each as a map with "time"
     * (the long timestamp) and the measurement name mapped to the value's string form. Each row is
     * also printed to standard output. Readers are opened and closed per call, as in queryFile.
     */
    private List<Map<String, Object>> getFileContent(String device,String measurement,IExpression statement) throws Exception {
        TsFileSequenceReader reader = null;
        TsFileReader readTsFile = null;
        try {
            reader = new TsFileSequenceReader(getTsFileName());
            readTsFile = new TsFileReader(reader);
            ArrayList<Path> paths = new ArrayList<>();
            if (StringUtil.isBlank(measurement)) {
                paths.add(new Path(device));
            } else {
                paths.add(new Path(device, measurement, true));
            }

            QueryExpression queryExpression = QueryExpression.create(paths, statement);
            QueryDataSet queryDataSet = readTsFile.query(queryExpression);
            List<Map<String, Object>> results = new ArrayList<>();
            while (queryDataSet.hasNext()) {
                RowRecord record = queryDataSet.next();
                Map<String, Object> result = new HashMap<>();
                result.put("time",record.getTimestamp());
                record.getFields().forEach(field->{
                    // Only one path is queried, so each row carries one field; every value comes
                    // back as a String whatever its stored type.
                    result.put(measurement,field.getStringValue());
                });
                results.add(result);
                System.out.println(record);
            }
            return results;
        }finally {
            if (readTsFile != null) readTsFile.close();
            if (reader != null) reader.close();
        }

    }
    private Map<String, Long> transCondToTimeExpression(String[] conds ) throws Exception {
        if (conds != null && conds.length >= 3) {
            throw new IpuException("仅支持最多2个条件！");
        }
        Map<String, Long> result = new HashMap<>();
        for (int i = 0; i < conds.length; i++) {
            if (conds[i].contains(">=")) {
                String key= conds[i].substring(0, conds[i].indexOf(">=")).trim();
                if (StringUtil.isBlank(key)||!key.equalsIgnoreCase("time")) {
                    throw new IpuException("仅支持time筛选条件");
                }
                result.put("ge", Long.parseLong(conds[i].substring(conds[i].indexOf(">=") + 2)));
            } else if (conds[i].contains(">")) {
                String key= conds[i].substring(0, conds[i].indexOf(">")).trim();
                if (StringUtil.isBlank(key)||!key.equalsIgnoreCase("time")) {
                    throw new IpuException("仅支持time筛选条件");
                }
                result.put("gt", Long.parseLong(conds[i].substring(conds[i].indexOf(">") + 1)));
            }
            else if (conds[i].contains("<=")) {
                String key= conds[i].substring(0, conds[i].indexOf("<=")).trim();
                if (StringUtil.isBlank(key)||!key.equalsIgnoreCase("time")) {
                    throw new IpuException("仅支持time筛选条件");
                }
                result.put("le", Long.parseLong(conds[i].substring(conds[i].indexOf("<=") + 2)));
            } else if (conds[i].contains("<")) {
                String key= conds[i].substring(0, conds[i].indexOf("<")).trim();
                if (StringUtil.isBlank(key)||!key.equalsIgnoreCase("time")) {
                    throw new IpuException("仅支持time筛选条件");
                }
                result.put("lt", Long.parseLong(conds[i].substring(conds[i].indexOf("<") + 1)));
            } else if (conds[i].contains("=")) {
                String key= conds[i].substring(0, conds[i].indexOf("=")).trim();
                if (StringUtil.isBlank(key)||!key.equalsIgnoreCase("time")) {
                    throw new IpuException("仅支持time筛选条件");
                }
                result.put("eq", Long.parseLong(conds[i].substring(conds[i].indexOf("=") + 1)));
            } else  {
                result.put("eq", Long.parseLong(conds[i]));
            }
        }
        return result;
    }

    /**
     * Builds one filter for a single condition. When measurement is "time", the result filters
     * timestamps for the whole query; otherwise it filters the values of device.measurement. The
     * ValueFilter overload is picked from value[0]'s runtime type: Long, Double, String (wrapped
     * as Binary) or Boolean. Any other operator name, or a null or other-typed value[0], matches
     * no branch and null is returned.
     */
    private IExpression transToExpression(String deviceId, String measurement, String operator, Object[] value) throws Exception {
        IExpression expression = null;
        // Rejects a missing array or a blank string; a null value[0] passes this check.
        if (value == null || (value[0] instanceof String && StringUtil.isBlank(value[0].toString()))) {
            throw new IpuException("条件的值为空！");
        }
        if ("time".equalsIgnoreCase(measurement)) {
            // The operator string, such as "gtEq" or "lt", is used as the name of a static
            // TimeFilter method and value as its argument list, so the name must exist on
            // TimeFilter and value[0] must fit its parameter.
            expression = new GlobalTimeExpression(
                    (Filter) ReflectUtil.invokeStaticMethod(TimeFilter.class, operator, value));
        } else {
            // Each operator block repeats the same four type cases, so a new value type has to be
            // added to all six blocks.
            if ("gtEq".equalsIgnoreCase(operator)) {
                if (value[0] instanceof Long) {
                    expression = new SingleSeriesExpression(new Path(deviceId, measurement,true),
                            ValueFilter.gtEq((Long)value[0]));
                } else if (value[0] instanceof Double) {
                    expression = new SingleSeriesExpression(new Path(deviceId, measurement,true),
                            ValueFilter.gtEq((Double)value[0]));
                } else if (value[0] instanceof String) {
                    expression = new SingleSeriesExpression(new Path(deviceId, measurement,true),
                            ValueFilter.gtEq(Binary.valueOf((String)value[0])));
                } else if (value[0] instanceof Boolean) {
                    expression = new SingleSeriesExpression(new Path(deviceId, measurement,true),
                            ValueFilter.gtEq((Boolean)value[0]));
                }
            } else if ("gt".equalsIgnoreCase(operator)) {
                if (value[0] instanceof Long) {
                    expression = new SingleSeriesExpression(new Path(deviceId, measurement,true),
                            ValueFilter.gt((Long)value[0]));
                } else if (value[0] instanceof Double) {
                    expression = new SingleSeriesExpression(new Path(deviceId, measurement,true),
                            ValueFilter.gt((Double)value[0]));
                } else if (value[0] instanceof String) {
                    expression = new SingleSeriesExpression(new Path(deviceId, measurement,true),
                            ValueFilter.gt(Binary.valueOf((String)value[0])));
                } else if (value[0] instanceof Boolean) {
                    expression = new SingleSeriesExpression(new Path(deviceId, measurement,true),
                            ValueFilter.gt((Boolean)value[0]));
                }
            } else if ("ltEq".equalsIgnoreCase(operator)) {
                if (value[0] instanceof Long) {
                    expression = new SingleSeriesExpression(new Path(deviceId, measurement,true),
                            ValueFilter.ltEq((Long)value[0]));
                } else if (value[0] instanceof Double) {
                    expression = new SingleSeriesExpression(new Path(deviceId, measurement,true),
                            ValueFilter.ltEq((Double)value[0]));
                } else if (value[0] instanceof String) {
                    expression = new SingleSeriesExpression(new Path(deviceId, measurement,true),
                            ValueFilter.ltEq(Binary.valueOf((String)value[0])));
                } else if (value[0] instanceof Boolean) {
                    expression = new SingleSeriesExpression(new Path(deviceId, measurement,true),
                            ValueFilter.ltEq((Boolean)value[0]));
                }
            } else if ("lt".equalsIgnoreCase(operator)) {
                if (value[0] instanceof Long) {
                    expression = new SingleSeriesExpression(new Path(deviceId, measurement,true),
                            ValueFilter.lt((Long)value[0]));
                } else if (value[0] instanceof Double) {
                    expression = new SingleSeriesExpression(new Path(deviceId, measurement,true),
                            ValueFilter.lt((Double)value[0]));
                } else if (value[0] instanceof String) {
                    expression = new SingleSeriesExpression(new Path(deviceId, measurement,true),
                            ValueFilter.lt(Binary.valueOf((String)value[0])));
                } else if (value[0] instanceof Boolean) {
                    expression = new SingleSeriesExpression(new Path(deviceId, measurement,true),
                            ValueFilter.lt((Boolean)value[0]));
                }
            } else if ("eq".equalsIgnoreCase(operator)) {
                if (value[0] instanceof Long) {
                    expression = new SingleSeriesExpression(new Path(deviceId, measurement,true),
                            ValueFilter.eq((Long)value[0]));
                } else if (value[0] instanceof Double) {
                    expression = new SingleSeriesExpression(new Path(deviceId, measurement,true),
                            ValueFilter.eq((Double)value[0]));
                } else if (value[0] instanceof String) {
                    expression = new SingleSeriesExpression(new Path(deviceId, measurement,true),
                            ValueFilter.eq(Binary.valueOf((String)value[0])));
                } else if (value[0] instanceof Boolean) {
                    expression = new SingleSeriesExpression(new Path(deviceId, measurement,true),
                            ValueFilter.eq((Boolean)value[0]));
                }
            } else if ("notEq".equalsIgnoreCase(operator)) {
                if (value[0] instanceof Long) {
                    expression = new SingleSeriesExpression(new Path(deviceId, measurement,true),
                            ValueFilter.notEq((Long)value[0]));
                } else if (value[0] instanceof Double) {
                    expression = new SingleSeriesExpression(new Path(deviceId, measurement,true),
                            ValueFilter.notEq((Double)value[0]));
                } else if (value[0] instanceof String) {
                    expression = new SingleSeriesExpression(new Path(deviceId, measurement,true),
                            ValueFilter.notEq(Binary.valueOf((String)value[0])));
                } else if (value[0] instanceof Boolean) {
                    expression = new SingleSeriesExpression(new Path(deviceId, measurement,true),
                            ValueFilter.notEq((Boolean)value[0]));
                }
            }
        }
        return expression;
    }

    /**
     * Parses filter text such as "s1 >= 5 and time < 100" into an expression; blank text returns
     * null, meaning no filter. At most two conditions joined by one " and " or one " or " are
     * accepted, and "in (...)" and "not in (...)" lists are rejected. Each condition becomes a
     * filter through transToExpression, and two are combined with BinaryExpression.
     */
    private IExpression transCondToIExpression(String deviceId, String cond) throws Exception {
        IExpression expression = null;
        if (StringUtil.isBlank(cond)) {
            return null;
        }
        // Fires only when "not in" starts after the third character and only blanks separate it
        // from "(", as in "s1 not in (1,2)".
        if (cond.indexOf("not in")>2 && cond.indexOf("(") >= cond.indexOf("not in") + 6) {
            if (StringUtil.isBlank(cond.substring(cond.indexOf("not in") + 6,cond.indexOf("(")))){
                throw new IpuException("不支持not in ()！");
            }
        }
        // Same test for "in", so text such as "s1 in (1,2)" is rejected.
        if (cond.indexOf("in")>2 && cond.indexOf("(") >= cond.indexOf("in") + 2) {
            if (StringUtil.isBlank(cond.substring(cond.indexOf("in") + 2,cond.indexOf("(")))){
                throw new IpuException("不支持in ()！");
            }
        }
        // indexOf and lastIndexOf differ only when the separator occurs at least twice; when it is
        // absent both are -1.
        if (cond.indexOf(" and ")!=cond.lastIndexOf(" and ")) {
            throw new IpuException("最多支持2个条件！");
        }
        if (cond.indexOf(" or ")!=cond.lastIndexOf(" or ")) {
            throw new IpuException("最多支持2个条件！");
        }
        // A mix of one " and " and one " or " is refused as well.
        if (cond.indexOf(" or ")>0&& cond.indexOf(" and ")>0) {
            throw new IpuException("最多支持2个条件！");
        }
        // The separators need a space on both sides, so "a=1and b=2" stays a single condition and
        // then fails the operator split.
        String[] conds = cond.split(" and | or ");
        String relaOperator = null;
        // relaOperator stays null for a single condition.
        if (conds.length==2){
            if (cond.indexOf(" or ")>0) {
                relaOperator = "or";
            }
            else if (cond.indexOf(" and ")>0) {
                relaOperator = "and";
            }
        }
        List<IExpression> exprs = new ArrayList<>();
        for (int i=0;i< conds.length;i++) {
            // Two-character operators come first in the pattern so ">=" is not split as ">" then
            // "=". A valid condition gives exactly two pieces; "a=b=c" gives three and "s1" or
            // "s1>=" gives one, and both are rejected.
            String[] expr = conds[i].split(">=|<=|!=|>|=|<");
            if (expr.length!=2) {
                throw new IpuException("错误的表达式！仅支持>,>=,=,<,<=,!=");
            }
            // The operator is the text between the two pieces. For "s1 >= 5" the pieces are "s1 "
            // and " 5"; the left piece ends at index 3, " 5" is found from there at index 5, so
            // the substring is ">=". Searching from the end of the left piece keeps an earlier
            // occurrence of the right piece from being picked.
            String operator = conds[i].substring(conds[i].indexOf(expr[0])+expr[0].length(),conds[i].indexOf(expr[1],conds[i].indexOf(expr[0])+expr[0].length()));
            // Maps the symbols to the names transToExpression branches on, which are also the
            // TimeFilter method names it calls for time conditions.
            if (">=".equalsIgnoreCase(operator)) {
                operator = "gtEq";
            } else if (">".equalsIgnoreCase(operator)) {
                operator = "gt";
            } else if ("<=".equalsIgnoreCase(operator)) {
                operator = "ltEq";
            } else if ("<".equalsIgnoreCase(operator)) {
                operator = "lt";
            } else if ("=".equalsIgnoreCase(operator)) {
                operator = "eq";
            } else if ("!=".equalsIgnoreCase(operator)) {
                operator = "notEq";
            }
            Object[] value =new Object[1];
            // The value type is inferred from the literal in this order: a quote gives a String
            // with the quotes stripped ('1.5' stays text), a dot after the first character gives a
            // Double, "true" or "false" gives a Boolean, digits only give a Long. Anything else
            // leaves value[0] null.
            if (expr[1].indexOf("\'")>=0) {
                value[0] = StringUtils.strip(expr[1].trim(), "\'");
            } else if (expr[1].indexOf(".")>0) {
                value[0] = Double.valueOf(expr[1].trim());
            } else if (expr[1].indexOf("true")>=0 || expr[1].indexOf("false")>=0) {
                value[0] = Boolean.valueOf(expr[1].trim());
            } else if (StringUtils.isNumeric(expr[1].trim())) {
                value[0] = Long.valueOf(expr[1].trim());
            }
            // The trimmed left piece is the measurement name, or "time" for a timestamp condition.
            exprs.add(transToExpression(deviceId,expr[0].trim(), operator, value));
        }
        // One condition is used as is; two are joined with the relation found above.
        if (StringUtil.isBlank(relaOperator)) {
            expression = exprs.get(0);
        } else if ("or".equalsIgnoreCase(relaOperator)) {
            expression = BinaryExpression.or(exprs.get(0),exprs.get(1));
        } else if ("and".equalsIgnoreCase(relaOperator)) {
            expression = BinaryExpression.and(exprs.get(0),exprs.get(1));
        }
        return expression;
    }

    @Override
    public void insertAlignedRecord(String deviceId, long time, Map<String, Object> param) throws Exception {
        // Aligned variant of the single-record write.
        insertRecord(deviceId,time,param,true);
    }

    @Override
    public void insertAlignedRecords(List<String> deviceIds, List<Long> times, Map<String, Object> param) throws Exception {
        // Aligned variant of the per-device record write.
        insertRecords(deviceIds,times,param,true);
    }

    @Override
    public void insertAlignedTablet(String deviceId, Map<String, Object> param, int maxRowNumber) throws Exception {
        // Aligned variant of the tablet write.
        insertTablet(deviceId,param,maxRowNumber,true);
    }

    /**
     * Queries one measurement with the optional single-entry filter from param; see generateCond
     * for its format.
     */
    @Override
    public List<Map<String, Object>> getDeviceData(String deviceId, String measurement, Map<String, Object>  param) throws Exception {
        String cond = generateCond(param);
        return getFileContent(deviceId,measurement,transCondToIExpression(deviceId,cond));
    }

    /**
     * Returns the measurement names of the devices matching deviceId. A first pass walks every
     * chunk from the start of the file body to the separator marker, decoding each page; it feeds
     * only debug logs and standard output, but a chunk that cannot be read still fails the call.
     * The names come from a second pass over each device's chunk metadata; names from several
     * matching devices are appended in turn, so duplicates can appear.
     */
    public List<String> getDeviceContent(String deviceId) throws Exception {
        TsFileSequenceReader reader = null;
        try {
            List<String> results = new ArrayList<>();
            String filename = getTsFileName();
            reader = new TsFileSequenceReader(filename);
            LOGGER.debug("file length: " + FSFactoryProducer.getFSFactory().getFile(filename).length());
            // Skips the magic string and the one byte after it so the first readMarker lands on
            // the first marker of the file body.
            reader.position((TSFileConfig.MAGIC_STRING).getBytes().length + 1);
            List<long[]> timeBatch = new ArrayList<>();
            int pageIndex = 0;
            byte marker;
            // The scan stops at the separator marker that ends the data section.
            while ((marker = reader.readMarker()) != MetaMarker.SEPARATOR) {
                switch (marker) {
                    case MetaMarker.CHUNK_HEADER:
                    case MetaMarker.TIME_CHUNK_HEADER:
                    case MetaMarker.VALUE_CHUNK_HEADER:
                    case MetaMarker.ONLY_ONE_PAGE_CHUNK_HEADER:
                    case MetaMarker.ONLY_ONE_PAGE_TIME_CHUNK_HEADER:
                    case MetaMarker.ONLY_ONE_PAGE_VALUE_CHUNK_HEADER:
                        // Reading the header leaves the reader at the chunk's first page header.
                        ChunkHeader header = reader.readChunkHeader(marker);
                        LOGGER.debug("\tMeasurement: " + header.getMeasurementID());
                        // An empty chunk has no pages, so nothing more is read for it.
                        if (header.getDataSize() == 0) {
                            System.out.println("\t-- Empty Chunk " );
                        } else {
                            // Time columns are decoded as 64-bit longs with the time encoding set
                            // in the global TsFile config.
                            Decoder defaultTimeDecoder =
                                    Decoder.getDecoderByType(
                                            TSEncoding.valueOf(
                                                    TSFileDescriptor.getInstance()
                                                            .getConfig()
                                                            .getTimeEncoder()),
                                            TSDataType.INT64);
                            Decoder valueDecoder =
                                    Decoder.getDecoderByType(header.getEncodingType(), header.getDataType());
                            int dataSize = header.getDataSize();
                            // pageIndex counts pages within the current chunk, so value page i is
                            // paired with time page i of the time chunk read before it.
                            pageIndex = 0;
                            // A VECTOR-typed chunk is taken as the time column of an aligned
                            // group; clearing here leaves timeBatch with only that group's time
                            // pages for the value chunks that follow, so value chunks must come
                            // after their time chunk.
                            if (header.getDataType() == TSDataType.VECTOR) {
                                timeBatch.clear();
                            }
                            while (dataSize > 0) {
                                // The value decoder is shared by all pages of the chunk and has to
                                // be reset before each page.
                                valueDecoder.reset();
                                // Page headers carry statistics only in multi-page chunks: masking
                                // the chunk type with 0x3F drops the time and value column bits,
                                // and the result equals CHUNK_HEADER only for those, so
                                // single-page chunks are read without statistics.
                                PageHeader pageHeader =
                                        reader.readPageHeader(
                                                header.getDataType(),
                                                (header.getChunkType() & 0x3F) == MetaMarker.CHUNK_HEADER);
                                LOGGER.debug("\t\tPage data position: " + reader.position());
                                ByteBuffer pageData = reader.readPage(pageHeader, header.getCompressionType());
                                LOGGER.debug("\t\tUncompressed page data size: " + pageHeader.getUncompressedSize());
                                LOGGER.debug("\t\tCompressed page data size: " + pageHeader.getCompressedSize());
                                // A set TIME_COLUMN_MASK bit marks a time column and a set
                                // VALUE_COLUMN_MASK bit a value column; with neither, the chunk is
                                // a plain series that stores its own timestamps.
                                if ((header.getChunkType() & TsFileConstant.TIME_COLUMN_MASK)
                                        == TsFileConstant.TIME_COLUMN_MASK) { // Time Chunk
                                    TimePageReader timePageReader =
                                            new TimePageReader(pageHeader, pageData, defaultTimeDecoder);
                                    timeBatch.add(timePageReader.getNextTimeBatch());
                                } else if ((header.getChunkType() & TsFileConstant.VALUE_COLUMN_MASK)
                                        == TsFileConstant.VALUE_COLUMN_MASK) { // Value Chunk
                                    ValuePageReader valuePageReader =
                                            new ValuePageReader(pageHeader, pageData, header.getDataType(), valueDecoder);
                                    // Needs the time batch at the same page index; a value chunk
                                    // with more pages than its time chunk fails here with an index
                                    // error.
                                    TsPrimitiveType[] valueBatch =
                                            valuePageReader.nextValueBatch(timeBatch.get(pageIndex));

                                    if (valueBatch.length == 0) {
                                        LOGGER.debug("\t\t-- Empty Page ");
                                    } else {
                                        LOGGER.debug("\t\tpoints in the page: " + valueBatch.length);
                                    }
                                } else { // NonAligned Chunk
                                    PageReader pageReader =
                                            new PageReader(
                                                    pageData, header.getDataType(), valueDecoder, defaultTimeDecoder, null);
                                    // The whole page is decoded only to count its points for the
                                    // log.
                                    BatchData batchData = pageReader.getAllSatisfiedPageData();
                                    // Multi-page chunks take the count from the page header;
                                    // single-page chunks use the decoded batch length instead.
                                    if (header.getChunkType() == MetaMarker.CHUNK_HEADER) {
                                        LOGGER.debug("\t\tpoints in the page: " + pageHeader.getNumOfValues());
                                    } else {
                                        LOGGER.debug("\t\tpoints in the page: " + batchData.length());
                                    }
                                }
                                // The serialized size covers the page header and its compressed
                                // data, so dataSize reaches zero right after the last page of the
                                // chunk.
                                dataSize -= pageHeader.getSerializedPageSize();
                                pageIndex++;
                            }
                        }
                        break;
                    case MetaMarker.CHUNK_GROUP_HEADER:
                        // Only logs the device; the chunks that follow belong to it.
                        ChunkGroupHeader chunkGroupHeader = reader.readChunkGroupHeader();
                        LOGGER.debug("device: " + chunkGroupHeader.getDeviceID());
                        break;
                    case MetaMarker.OPERATION_INDEX_RANGE:
                        // The plan index range is read just to move past it.
                        reader.readPlanIndex();
                        break;
                    default:
                        MetaMarker.handleUnexpectedMarker(marker);
                }
            }
            // Second pass over the metadata: each device's measurement names are the keys of its
            // chunk-metadata map.
            for (String device : reader.getAllDevices()) {
                Map<String, List<ChunkMetadata>> seriesMetaData = reader.readChunkMetadataInDevice(device);
                System.out.printf(
                        "\t[Device]Device %s, Number of Measurements %d%n", device, seriesMetaData.size());
                // With a ".*" suffix the text up to and including the last dot is a case-sensitive
                // prefix: "root.sg.*" gives "root.sg.", matching "root.sg.d1" and deeper devices
                // but not "root.sg2.d1". Without it the name must equal the device, ignoring case.
                if (deviceId.endsWith(".*")) {
                    if(device.indexOf(deviceId.substring(0,deviceId.lastIndexOf(".") + 1))==0){
                        for (Map.Entry<String, List<ChunkMetadata>> serie : seriesMetaData.entrySet()) {
                            LOGGER.debug("\t\tMeasurement:" + serie.getKey());
                            results.add(serie.getKey());
                        }
                    }
                } else{
                    if (device.equalsIgnoreCase(deviceId)) {
                        for (Map.Entry<String, List<ChunkMetadata>> serie : seriesMetaData.entrySet()) {
                            LOGGER.debug("\t\tMeasurement:" + serie.getKey());
                            results.add(serie.getKey());
                        }
                    }
                }
            }
            return results;
        } finally {
            if (reader != null) reader.close();
        }
    }

    /**
     * Converts param into one TSRecord at the given time, pairing the i-th measurement id with the
     * i-th value. The data point class follows the value's Java type: Long, Integer, Boolean,
     * Float or Double; anything else is cast to String and stored as Binary, so a value of another
     * type fails with ClassCastException.
     */
    private TSRecord generateRecord(String deviceId, long time, Map<String, Object> param) throws Exception {
        // Validation runs before any data point is built.
        checkParamAndValueIsValid(param);
        List<String> measurementIds = getMeasurementIds(param);
        List<Object> valueses = getValueses(param);
        TSRecord tsRecord = new TSRecord(time, deviceId);
        for (int i = 0; i < measurementIds.size(); i++) {
            Object value = valueses.get(i);
            DataPoint dataPoint;
            if (value instanceof Long) {
                dataPoint = new LongDataPoint(measurementIds.get(i),(Long)value);
            } else if (value instanceof Integer) {
                dataPoint = new IntDataPoint(measurementIds.get(i),(Integer) value);
            } else if (value instanceof Boolean) {
                dataPoint = new BooleanDataPoint(measurementIds.get(i),(Boolean) value);
            } else if (value instanceof Float) {
                dataPoint = new FloatDataPoint(measurementIds.get(i),(Float) value);
            } else if (value instanceof Double) {
                dataPoint = new DoubleDataPoint(measurementIds.get(i),(Double) value);
            } else {
                dataPoint = new StringDataPoint(measurementIds.get(i),Binary.valueOf((String) value));
            }
            tsRecord.addTuple(dataPoint);
        }
        return tsRecord;
    }

    /**
     * 写入单条记录，文件已存在时追加
     */
    private void insertRecord(String deviceId, long time, Map<String, Object> param,boolean isAligned) throws Exception {
        // Both checks run before the file is touched, so bad input leaves it unchanged.
        if (StringUtil.isBlank(deviceId))
            throw new IpuException("设备路径为空！");
        if (param == null || param.size() == 0)
            throw new IpuException("入参为空！");
        File f = null;
        ForceAppendTsFileWriter fwriter = null;
        TsFileWriter tsFileWriter = null;
        try {
            f = FSFactoryProducer.getFSFactory().getFile(getTsFileName());
            // An existing file is reopened with ForceAppendTsFileWriter, and doTruncate cuts off
            // its trailing metadata so new chunks follow the existing data and closing the writer
            // writes metadata covering old and new chunks.
            if (f.exists()) {
                fwriter=new ForceAppendTsFileWriter(f);
                fwriter.doTruncate();
                tsFileWriter = new TsFileWriter(fwriter);
            }
            else{

                tsFileWriter = new TsFileWriter(f);
            }

            // The device's schemas are registered on this writer before the write, on every call,
            // including appends to an existing file.
            TSRecord tsRecord= generateRecord(deviceId, time, param);
            registerTimeseries(deviceId,param,tsFileWriter,isAligned);
            // An aligned write stores the record's measurements as one group sharing a time
            // column.
            if (isAligned){
                tsFileWriter.writeAligned(tsRecord);
            }else{
                tsFileWriter.write(tsRecord);
            }

        } finally {
            // Runs even when building, registering or writing fails, so the file handles are
            // released.
            closeWriter(tsFileWriter, fwriter);
        }
    }

    /**
     * 关闭写入，关闭失败时抛出，追加写入的文件仍会关闭
     */
    private void closeWriter(TsFileWriter tsFileWriter, ForceAppendTsFileWriter fwriter) throws Exception {
        // A failure closing fwriter is only logged, so when tsFileWriter.close() fails its
        // exception is the one the caller sees.
        try {
            if(tsFileWriter != null) tsFileWriter.close();
        }catch (Exception e) {
            LOGGER.error(e.getMessage());
            throw e;
        } finally {
            try {
                if (fwriter != null) fwriter.close();
            }catch (Exception e) {
                LOGGER.error(e.getMessage());
            }
        }
    }

    /**
     * Writes one record per device: index i of deviceIds, times and each list from param belongs
     * to the same device. times is read with the same index, so it needs at least as many entries
     * as deviceIds. Each device is a separate call to the public single-record method, so the file
     * is opened, appended and closed once per device, and a failure part-way leaves earlier
     * devices written.
     */
    private void insertRecords(List<String> deviceIds, List<Long> times, Map<String, Object> param,boolean isAligned) throws Exception {
        if (deviceIds == null || deviceIds.size() == 0)
            throw new IpuException("设备路径数组为空！");
        if (times == null || times.size() == 0)
            throw new IpuException("时间数组为空！");
        if (param == null || param.size() == 0)
            throw new IpuException("入参为空！");
        List<List<String>> measurementIdsList = getMeasurementIdsList(param);
        List<List<TSDataType>> typesList = getTypesList(param);
        List<List<TSEncoding>> encodingsList = getEncodingsList(param);
        List<List<CompressionType>> compressorsList = getCompressorsList(param);
        List<List<Object>> valuesesList = getValuesesList(param);
        // Measurement ids and types are required; encodings and compressors are optional and, when
        // given, are indexed per device as well.
        if ((measurementIdsList == null || measurementIdsList.size() == 0) || (typesList == null || typesList.size() == 0)) {
            throw new IpuException("必须提供测点/指标、类型");
        }
        if (deviceIds.size() != measurementIdsList.size() ||
                deviceIds.size() != typesList.size() ||
                deviceIds.size() != valuesesList.size())
            throw new IpuException("必须为每个设备提供测点/指标、类型!" +
                    "必须为每个设备提供要写入的数据！");

            // A one-device param map is rebuilt from the i-th entry of each list.
            for (int i=0;i<deviceIds.size();i++) {
                LOGGER.debug("i:" + i+"\tdeviceId : "+deviceIds.get(i));
                Map<String, Object> deviceParam = new HashMap<>();
                List<String> measurementIds = measurementIdsList.get(i);
                List<TSDataType> types = typesList.get(i);
                List<Object> valueses = valuesesList.get(i);
                List<TSEncoding> encodings = null;
                if (encodingsList != null && encodingsList.size() != 0) {
                    encodings = encodingsList.get(i);
                }
                List<CompressionType> compressors = null;
                if (compressorsList != null && compressorsList.size() != 0) {
                    compressors = compressorsList.get(i);
                }
                deviceParam.put("measurementId", measurementIds);
                deviceParam.put("type", types);
                deviceParam.put("value", valueses);
                if (encodings != null && encodings.size() != 0) {
                    deviceParam.put("encoding", encodings);
                }
                if (compressors != null && compressors.size() != 0) {
                    deviceParam.put("compressor", compressors);
                }
                // Goes through the public methods, which reach the private single-record overload
                // with the matching isAligned flag.
                if (isAligned){
                    insertAlignedRecord(deviceIds.get(i),times.get(i),deviceParam);
                }else{
                    insertRecord(deviceIds.get(i),times.get(i),deviceParam);
                }

            }
    }
    /**
     * Looks up TS_FILE_PATH in the config pool entry named by environmentId. A blank path uses
     * environmentId itself as the file path; otherwise the two are joined, so path "/data" and
     * environmentId "a.tsfile" give "/data/a.tsfile" on a Unix system.
     */
    private String getTsFileName() throws Exception {
        String path = IpuTsConfig.getPoolAttr(environmentId, TsConstant.ConfigAttr.TS_FILE_PATH);
        String filename;
        if (StringUtil.isBlank(path)) {
            filename = environmentId;
        } else {
            filename = path + File.separator + environmentId;
        }
        return filename;
    }
    /**
     * 注册时间序列
     *
     * @param tsFileWriter ts文件写入
     * @param isAligned    是否对齐
     */
    private List<MeasurementSchema> registerTimeseries(
            String deviceId, Map<String, Object> param, TsFileWriter tsFileWriter, boolean isAligned) throws Exception {
        // Builds one MeasurementSchema per measurement id; types, and encodings and compressors
        // when used, are read at the same index, so each list must be at least as long as the id
        // list. When compressors are given the encoding list is read too and must be present; with
        // encodings only, the compressor is left to MeasurementSchema's default, and with neither,
        // the encoding is as well.
        List<String> measurementIds = getMeasurementIds(param);
        List<TSDataType> types = getTypes(param);
        List<TSEncoding> encodings = getEncodings(param);
        List<CompressionType> compressors = getCompressors(param);
        List<MeasurementSchema> measurementSchemas = new ArrayList<>();
        for (int i = 0; i < measurementIds.size(); i++) {
            MeasurementSchema measurementSchema;
            if (compressors!=null && compressors.size()>0) {
                measurementSchema = new MeasurementSchema(
                        measurementIds.get(i), types.get(i), encodings.get(i), compressors.get(i));
            } else if (encodings!= null && encodings.size() > 0) {
                measurementSchema = new MeasurementSchema(
                        measurementIds.get(i), types.get(i), encodings.get(i));
            } else {
                measurementSchema = new MeasurementSchema(
                        measurementIds.get(i), types.get(i));
            }
            measurementSchemas.add(measurementSchema);
        }
        // All schemas go under one device path; the aligned form registers them as a single group.
        if (isAligned) {
            tsFileWriter.registerAlignedTimeseries(new Path(deviceId), measurementSchemas);
        } else {
            tsFileWriter.registerTimeseries(new Path(deviceId), measurementSchemas);
        }
        return measurementSchemas;
    }

    /**
     * Writes one Tablet for the device in a single open-write-close cycle. Schemas are registered
     * before the tablet is built from param, and maxRowNumber is passed on to generateTablet.
     */
    private void insertTablet(String deviceId, Map<String, Object> param,int maxRowNumber, boolean isAligned) throws Exception {
        File f = null;
        ForceAppendTsFileWriter fwriter = null;
        TsFileWriter tsFileWriter = null;
        try {
            f = FSFactoryProducer.getFSFactory().getFile(getTsFileName());
            // Same append handling as insertRecord: the old metadata is truncated, then the append
            // writer is wrapped.
            if (f.exists()) {
                fwriter=new ForceAppendTsFileWriter(f);
                fwriter.doTruncate();
                tsFileWriter = new TsFileWriter(fwriter);
            } else {
                tsFileWriter = new TsFileWriter(f);
            }
            registerTimeseries(deviceId,param, tsFileWriter ,isAligned);

            Tablet tablet = generateTablet(deviceId,param, maxRowNumber);
            // A tablet with no rows is not written; after a write, reset clears its rows.
            if (tablet.rowSize != 0) {
                if (isAligned) {
                    tsFileWriter.writeAligned(tablet);
                } else {
                    tsFileWriter.write(tablet);
                }
                tablet.reset();
            }
        } finally {
            closeWriter(tsFileWriter, fwriter);
        }
    }

    @Override
    public void insertRecords(String deviceId, List<Long> times, Map<String, Object> param) throws Exception {
        // Non-aligned multi-row write for one device.
        insertRecords(deviceId,times,param,false);
    }

    @Override
    public void insertAlignedRecords(String deviceId, List<Long> times, Map<String, Object> param) throws Exception {
        // Aligned multi-row write for one device.
        insertRecords(deviceId,times,param,true);
    }

    /**
     * Writes several rows for one device: the measurement ids, types, encodings and compressors
     * are shared, and the i-th value list is written at times.get(i). For measurements [s1, s2],
     * times [1, 2] and values [[10, "a"], [11, "b"]], two records are written, at time 1 and time
     * 2. Each row is a separate open, append and close of the file.
     */
    private void insertRecords(String deviceId, List<Long> times, Map<String, Object> param,boolean isAligned) throws Exception {
        if (StringUtil.isBlank(deviceId))
            throw new IpuException("设备路径为空！");
        if (times == null || times.size() == 0)
            throw new IpuException("时间数组为空！");
        if (param == null || param.size() == 0)
            throw new IpuException("入参为空！");
        List<String> measurementIds = getMeasurementIds(param);
        List<TSDataType> types = getTypes(param);
        List<TSEncoding> encodings = getEncodings(param);
        List<CompressionType> compressors = getCompressors(param);
        List<List<Object>> valuesesList = getValuesesList(param);
        if ((measurementIds == null || measurementIds.size() == 0) || (types == null || types.size() == 0)) {
            throw new IpuException("必须提供测点/指标、类型");
        }
        // There must be one value list per time and the id and type lists must be the same length;
        // the values inside each list are not counted here.
        if (measurementIds.size() != types.size() ||
                valuesesList == null || valuesesList.size() == 0||
                times.size() != valuesesList.size())
            throw new IpuException("必须为每个设备提供测点/指标、类型!" +
                    "必须为每个设备提供要写入的数据！");

        for (int i=0;i<valuesesList.size();i++) {
            Map<String, Object> deviceParam = new HashMap<>();
            List<Object> valueses = valuesesList.get(i);
            deviceParam.put("measurementId", measurementIds);
            deviceParam.put("type", types);
            deviceParam.put("value", valueses);
            if (encodings != null && encodings.size() != 0) {
                deviceParam.put("encoding", encodings);
            }
            if (compressors != null && compressors.size() != 0) {
                deviceParam.put("compressor", compressors);
            }
            // Each row goes through the public record methods with the same isAligned choice, so a
            // failure part-way leaves earlier rows written.
            if (isAligned){
                insertAlignedRecord(deviceId,times.get(i),deviceParam);
            }else{
                insertRecord(deviceId,times.get(i),deviceParam);
            }
        }
    }
}
