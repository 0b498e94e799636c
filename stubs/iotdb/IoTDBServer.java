/*
 * Stand-in for an Apache IoTDB 1.0 server, for tests and tries; it is not IoTDB. It serves the client RPC
 * service that iotdb-session talks to (thrift, framed transport, binary protocol) on 127.0.0.1, answers only
 * the calls this library makes through SessionPool, and keeps databases, timeseries and their points in
 * memory. Any other call answers an error.
 * Start: mvn -B -q compile exec:java -Dexec.mainClass=iotdb.IoTDBServer [-Dexec.args=PORT] (default 6667).
 */
package iotdb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.iotdb.common.rpc.thrift.TSStatus;
import org.apache.iotdb.rpc.RpcUtils;
import org.apache.iotdb.rpc.TSStatusCode;
import org.apache.iotdb.service.rpc.thrift.IClientRPCService;
import org.apache.iotdb.service.rpc.thrift.TSDeleteDataReq;
import org.apache.iotdb.service.rpc.thrift.TSExecuteStatementReq;
import org.apache.iotdb.service.rpc.thrift.TSExecuteStatementResp;
import org.apache.iotdb.service.rpc.thrift.TSFetchResultsResp;
import org.apache.iotdb.service.rpc.thrift.TSInsertRecordReq;
import org.apache.iotdb.service.rpc.thrift.TSInsertRecordsOfOneDeviceReq;
import org.apache.iotdb.service.rpc.thrift.TSInsertRecordsReq;
import org.apache.iotdb.service.rpc.thrift.TSInsertTabletReq;
import org.apache.iotdb.service.rpc.thrift.TSInsertTabletsReq;
import org.apache.iotdb.service.rpc.thrift.TSOpenSessionResp;
import org.apache.iotdb.service.rpc.thrift.TSProtocolVersion;
import org.apache.iotdb.tsfile.file.metadata.enums.TSDataType;
import org.apache.iotdb.tsfile.read.common.block.TsBlockBuilder;
import org.apache.iotdb.tsfile.read.common.block.column.ColumnBuilder;
import org.apache.iotdb.tsfile.read.common.block.column.TsBlockSerde;
import org.apache.iotdb.tsfile.utils.Binary;
import org.apache.iotdb.tsfile.utils.ReadWriteIOUtils;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.layered.TFramedTransport;

public class IoTDBServer implements InvocationHandler {

    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    /**
     * Only plain column selects with an optional where clause of comparisons joined by and are
     * recognised; IoTDB's or, functions, aggregations, group by, order by and limit are not
     * handled here, so such statements answer an error instead of a result.
     */
    private static final Pattern SELECT = Pattern.compile("select\\s+(.+?)\\s+from\\s+(\\S+)(?:\\s+where\\s+(.+?))?\\s*", FLAGS);
    private static final Pattern CONDITION = Pattern.compile("\\s*(\\S+?)\\s*(!=|<>|<=|>=|=|<|>)\\s*(\\S+)\\s*");
    private static final Pattern SHOW = Pattern.compile("show\\s+(databases|child\\s+paths|timeseries)(?:\\s+(\\S+))?\\s*", FLAGS);
    private static final Pattern DATABASE = Pattern.compile("(create|delete)\\s+database\\s+(\\S+)\\s*", FLAGS);
    /**
     * Encoding, compressor and anything else after the data type are matched but ignored, whereas
     * IoTDB applies them to the new series.
     */
    private static final Pattern CREATE_TS = Pattern.compile("create\\s+timeseries\\s+(\\S+)\\s+with\\s+datatype\\s*=\\s*(\\w+).*", FLAGS);
    private static final Pattern DROP_TS = Pattern.compile("drop\\s+timeseries\\s+(\\S+)\\s*", FLAGS);
    private static final byte TYPE_NULL = -2;

    private final Set<String> databases = new TreeSet<>();
    private final Map<String, Series> series = new TreeMap<>();
    private long ids;
    private TServer server;

