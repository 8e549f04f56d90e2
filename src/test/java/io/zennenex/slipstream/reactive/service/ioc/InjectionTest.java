/*
 * Starts a redis-server process on a free port and an embedded ZooKeeper and Kafka broker once for
 * the class, then checks the fields the service fills in on a UDTF before it runs. @Conf fields
 * receive job settings converted to the field's type, @Log gets a logger, @Redis gets a client
 * whose endpoint comes from job, executor or annotation settings, and @Kafka gets a producer that
 * no longer sends after the job. redisCli runs redis-cli to inspect the server from outside, and
 * each Wrong class puts one annotation on a field of a type it does not accept.
 */
package io.zennenex.slipstream.reactive.service.ioc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.zennenex.slipstream.reactive.annotation.Conf;
import io.zennenex.slipstream.reactive.annotation.HBase;
import io.zennenex.slipstream.reactive.annotation.Hyperdrive;
import io.zennenex.slipstream.reactive.annotation.Kafka;
import io.zennenex.slipstream.reactive.annotation.Log;
import io.zennenex.slipstream.reactive.annotation.Redis;
import io.zennenex.slipstream.reactive.api.AsyncUDTF;
import io.zennenex.slipstream.reactive.example.GenericUDTFRedis;
import io.zennenex.slipstream.reactive.service.ServiceTestBase;
import io.vertx.core.Future;
import io.vertx.kafka.client.producer.KafkaProducer;
import io.vertx.kafka.client.producer.KafkaProducerRecord;
import io.vertx.redis.client.RedisAPI;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.utils.Time;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;

import scala.Option;

public class InjectionTest extends ServiceTestBase {

    private static Process redis;
    private static int redisPort;
    private static ServerCnxnFactory zookeeper;
    private static KafkaServer kafka;
    private static String kafkaServers;

