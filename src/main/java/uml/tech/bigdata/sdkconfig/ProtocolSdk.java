package uml.tech.bigdata.sdkconfig;

import cn.hutool.cron.Scheduler;
import cn.hutool.cron.task.Task;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.HashMap;
import java.util.Map;

public class ProtocolSdk {

    private final String url;

    /**
     * Protocol code to field name, as loaded from the config service. Only its codes are used.
     */
    private volatile JSONObject protocol = new JSONObject();

    /**
     * Loads the protocol config from url now, then again on the cron schedule (seconds included)
     * on a daemon thread. A failed load is printed and the config loaded before stays in use.
     */
    public ProtocolSdk(String url, String cron) {
        this.url = url;
        load();
        Scheduler scheduler = new Scheduler().setMatchSecond(true).setDaemon(true);
        scheduler.schedule(cron, (Task) this::load);
        scheduler.start();
    }

    private void load() {
        try {
            protocol = JSONUtil.parseObj(HttpUtil.get(url));
        } catch (Exception e) {
            System.out.println("协议配置加载失败:" + e.getMessage());
        }
    }

    /**
     * Parses "SUBMIT$did$serial$command$code:value,code:value,..." into "did" and the code:value
     * pairs whose code the config lists, each split at its first ':'. Values stay strings.
     */
    public Map<String, String> parseProtocolString(String line) {
        String[] fields = line.split("\\$");
        Map<String, String> map = new HashMap<>();
        map.put("did", fields[1]);
        for (String pair : fields[4].split(",")) {
            String[] codeAndValue = pair.split(":", 2);
            if (codeAndValue.length == 2 && protocol.containsKey(codeAndValue[0])) {
                map.put(codeAndValue[0], codeAndValue[1]);
            }
        }
        return map;
    }
}