    private static class Series {
        final TSDataType type;
        final TreeMap<Long, Object> points = new TreeMap<>();

        Series(TSDataType type) {
            this.type = type;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6667;
        new IoTDBServer().start(port);
        System.out.println("IoTDB stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    public void start(int port) throws Exception {
        IClientRPCService.Iface iface = (IClientRPCService.Iface) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IClientRPCService.Iface.class}, this);
        server = new TThreadPoolServer(new TThreadPoolServer.Args(new TServerSocket(new InetSocketAddress("127.0.0.1", port)))
                .processor(new IClientRPCService.Processor<>(iface))
                .transportFactory(new TFramedTransport.Factory())
                .protocolFactory(new TBinaryProtocol.Factory()));
        Thread serving = new Thread(server::serve, "iotdb-stand-in");
        serving.setDaemon(true);
        serving.start();
        while (!server.isServing()) {
            Thread.sleep(10);
        }
    }

    public void stop() {
        server.stop();
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        try {
            switch (method.getName()) {
                case "openSession":
                    // The user name and password in the request are not checked in this stub,
                    // unlike IoTDB, which refuses a session for unknown credentials.
                    return new TSOpenSessionResp(RpcUtils.SUCCESS_STATUS, TSProtocolVersion.IOTDB_SERVICE_PROTOCOL_V3).setSessionId(++ids);
                case "requestStatementId":
                    return ++ids;
                case "closeSession":
                case "closeOperation":
                    return RpcUtils.SUCCESS_STATUS;
                case "fetchResultsV2":
                    // Every query result goes out whole in its first response with no more data
                    // flagged, so a fetch always returns nothing further; IoTDB instead splits
                    // large results into pages of the fetch size across fetch calls.
                    return new TSFetchResultsResp(RpcUtils.SUCCESS_STATUS, false, true).setMoreData(false);
                case "executeQueryStatementV2":
                case "executeUpdateStatementV2":
                    return execute(((TSExecuteStatementReq) args[0]).getStatement());
                case "insertRecord":
                    TSInsertRecordReq record = (TSInsertRecordReq) args[0];
                    insertRecord(record.getPrefixPath(), record.getMeasurements(), record.getTimestamp(), record.bufferForValues());
                    return RpcUtils.SUCCESS_STATUS;
                case "insertRecords":
                    TSInsertRecordsReq records = (TSInsertRecordsReq) args[0];
                    for (int i = 0; i < records.getPrefixPathsSize(); i++) {
                        insertRecord(records.getPrefixPaths().get(i), records.getMeasurementsList().get(i),
                                records.getTimestamps().get(i), records.getValuesList().get(i));
                    }
                    return RpcUtils.SUCCESS_STATUS;
                case "insertRecordsOfOneDevice":
                    TSInsertRecordsOfOneDeviceReq ofOne = (TSInsertRecordsOfOneDeviceReq) args[0];
                    for (int i = 0; i < ofOne.getTimestampsSize(); i++) {
                        insertRecord(ofOne.getPrefixPath(), ofOne.getMeasurementsList().get(i),
                                ofOne.getTimestamps().get(i), ofOne.getValuesList().get(i));
                    }
                    return RpcUtils.SUCCESS_STATUS;
                case "insertTablet":
                    TSInsertTabletReq tablet = (TSInsertTabletReq) args[0];
                    insertTablet(tablet.getPrefixPath(), tablet.getMeasurements(), tablet.getTypes(), tablet.getSize(),
                            tablet.bufferForTimestamps(), tablet.bufferForValues());
                    return RpcUtils.SUCCESS_STATUS;
                case "insertTablets":
                    TSInsertTabletsReq tablets = (TSInsertTabletsReq) args[0];
                    for (int i = 0; i < tablets.getPrefixPathsSize(); i++) {
                        insertTablet(tablets.getPrefixPaths().get(i), tablets.getMeasurementsList().get(i),
                                tablets.getTypesList().get(i), tablets.getSizeList().get(i),
                                tablets.getTimestampsList().get(i), tablets.getValuesList().get(i));
                    }
                    return RpcUtils.SUCCESS_STATUS;
                case "deleteData":
                    TSDeleteDataReq delete = (TSDeleteDataReq) args[0];
                    for (String path : delete.getPaths()) {
                        for (Series s : matching(path)) {
                            s.points.subMap(delete.getStartTime(), true, delete.getEndTime(), true).clear();
                        }
                    }
                    return RpcUtils.SUCCESS_STATUS;
                default:
                    throw new TApplicationException(TApplicationException.UNKNOWN_METHOD, method.getName() + " is not served");
            }
        } catch (RuntimeException e) {
            TSStatus error = RpcUtils.getStatus(TSStatusCode.EXECUTE_STATEMENT_ERROR, String.valueOf(e.getMessage()));
            return method.getReturnType() == TSStatus.class ? error : new TSExecuteStatementResp(error);
        }
    }