    @BeforeClass
    public static void startServers() throws Exception {
        // Binds port 0 to get a free port, then closes the socket so redis-server can take it.
        try (ServerSocket socket = new ServerSocket(0)) {
            redisPort = socket.getLocalPort();
        }
        // --save with an empty value turns off snapshots, and server output goes to
        // target/redis.log.
        redis = new ProcessBuilder("redis-server", "--port", String.valueOf(redisPort), "--bind", "127.0.0.1", "--save", "")
                .redirectErrorStream(true).redirectOutput(new File("target/redis.log")).start();
        // Polls PING every 50 ms, up to 5 seconds, until the server answers PONG.
        for (int i = 0; i < 100 && !redisCli("PING").equals("PONG"); i++) {
            sleep(50);
        }

        // One temporary folder under target holds both the ZooKeeper data and the broker logs.
        File dir = Files.createTempDirectory(new File("target").toPath(), "kafka").toFile();
        // Port 0 lets the system choose; 100 is the limit of client connections, and 500 below is
        // the ZooKeeper tick time in milliseconds.
        zookeeper = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
        zookeeper.startup(new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 500));
        Properties props = new Properties();
        props.setProperty("zookeeper.connect", "127.0.0.1:" + zookeeper.getLocalPort());
        // Port 0 again; the bound port is read back after startup to build kafkaServers.
        props.setProperty("listeners", "PLAINTEXT://127.0.0.1:0");
        props.setProperty("log.dirs", new File(dir, "logs").getPath());
        // Replication factor 1 because there is a single broker, which the consumer group below
        // needs for its offsets.
        props.setProperty("offsets.topic.replication.factor", "1");
        kafka = new KafkaServer(KafkaConfig.fromProps(props), Time.SYSTEM, Option.empty(), (scala.collection.Seq) scala.collection.immutable.Nil$.MODULE$);
        kafka.startup();
        kafkaServers = "127.0.0.1:" + kafka.boundPort(ListenerName.normalised("PLAINTEXT"));
    }

    @AfterClass
    public static void stopServers() {
        // The broker stops before ZooKeeper, which it depends on.
        kafka.shutdown();
        zookeeper.shutdown();
        redis.destroy();
    }

    /**
     * Returns the command's output lines joined by newlines, error output included; a missing key
     * reads back as an empty string.
     */
    static String redisCli(String... command) {
        List<String> args = new ArrayList<>(Arrays.asList("redis-cli", "-p", String.valueOf(redisPort)));
        args.addAll(Arrays.asList(command));
        try {
            Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                return String.join("\n", r.lines().toArray(String[]::new));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static class ConfUDTF extends AsyncUDTF {
        /**
         * Fields with an initializer show both cases: s is overwritten by its setting, while
         * missing has no setting and keeps own.
         */
        @Conf(key = "s") String s = "unset";
        @Conf(key = "i") int i;
        @Conf(key = "l") Long l;
        @Conf(key = "d") double d;
        @Conf(key = "f") float f;
        @Conf(key = "sh") short sh;
        @Conf(key = "b") byte b;
        @Conf(key = "c") char c;
        @Conf(key = "missing") String missing = "own";
        @Log Logger log;

        @Override
        public Future<List<Object[]>> evaluateAsync(Object[] row) {
            return Future.succeededFuture(Collections.singletonList(new Object[]{s, i, l, d, f, sh, b, c, missing, log.getName()}));
        }
    }

    @Test
    public void confAndLogFieldsGetTheirValues() {
        start();
        // Every value arrives as a string and is converted to the field's type: i gets 7, l gets
        // 8L, sh gets short 3, and c gets the first character of xyz.
        List<Object> out = values(service.deployUDF("job", Collections.<Object>singletonList(new Object[]{"x"}).iterator(), new ConfUDTF(),
                jobConf("s=text", "i=7", "l=8", "d=1.5", "f=2.5", "sh=3", "b=4", "c=xyz")));
        assertArrayEquals(new Object[]{"text", 7, 8L, 1.5, 2.5f, (short) 3, (byte) 4, 'x', "own", ConfUDTF.class.getName()},
                (Object[]) out.get(0));
    }

    @Test
    public void redisExampleWritesEachRowAndClosesItsClient() {
        start();
        // The third row has no third field; the test expects all three rows out but k3 never
        // written.
        List<Object> rows = Arrays.asList(new Object[]{"k1", "v1", "x"}, new Object[]{"k2", "v2", "y"}, new Object[]{"k3", "v3"});
        List<Object> out = values(service.deployUDF("job", rows.iterator(), new GenericUDTFRedis(),
                jobConf("slipstream.rx.redis.connection=redis://localhost:" + redisPort)));
        assertEquals(3, out.size());
        assertArrayEquals((Object[]) rows.get(0), (Object[]) out.get(0));
        // Writes may land after the output ends, so this waits up to 5 seconds for k2.
        for (int i = 0; i < 100 && !redisCli("GET", "k2").equals("v2"); i++) {
            sleep(50);
        }
        assertEquals("v1", redisCli("GET", "k1"));
        assertEquals("v2", redisCli("GET", "k2"));
        assertEquals("", redisCli("GET", "k3"));
        // INFO counts the redis-cli connection itself, so exactly one client means the UDTF's
        // client has been closed.
        for (int i = 0; i < 100 && !redisCli("INFO", "clients").contains("connected_clients:1\n"); i++) {
            sleep(50);
        }
        assertTrue(redisCli("INFO", "clients").contains("connected_clients:1\n"));
    }

    /**
     * Sets row[0] to row[1] and waits for Redis to answer, so a wrong endpoint fails the row.
     */
    public static class RedisSetUDTF extends AsyncUDTF {
        /**
         * Nothing listens on port 1, so a row only succeeds when settings replace this endpoint;
         * the name cache gives the job key slipstream.rx.cache.connection.
         */
        @Redis(name = "cache", connectionString = "redis://localhost:1")
        RedisAPI redis;

        @Override
        public Future<List<Object[]>> evaluateAsync(Object[] row) {
            // The row is emitted only after Redis answers, so a failed connection fails the row
            // and the job.
            return redis.set(Arrays.asList(row[0].toString(), row[1].toString())).map(ok -> Collections.singletonList(row));
        }
    }

    private void redisSet(String key, String... jobSettings) {
        values(service.deployUDF("job", Collections.<Object>singletonList(new Object[]{key, "set"}).iterator(), new RedisSetUDTF(), jobConf(jobSettings)));
    }

    @Test
    public void redisSettingsOverrideInOrderJobThenExecutorThenAnnotation() {
        // Three cases show the order: the executor default beats the annotation, a job setting for
        // the named client beats the executor default, and with neither live the deployment fails.
        String live = "redis://localhost:" + redisPort;
        start("slipstream.rx.redis.connection=" + live);
        redisSet("fromExecutorDefault");
        assertEquals("set", redisCli("GET", "fromExecutorDefault"));
        // Stopped before start builds a new service with other executor settings.
        service.stop();

        start("slipstream.rx.redis.connection=redis://localhost:1");
        redisSet("fromJob", "slipstream.rx.cache.connection=" + live);
        assertEquals("set", redisCli("GET", "fromJob"));
        try {
            redisSet("fromAnnotation");
            // The AssertionError from fail is not a RuntimeException, so it escapes the catch.
            fail("the annotation's endpoint and the executor default point where nothing listens");
        } catch (RuntimeException e) {
            assertEquals("", redisCli("GET", "fromAnnotation"));
        }
    }

    public static class KafkaUDTF extends AsyncUDTF {
        /**
         * acks=all is passed to the producer; the broker address comes from the job setting
         * slipstream.rx.kafka.bootstrap.servers.
         */
        @Kafka(properties = {"acks=all"})
        KafkaProducer<String, String> producer;

        @Override
        public Future<List<Object[]>> evaluateAsync(Object[] row) {
            // The row is emitted only after the send completes.
            return producer.send(KafkaProducerRecord.create("topic", row[0].toString(), row[1].toString()))
                    .map(meta -> Collections.singletonList(row));
        }
    }

    @Test
    public void kafkaProducerSendsToTheBrokerAndClosesWithTheVerticle() {
        start();
        KafkaUDTF udtf = new KafkaUDTF();
        values(service.deployUDF("job", Collections.<Object>singletonList(new Object[]{"key", "value"}).iterator(), udtf,
                jobConf("slipstream.rx.kafka.bootstrap.servers=" + kafkaServers)));

        // A plain consumer reading from the earliest offset, so the record sent before it
        // subscribed is still seen; it polls up to 20 times for 500 ms.
        Properties props = new Properties();
        props.setProperty("bootstrap.servers", kafkaServers);
        props.setProperty("group.id", "test");
        props.setProperty("auto.offset.reset", "earliest");
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(Collections.singletonList("topic"));
            List<ConsumerRecord<String, String>> records = new ArrayList<>();
            for (int i = 0; i < 20 && records.isEmpty(); i++) {
                consumer.poll(Duration.ofMillis(500)).forEach(records::add);
            }
            assertEquals(1, records.size());
            assertEquals("key", records.get(0).key());
            assertEquals("value", records.get(0).value());
        }
        // After the job ends the injected producer must no longer send: a send is tried every 50
        // ms, up to 100 times, until one has failed, and the last future is checked.
        Future<?> afterStop = null;
        for (int i = 0; i < 100; i++) {
            afterStop = udtf.producer.send(KafkaProducerRecord.create("topic", "late"));
            sleep(50);
            if (afterStop.failed()) {
                break;
            }
        }
        assertTrue("a send after the verticle stopped should fail", afterStop.failed());
    }

    /**
     * Returns no rows; the subclasses below only add a field whose type the annotation does not
     * accept.
     */
    public static class WrongFields extends AsyncUDTF {
        @Override
        public Future<List<Object[]>> evaluateAsync(Object[] row) {
            return Future.succeededFuture(Collections.emptyList());
        }
    }

    public static class WrongConf extends WrongFields { @Conf(key = "k") Object field; }

    public static class WrongLog extends WrongFields { @Log String field; }

    public static class WrongRedis extends WrongFields { @Redis String field; }

    public static class WrongKafka extends WrongFields { @Kafka String field; }

    public static class WrongHBase extends WrongFields { @HBase String field; }

    public static class WrongHyperdrive extends WrongFields { @Hyperdrive String field; }

    @Test
    public void anAnnotationOnAFieldOfAnotherTypeFailsTheDeployment() {
        start();
        List<AsyncUDTF> udtfs = Arrays.asList(new WrongConf(), new WrongLog(), new WrongRedis(), new WrongKafka(), new WrongHBase(), new WrongHyperdrive());
        for (AsyncUDTF udtf : udtfs) {
            try {
                // k=v gives WrongConf a value to convert; the input is empty, so any failure comes
                // from deployment.
                service.deployUDF("job", Collections.emptyIterator(), udtf, jobConf("k=v"));
                fail(udtf.getFuncName() + " should fail");
            } catch (RuntimeException e) {
                // The test expects Type miss match for a @Conf on an Object field and a
                // ClassCastException for every other annotation.
                assertTrue(udtf.getFuncName() + ": " + e, udtf instanceof WrongConf
                        ? e.getMessage().equals("Type miss match") : e instanceof ClassCastException);
            }
        }
    }
}
