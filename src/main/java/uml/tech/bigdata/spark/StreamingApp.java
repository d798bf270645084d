/*
 * Runs a Spark Streaming job that reads string messages from a Kafka topic, starting at offsets
 * picked by a command-line mode. It keeps well-formed "SUBMIT" messages, parses them with
 * ProtocolSdk and reduces them to one record per device id in each batch. Each partition's records
 * are then POSTed to the configured URL. Consumed offsets are written through KafkaOffsetTool only
 * after all partitions of a batch have finished. Static fields are not serialized with the
 * lambdas, so each JVM that uses the class runs its static initializers and reads
 * application.properties itself.
 */
package uml.tech.bigdata.spark;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.setting.dialect.Props;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kafka.common.TopicAndPartition;
import kafka.message.MessageAndMetadata;
import kafka.serializer.StringDecoder;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka.HasOffsetRanges;
import org.apache.spark.streaming.kafka.KafkaUtils;
import org.apache.spark.streaming.kafka.OffsetRange;

import scala.Tuple2;

import sunyu.toolkit.kafka.offset.KafkaOffsetTool;

import uml.tech.bigdata.bean.TerminalRemoveAlarm;
import uml.tech.bigdata.bean.TerminalRemoveAlarmUpdateByDidParam;
import uml.tech.bigdata.sdkconfig.ProtocolSdk;

public class StreamingApp {


    /**
     * Loaded at class initialization; the static fields below read their keys from it, and static
     * initializers run in textual order, so it must stay declared first.
     */
    static Props props = new Props("application.properties");
    final static String daprUrl = props.getStr("dapr.service.url");

    /**
     * Used on the driver for two jobs: looking up the starting offsets and recording the offsets
     * each batch consumed.
     */
    static KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(props.getStr("zookeeper"),
            props.getStr("kafka"),
            props.getStr("kafka.topic"),
            props.getStr("kafka.group"));
    /**
     * Called from mapToMapFunction, which runs inside executor tasks.
     */
    private static ProtocolSdk protocolSdk = new ProtocolSdk(props.getStr("config.protocol.url"), props.getStr("config.protocol.cron"));

    public static void main(String[] args) throws InterruptedException {

        System.out.println("参数：" + props);

        SparkConf sparkConf = new SparkConf();
        // Defaults: 10-second batches, with the newest offsets as the starting point.
        long durations = 10000;
        int numPartitions = 1;
        String offsetType = "last";
        // When arguments are given, they are read in order: batch interval in milliseconds,
        // partition count and offset mode; one left out keeps its default. Without arguments the
        // job runs locally on one thread, at most 10 records per second per partition.
        if (args != null && args.length >= 1) {
            durations = Long.parseLong(args[0]);
            numPartitions = args.length >= 2 ? Integer.parseInt(args[1]) : numPartitions;
            offsetType = args.length >= 3 ? args[2] : offsetType;
        } else {
            sparkConf.setAppName("SparkStreamingDemo").setMaster("local[1]");
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "10");
        }
        System.out.println("窗口周期：" + durations);
        System.out.println("kafka消费顺序：" + offsetType);

        Map<TopicAndPartition, Long> consumerOffsets;

        // "last" starts at the latest offsets and "first" at the earliest. Any other value resumes
        // from the group's stored offsets, which fixToopicAndPartitionOffsets then adjusts. For
        // example, the arguments "5000 1 resume" give 5-second batches starting from the stored
        // offsets.
        if (offsetType.equals("last")) {
            consumerOffsets = kafkaOffsetTool.getLatestOffset();
        } else if (offsetType.equals("first")) {
            consumerOffsets = kafkaOffsetTool.getEarliestOffset();
        } else {
            consumerOffsets = kafkaOffsetTool.getCurrentGroupOffset();
            kafkaOffsetTool.fixToopicAndPartitionOffsets(consumerOffsets);
        }


