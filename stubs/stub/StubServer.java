/*
 * Stand-in for the two outside HTTP services, listening on 127.0.0.1: the protocol config service
 * (GET /protocol answers the config file, read on each request) and the alarm update service that
 * StreamingApp POSTs to through the dapr URL (it keeps the latest state per did).
 * Arguments: [port, default 3500] [config file, default stubs/protocol.json].
 */
package stub;

import cn.hutool.core.io.FileUtil;
import cn.hutool.http.server.SimpleServer;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {

    /**
     * did to the alarm state last posted for it.
     */
    public static final Map<String, JSONObject> ALARMS = new ConcurrentHashMap<>();

    /**
     * The server main started last, so that a test can take it down.
     */
    public static SimpleServer server;

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3500;
        String config = args.length > 1 ? args[1] : "stubs/protocol.json";
        server = new SimpleServer("127.0.0.1", port);
        server.addAction("/protocol", (req, res) -> res.write(FileUtil.readUtf8String(new File(config)), "application/json"))
                .addAction("/v1.0/invoke/alarm/method/updateByDid", (req, res) -> {
                    JSONArray alarms = JSONUtil.parseObj(req.getBody()).getJSONArray("terminalRemoveAlarmList");
                    if (alarms == null) {
                        res.write("{\"status\":\"1\",\"message\":\"no terminalRemoveAlarmList\"}", "application/json");
                        return;
                    }
                    for (JSONObject alarm : alarms.jsonIter()) {
                        ALARMS.put(alarm.getStr("did"), alarm);
                        System.out.println("stored: " + alarm);
                    }
                    res.write("{\"status\":\"0\"}", "application/json");
                }).start();
    }
}
