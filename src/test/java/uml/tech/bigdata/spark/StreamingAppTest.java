/*
 * Runs StreamingApp end to end against an embedded ZooKeeper on port 2181, a Kafka broker
 * configured from stubs/server.properties, and the StubServer on its default port. Six lines go
 * into the topic. Once the group's stored offset for partition 0 reaches 6, the test checks which
 * alarm states reached the stub's update service. It then stops the stub's HTTP server, sends one
 * more line and expects the job thread to end with the stored offset unchanged.
 */
package uml.tech.bigdata.spark;

import cn.hutool.json.JSONUtil;
import cn.hutool.setting.dialect.Props;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServerStartable;
import kafka.utils.ZKStringSerializer$;

import org.I0Itec.zkclient.ZkClient;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.Test;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class StreamingAppTest {

    /**
     * The timeout also bounds the offset wait loop below, which has no limit of its own.
     */
    @Test(timeout = 120000)
    public void postsNewestRemovalAlarmPerDeviceAndWritesOffsets() throws Exception {
        Props props = new Props("application.properties");
        File zookeeperDir = Files.createTempDirectory("zookeeper").toFile();
        NIOServerCnxnFactory zookeeper = new NIOServerCnxnFactory();
        zookeeper.configure(new InetSocketAddress("127.0.0.1", 2181), 10);
        zookeeper.startup(new ZooKeeperServer(zookeeperDir, zookeeperDir, 2000));
        Props broker = new Props(new File("stubs/server.properties"));
        broker.setProperty("log.dirs", Files.createTempDirectory("kafka").toString());
        new KafkaServerStartable(new KafkaConfig(broker)).startup();
        StubServer.main(new String[0]);

        String topic = props.getStr("kafka.topic");
        Properties producerConfig = new Properties();
        producerConfig.put("bootstrap.servers", props.getStr("kafka"));
        producerConfig.put("key.serializer", StringSerializer.class.getName());
        producerConfig.put("value.serializer", StringSerializer.class.getName());
        KafkaProducer<String, String> producer = new KafkaProducer<>(producerConfig);
        // dev1's later record (110000) is sent before its earlier one, so the expected post for
        // dev1 is the newest by time rather than the last sent. The last two lines are malformed,
        // yet the offset must still advance past them.
        for (String line : new String[]{
                "SUBMIT$dev1$2$0$3014:20261217110000,2603:2,2602:116.2,2601:39.2,4353:1",
                "SUBMIT$dev1$1$0$3014:20261217100000,2603:1,2602:116.1,2601:39.1,4353:1",
                "SUBMIT$dev2$3$0$3014:20261217090000,2603:3,2602:116.3,2601:39.3,4353:1",
                "SUBMIT$dev3$4$0$3014:20261217120000,2603:4,2602:116.4,2601:39.4,4353:0",
                "SUBMIT$a$b$c$",
                "plain text"}) {
            producer.send(new ProducerRecord<>(topic, line)).get();
        }

        // SparkConf reads spark.* system properties, so these give StreamingApp a local master
        // with two threads without passing any arguments for it.
        System.setProperty("spark.master", "local[2]");
        System.setProperty("spark.app.name", "StreamingAppTest");
        System.setProperty("spark.driver.host", "127.0.0.1");
        Thread job = new Thread(() -> {
            try {
                StreamingApp.main(new String[]{"1000", "1", "first"});
            } catch (InterruptedException ignored) {
            }
        });
        job.setDaemon(true);
        job.start();

        ZkClient zkClient = new ZkClient(props.getStr("zookeeper"), 10000, 10000, ZKStringSerializer$.MODULE$);
        String offsetPath = "/consumers/" + props.getStr("kafka.group") + "/offsets/" + topic + "/0";
        // readData with true returns null while the node is absent. Six records take offsets 0 to
        // 5, so a stored 6 means all of them were consumed.
        while (!"6".equals(zkClient.readData(offsetPath, true))) {
            Thread.sleep(200);
        }
        assertEquals(JSONUtil.parseObj("{\"did\":\"dev1\",\"lastAlarmHappenTime\":\"20261217110000\",\"lastAlarmStatus\":\"2\",\"lastAlarmLon\":\"116.2\",\"lastAlarmLat\":\"39.2\"}"),
                StubServer.ALARMS.get("dev1"));
        assertEquals(JSONUtil.parseObj("{\"did\":\"dev2\",\"lastAlarmHappenTime\":\"20261217090000\",\"lastAlarmStatus\":\"3\",\"lastAlarmLon\":\"116.3\",\"lastAlarmLat\":\"39.3\"}"),
                StubServer.ALARMS.get("dev2"));
        // dev3's record has 4353 at 0 and must not be posted.
        assertNull(StubServer.ALARMS.get("dev3"));

        // with the update service down, the batch fails, the job stops and the offset stays
        StubServer.server.getRawServer().stop(0);
        producer.send(new ProducerRecord<>(topic, "SUBMIT$dev4$5$0$3014:20261217130000,2603:5,2602:116.5,2601:39.5,4353:1")).get();
        // Waits at most 30 seconds; the thread ends whether main returns or throws.
        job.join(30000);
        assertFalse(job.isAlive());
        assertEquals("6", zkClient.readData(offsetPath));
    }
}