    private void insertRecord(String device, List<String> measurements, long time, ByteBuffer values) {
        ByteBuffer buffer = values.duplicate();
        for (String measurement : measurements) {
            byte type = buffer.get();
            if (type != TYPE_NULL) {
                TSDataType dataType = TSDataType.deserialize(type);
                put(device + "." + measurement, dataType, time, read(dataType, buffer));
            }
        }
    }

    private void insertTablet(String device, List<String> measurements, List<Integer> types, int size, ByteBuffer times, ByteBuffer values) {
        ByteBuffer timeBuffer = times.duplicate();
        ByteBuffer valueBuffer = values.duplicate();
        long[] timestamps = new long[size];
        for (int row = 0; row < size; row++) {
            timestamps[row] = timeBuffer.getLong();
        }
        for (int col = 0; col < measurements.size(); col++) {
            TSDataType dataType = TSDataType.values()[types.get(col)];
            for (int row = 0; row < size; row++) {
                // Tablet null bitmaps are not read, so every cell is stored with whatever
                // placeholder value was serialized for it, whereas IoTDB skips the cells the
                // bitmap marks as null.
                put(device + "." + measurements.get(col), dataType, timestamps[row], read(dataType, valueBuffer));
            }
        }
    }

    private static Object read(TSDataType type, ByteBuffer buffer) {
        switch (type) {
            case BOOLEAN:
                return ReadWriteIOUtils.readBool(buffer);
            case INT32:
                return buffer.getInt();
            case INT64:
                return buffer.getLong();
            case FLOAT:
                return buffer.getFloat();
            case DOUBLE:
                return buffer.getDouble();
            case TEXT:
                return ReadWriteIOUtils.readBinary(buffer);
            default:
                throw new IllegalArgumentException("unsupported data type " + type);
        }
    }

    private void put(String path, TSDataType type, long time, Object value) {
        Series s = series.get(path);
        if (s == null) {
            s = createSeries(path, type);
        } else if (s.type != type) {
            throw new IllegalArgumentException(path + " is " + s.type + ", not " + type);
        }
        s.points.put(time, value);
    }

    private Series createSeries(String path, TSDataType type) {
        if (series.containsKey(path)) {
            throw new IllegalArgumentException("timeseries " + path + " already exists");
        }
        if (databaseOf(path) == null) {
            String[] nodes = path.split("\\.");
            databases.add(nodes[0] + "." + nodes[1]);
        }
        Series s = new Series(type);
        series.put(path, s);
        return s;
    }

    private String databaseOf(String path) {
        for (String database : databases) {
            if (path.startsWith(database + ".")) {
                return database;
            }
        }
        return null;
    }

