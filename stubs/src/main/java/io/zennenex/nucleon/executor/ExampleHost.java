// Stand-in for the stream engine's executor, reduced to one example run: it loads the service
// through a URLClassLoader over the class path (as the engine loads its services), puts every
// key=value argument into the executor's SparkConf and the job Properties, deploys one operator
// over the rows of standard input (one a line, fields split on ','), prints each output element
// on its own line, and stops the service at the end of the output.
//   udtf <AsyncUDTF class> [key=value ...]
//   write [key=value ...]                 the writer prints each record it is given
//   join <masters> <table> <joinColumn,...> [joinType] [key=value ...]
package io.zennenex.nucleon.executor;

import io.zennenex.nucleon.SparkConf;
import io.zennenex.nucleon.shuffle.morphling.protocol.StreamRecord;
import io.zennenex.slipstream.reactive.api.AsyncUDTF;
import io.zennenex.slipstream.reactive.client.TableWriter;
import io.zennenex.slipstream.reactive.client.kudu.KuduLookupTableReader;
import io.zennenex.slipstream.reactive.service.SlipstreamRXExecutorService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.hadoop.hive.ql.plan.TableDesc;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

public class ExampleHost {

    public static void main(String[] args) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        Thread.currentThread().setContextClassLoader(new URLClassLoader(urls.toArray(new URL[0]), ExampleHost.class.getClassLoader()));

        SparkConf conf = new SparkConf();
        Properties jobConf = new Properties();
        List<String> positional = new ArrayList<>();
        for (String arg : args) {
            int idx = arg.indexOf('=');
            if (idx > 0) {
                conf.set(arg.substring(0, idx), arg.substring(idx + 1));
                jobConf.setProperty(arg.substring(0, idx), arg.substring(idx + 1));
            } else {
                positional.add(arg);
            }
        }

        SlipstreamRXExecutorService service = new SlipstreamRXExecutorService();
        int status = 0;
        try {
            service.init(conf, new ExecutorBackendAdapter() { });
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            Iterator<String[]> rows = in.lines().map(line -> line.split(",")).iterator();
            Iterator output;
            switch (positional.get(0)) {
                case "udtf":
                    AsyncUDTF udtf = (AsyncUDTF) Class.forName(positional.get(1)).getDeclaredConstructor().newInstance();
                    output = service.deployUDF("example", map(rows, row -> row), udtf, jobConf);
                    break;
                case "write":
                    TableWriter writer = new TableWriter() {
                        @Override
                        public void write(Writable record) {
                            System.out.println(record);
                        }
                    };
                    output = service.deployWriter("example", map(rows, row -> new Text(String.join(",", row))), writer, jobConf);
                    break;
                case "join":
                    TableDesc table = new TableDesc();
                    Properties tableProperties = new Properties();
                    tableProperties.setProperty("slipstream.kudu.master.addresses", positional.get(1));
                    tableProperties.setProperty("slipstream.kudu.table.name", positional.get(2));
                    table.setProperties(tableProperties);
                    KuduLookupTableReader reader = new KuduLookupTableReader(table);
                    List<String> joinColumns = Arrays.asList(positional.get(3).split(","));
                    reader.setJoinColumnNames(joinColumns);
                    int joinType = positional.size() > 4 ? Integer.parseInt(positional.get(4)) : 0;
                    output = service.deployJoinReader("example", joinType, map(rows, row -> new Object[]{
                            new ArrayList<Object>(Arrays.asList(row).subList(0, joinColumns.size())),
                            new StreamRecord().replace(row)}), reader, jobConf);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown mode " + positional.get(0));
            }
            while (output.hasNext()) {
                Object value = ((StreamRecord) output.next()).getValue();
                System.out.println(value instanceof Object[]
                        ? Arrays.stream((Object[]) value).map(String::valueOf).collect(Collectors.joining(","))
                        : String.valueOf(value));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            status = 1;
        } finally {
            service.stop();
        }
        System.exit(status);
    }

    private static <T> Iterator<T> map(Iterator<String[]> rows, Function<String[], T> f) {
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return rows.hasNext();
            }

            @Override
            public T next() {
                return f.apply(rows.next());
            }
        };
    }
}
