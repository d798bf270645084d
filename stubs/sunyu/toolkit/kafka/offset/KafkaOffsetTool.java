/*
 * Stand-in for the outside library's KafkaOffsetTool, which no registry serves: only the members
 * StreamingApp calls. Partitions and their earliest and latest offsets come from the brokers through
 * Spark's KafkaCluster; the group's offsets are kept in ZooKeeper where Kafka 0.8 consumers keep them.
 */
package sunyu.toolkit.kafka.offset;

import java.util.HashMap;
import java.util.Map;

import kafka.common.TopicAndPartition;
import kafka.utils.ZKStringSerializer$;
import kafka.utils.ZkUtils;

import org.I0Itec.zkclient.ZkClient;
import org.apache.spark.streaming.kafka.KafkaCluster;

import scala.Tuple2;
import scala.collection.JavaConverters;
import scala.collection.immutable.Set;

public class KafkaOffsetTool {

    private final KafkaCluster kafkaCluster;
    private final ZkClient zkClient;
    private final String topic;
    private final String group;

    public KafkaOffsetTool(String zookeeper, String brokers, String topic, String group) {
        kafkaCluster = new KafkaCluster(new scala.collection.immutable.HashMap<String, String>()
                .$plus(new Tuple2<>("metadata.broker.list", brokers)));
        zkClient = new ZkClient(zookeeper, 30000, 30000, ZKStringSerializer$.MODULE$);
        this.topic = topic;
        this.group = group;
    }

    private Set<TopicAndPartition> partitions() {
        return KafkaCluster.checkErrors(kafkaCluster.getPartitions(new Set.Set1<>(topic)));
    }

    private static Map<TopicAndPartition, Long> toOffsets(scala.collection.immutable.Map<TopicAndPartition, KafkaCluster.LeaderOffset> leaderOffsets) {
        Map<TopicAndPartition, Long> offsets = new HashMap<>();
        JavaConverters.mapAsJavaMapConverter(leaderOffsets).asJava().forEach((tp, leader) -> offsets.put(tp, leader.offset()));
        return offsets;
    }

    public Map<TopicAndPartition, Long> getLatestOffset() {
        return toOffsets(KafkaCluster.checkErrors(kafkaCluster.getLatestLeaderOffsets(partitions())));
    }

    public Map<TopicAndPartition, Long> getEarliestOffset() {
        return toOffsets(KafkaCluster.checkErrors(kafkaCluster.getEarliestLeaderOffsets(partitions())));
    }

    /**
     * The group's stored offsets; a partition with none stored is left out.
     */
    public Map<TopicAndPartition, Long> getCurrentGroupOffset() {
        Map<TopicAndPartition, Long> offsets = new HashMap<>();
        for (TopicAndPartition tp : JavaConverters.setAsJavaSetConverter(partitions()).asJava()) {
            String offset = zkClient.readData(path(topic, tp.partition()), true);
            if (offset != null) {
                offsets.put(tp, Long.valueOf(offset));
            }
        }
        return offsets;
    }

    /**
     * Sets each partition of the topic with no offset, or one outside its earliest to latest
     * range, to its earliest offset.
     */
    public void fixToopicAndPartitionOffsets(Map<TopicAndPartition, Long> offsets) {
        Map<TopicAndPartition, Long> latest = getLatestOffset();
        getEarliestOffset().forEach((tp, earliest) -> {
            Long offset = offsets.get(tp);
            if (offset == null || offset < earliest || offset > latest.get(tp)) {
                offsets.put(tp, earliest);
            }
        });
    }

    public void writeOffset(String topic, int partition, long offset) {
        ZkUtils.updatePersistentPath(zkClient, path(topic, partition), String.valueOf(offset));
    }

    private String path(String topic, int partition) {
        return "/consumers/" + group + "/offsets/" + topic + "/" + partition;
    }
}
