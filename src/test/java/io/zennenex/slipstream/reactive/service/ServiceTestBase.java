package io.zennenex.slipstream.reactive.service;

import io.zennenex.nucleon.SparkConf;
import io.zennenex.nucleon.executor.ExecutorBackendAdapter;
import io.zennenex.nucleon.shuffle.morphling.protocol.StreamRecord;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.junit.After;

/**
 * Plays the engine's part: init the service from key=value settings, read an output iterator to
 * its end, and stop the service after each test.
 */
public abstract class ServiceTestBase {

    protected SlipstreamRXExecutorService service;

    protected SlipstreamRXExecutorService start(String... settings) {
        // As the engine does, the service is loaded under a URLClassLoader, where Guava's
        // ClassPath finds the annotation processors.
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            try {
                urls.add(new File(entry).toURI().toURL());
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }
        Thread.currentThread().setContextClassLoader(new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader()));
        SparkConf conf = new SparkConf();
        for (String kv : settings) {
            conf.set(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        service = new SlipstreamRXExecutorService();
        service.init(conf, new ExecutorBackendAdapter() { });
        return service;
    }

    @After
    public void stopService() {
        if (service != null) {
            service.stop();
        }
    }

    protected static Properties jobConf(String... settings) {
        Properties p = new Properties();
        for (String kv : settings) {
            p.setProperty(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        return p;
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The values of every output element, in order; the iterator reuses its record, so each value
     * is taken as it comes.
     */
    protected static List<Object> values(Iterator output) {
        List<Object> values = new ArrayList<>();
        while (output.hasNext()) {
            values.add(((StreamRecord) output.next()).getValue());
        }
        return values;
    }
}