        // The batch interval comes from durations, so every argument has already been applied to
        // sparkConf before this point.
        JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, Durations.milliseconds(durations));

        Map<String, String> kafkaParams = new HashMap<>();
        // Only the brokers and the group are passed to Kafka; the start position comes from
        // consumerOffsets instead.
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        kafkaParams.put("group.id", props.getStr("kafka.group"));
        System.out.println("kafka参数：" + kafkaParams);

        int finalNumPartitions = numPartitions;
        // Spark's function types are Serializable, so these lambdas ship to executors. The message
        // handler keeps only the message value and drops the key.
        KafkaUtils.createDirectStream(jsc,
                        String.class,
                        String.class,
                        StringDecoder.class,
                        StringDecoder.class,
                        String.class,
                        kafkaParams,
                        consumerOffsets,
                        MessageAndMetadata::message)
                .foreachRDD((JavaRDD<String> kafkaRDD) -> {
                            kafkaRDD.filter(msg -> {
                                        // A message passes only when it is non-null, starts with
                                        // "SUBMIT" and splits on "$" into exactly five parts.
                                        // "SUBMIT$a$b$c$d" passes. "SUBMIT$a$b$c$" fails, because
                                        // String.split drops the trailing empty string and leaves
                                        // four parts.
                                        if (ObjectUtil.isNotNull(msg) && msg.startsWith("SUBMIT") && msg.split("\\$").length == 5) {
                                            return true;
                                        }
                                        return false;
                                    }).mapToPair(StreamingApp::mapToMapFunction)
                                    .filter(tuple -> tuple != null)
                                    // keep the record with the greater "3014" value per device
                                    .reduceByKey((prevMap, nextMap) ->
                                            prevMap.get("3014").compareTo(nextMap.get("3014")) > 0 ? prevMap : nextMap
                                    ).foreachPartition((Iterator<Tuple2<String, Map<String, String>>> iter) -> {
                                        // One list per partition; after reduceByKey, each device
                                        // id appears only once across all partitions.
                                        List<TerminalRemoveAlarm> alarmList = new ArrayList<>();
                                        iter.forEachRemaining(i -> {
                                            String did = i._1();
                                            Map<String, String> realtimeInfo = i._2();
                                            // The constructor takes these fields by position: 3014
                                            // as time, 2603 as status, 2602 as longitude and 2601
                                            // as latitude.
                                            alarmList.add(
                                                    new TerminalRemoveAlarm(
                                                            did,
                                                            realtimeInfo.get("3014"),
                                                            realtimeInfo.get("2603"),
                                                            realtimeInfo.get("2602"),
                                                            realtimeInfo.get("2601")
                                                    )
                                            );
                                        });
                                        // An empty partition sends no request.
                                        if (CollUtil.isNotEmpty(alarmList)) {
                                            System.out.println("dapr路径:" + daprUrl);
                                            HttpRequest postRequest = HttpRequest.post(daprUrl);
                                            postRequest.header("token", "YOUR_TOKEN");
                                            postRequest.header("user-id", "1");
                                            TerminalRemoveAlarmUpdateByDidParam alarmInfo = new TerminalRemoveAlarmUpdateByDidParam();
                                            alarmInfo.setTerminalRemoveAlarmList(alarmList);
                                            // The body is the JSON form of the wrapper, with the
                                            // records under terminalRemoveAlarmList; the same
                                            // string is printed on the next line.
                                            postRequest.body(JSONUtil.toJsonStr(alarmInfo));
                                            System.out.println(JSONUtil.toJsonStr(alarmInfo));
                                            try {
                                                HttpResponse postResponse = postRequest.execute();
                                                // A body that is not a JSON object makes parsing
                                                // throw, and the catch below handles that like a
                                                // failed status.
                                                JSONObject result = JSONUtil.parseObj(postResponse.body());
                                                // Any status other than "0", including a missing
                                                // one, is treated as failure. A failure, connection
                                                // errors included, is printed and rethrown, so the
                                                // batch fails, its offsets below are not written and
                                                // the job stops, to resume from them.
                                                if (!"0".equals(result.getStr("status"))) {
                                                    // The service's message becomes the exception text,
                                                    // so the log line below shows it.
                                                    throw new Exception(result.getStr("message"));
                                                }
                                                System.out.println("发送成功:" + postResponse.toString());
                                            } catch (Exception e) {
                                                System.out.println("拆除报警状态更新失败:" + e.getMessage());
                                                throw e;
                                            }
                                        }

                                    });

                            // write the consumed offsets after the batch has been processed
                            for (OffsetRange offsetRange : ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges()) {
                                // The untilOffset value is the exclusive end of the range, so it
                                // is the next offset to read. A range covering 100 to 149 writes
                                // 150. This loop runs on the driver only after foreachPartition, a
                                // blocking action, has returned without error.
                                kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(), offsetRange.untilOffset());
                            }

                        });


        // start launches batch scheduling and awaitTermination blocks the main thread until the
        // context stops or a batch error ends it; close runs only after that.
        jsc.start();
        jsc.awaitTermination();
        jsc.close();
    }

    /**
     * Parses one raw line into a field map keyed by protocol codes. It returns a (did, map) pair
     * only when the map is non-empty, field 3014 is numeric and field 4353 equals "1". Every other
     * line gives null, which the filter after mapToPair removes. The numeric check lets
     * reduceByKey call compareTo on 3014 without a null value.
     */
    private static Tuple2<String, Map<String, String>> mapToMapFunction(String line) {

        Map<String, String> map = protocolSdk.parseProtocolString(line);
        if (CollUtil.isNotEmpty(map) && NumberUtil.isNumber(map.get("3014")) && map.containsKey("4353")
                && "1".equals(map.get("4353"))) {
            return new Tuple2<>(map.get("did"), map);
        }
        return null;
    }


}