    private TSExecuteStatementResp execute(String sql) {
        Matcher m;
        if ((m = SELECT.matcher(sql.trim())).matches()) {
            return select(m.group(1), m.group(2), m.group(3));
        } else if ((m = SHOW.matcher(sql.trim())).matches()) {
            return show(m.group(1).toLowerCase().replaceAll("\\s+", " "), m.group(2));
        } else if ((m = DATABASE.matcher(sql.trim())).matches()) {
            if ("create".equalsIgnoreCase(m.group(1))) {
                if (!databases.add(m.group(2))) {
                    return new TSExecuteStatementResp(RpcUtils.getStatus(TSStatusCode.DATABASE_ALREADY_EXISTS, m.group(2) + " already exists"));
                }
            } else {
                String pattern = m.group(2);
                if (!databases.removeIf(database -> matches(pattern, database))) {
                    return new TSExecuteStatementResp(RpcUtils.getStatus(TSStatusCode.DATABASE_NOT_EXIST, pattern + " does not exist"));
                }
                series.keySet().removeIf(path -> databaseOf(path) == null);
            }
        } else if ((m = CREATE_TS.matcher(sql.trim())).matches()) {
            createSeries(m.group(1), TSDataType.valueOf(m.group(2).toUpperCase()));
        } else if ((m = DROP_TS.matcher(sql.trim())).matches()) {
            String pattern = m.group(1);
            if (!series.keySet().removeIf(path -> matches(pattern, path))) {
                return new TSExecuteStatementResp(RpcUtils.getStatus(TSStatusCode.PATH_NOT_EXIST, pattern + " does not exist"));
            }
        } else {
            return new TSExecuteStatementResp(RpcUtils.getStatus(TSStatusCode.SQL_PARSE_ERROR, "cannot parse: " + sql));
        }
        return new TSExecuteStatementResp(RpcUtils.SUCCESS_STATUS);
    }

    private TSExecuteStatementResp show(String what, String pattern) {
        List<Object[]> rows = new ArrayList<>();
        List<String> columns;
        if ("databases".equals(what)) {
            columns = Collections.singletonList("Database");
            for (String database : databases) {
                if (matches(pattern == null ? "root.**" : pattern, database)) {
                    rows.add(new Object[]{database});
                }
            }
        } else if ("child paths".equals(what)) {
            columns = Collections.singletonList("ChildPaths");
            Set<String> nodes = new TreeSet<>();
            List<String> paths = new ArrayList<>(series.keySet());
            paths.addAll(databases);
            for (String path : paths) {
                for (int dot = path.indexOf('.'); dot > 0; dot = path.indexOf('.', dot + 1)) {
                    nodes.add(path.substring(0, dot));
                }
                nodes.add(path);
            }
            for (String node : nodes) {
                int dot = node.lastIndexOf('.');
                if (dot > 0 && matches(pattern == null ? "root" : pattern, node.substring(0, dot))) {
                    rows.add(new Object[]{node});
                }
            }
        } else {
            // Only three columns are returned; IoTDB's show timeseries also has alias, encoding,
            // compression, tags and attributes columns.
            columns = Arrays.asList("Timeseries", "Database", "DataType");
            for (String path : series.keySet()) {
                if (matches(pattern == null ? "root.**" : pattern, path)) {
                    rows.add(new Object[]{path, databaseOf(path), series.get(path).type.name()});
                }
            }
        }
        List<TSDataType> types = new ArrayList<>(Collections.nCopies(columns.size(), TSDataType.TEXT));
        for (Object[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                row[i] = Binary.valueOf((String) row[i]);
            }
        }
        return result(columns, types, new ArrayList<>(Collections.nCopies(rows.size(), 0L)), rows, true);
    }

    private TSExecuteStatementResp select(String items, String from, String where) {
        Set<String> paths = new LinkedHashSet<>();
        for (String item : items.split(",")) {
            for (String path : series.keySet()) {
                if (matches(from + "." + item.trim(), path)) {
                    paths.add(path);
                }
            }
        }
        List<String> columns = new ArrayList<>(paths);
        List<TSDataType> types = new ArrayList<>();
        Set<Long> allTimes = new TreeSet<>();
        for (String path : columns) {
            types.add(series.get(path).type);
            allTimes.addAll(series.get(path).points.keySet());
        }
        String[] conditions = where == null ? new String[0] : where.split("(?i)\\s+and\\s+");
        List<Long> times = new ArrayList<>();
        List<Object[]> rows = new ArrayList<>();
        for (long time : allTimes) {
            Object[] row = new Object[columns.size()];
            boolean holds = false;
            for (int i = 0; i < row.length; i++) {
                row[i] = series.get(columns.get(i)).points.get(time);
                holds |= row[i] != null;
            }
            for (String condition : conditions) {
                holds &= holds(condition, from, time);
            }
            if (holds) {
                times.add(time);
                rows.add(row);
            }
        }
        return result(columns, types, times, rows, false);
    }

    private boolean holds(String condition, String from, long time) {
        Matcher m = CONDITION.matcher(condition);
        if (!m.matches()) {
            throw new IllegalArgumentException("cannot parse condition: " + condition);
        }
        String left = m.group(1);
        Object right = literal(m.group(3));
        if ("time".equalsIgnoreCase(left)) {
            return compare(time, right, m.group(2));
        }
        if (literal(left) instanceof Double) {
            return compare(literal(left), right, m.group(2));
        }
        List<Series> operands = matching(left.startsWith("root.") ? left : from + "." + left);
        for (Series s : operands) {
            Object value = s.points.get(time);
            if (value == null || !compare(value, right, m.group(2))) {
                return false;
            }
        }
        return !operands.isEmpty();
    }

    private static Object literal(String text) {
        if (text.matches("'.*'|\".*\"")) {
            return text.substring(1, text.length() - 1);
        }
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }

    private static boolean compare(Object left, Object right, String operator) {
        int c = left instanceof Number && right instanceof Number
                ? Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue())
                : left.toString().compareTo(right.toString());
        switch (operator) {
            case "=":
                return c == 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            default:
                return c != 0;
        }
    }

    private List<Series> matching(String pattern) {
        List<Series> result = new ArrayList<>();
        series.forEach((path, s) -> {
            if (matches(pattern, path)) {
                result.add(s);
            }
        });
        return result;
    }

    /** A path pattern as IoTDB takes it: * stands for one node, ** for one or more. */
    private static boolean matches(String pattern, String path) {
        StringBuilder regex = new StringBuilder();
        for (String node : pattern.split("\\.")) {
            regex.append(regex.length() == 0 ? "" : "\\.")
                    .append("**".equals(node) ? "[^.]+(\\.[^.]+)*" : "*".equals(node) ? "[^.]+" : Pattern.quote(node));
        }
        return path.matches(regex.toString());
    }

    private TSExecuteStatementResp result(List<String> columns, List<TSDataType> types, List<Long> times,
                                          List<Object[]> rows, boolean ignoreTimeStamp) {
        TsBlockBuilder builder = new TsBlockBuilder(types);
        for (int r = 0; r < rows.size(); r++) {
            builder.getTimeColumnBuilder().writeLong(times.get(r));
            for (int c = 0; c < columns.size(); c++) {
                ColumnBuilder column = builder.getColumnBuilder(c);
                if (rows.get(r)[c] == null) {
                    column.appendNull();
                } else {
                    column.writeObject(rows.get(r)[c]);
                }
            }
            builder.declarePosition();
        }
        List<String> typeNames = new ArrayList<>();
        types.forEach(type -> typeNames.add(type.name()));
        TSExecuteStatementResp resp = new TSExecuteStatementResp(RpcUtils.SUCCESS_STATUS);
        try {
            // the client takes every block it is sent to hold a row at least
            resp.setQueryResult(rows.isEmpty() ? Collections.emptyList()
                    : Collections.singletonList(new TsBlockSerde().serialize(builder.build())));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return resp.setColumns(columns).setDataTypeList(typeNames).setQueryId(++ids)
                .setIgnoreTimeStamp(ignoreTimeStamp).setMoreData(false);
    }
}
