/*
 * Tests ProtocolSdk against a StubServer on port 3501 whose config is a temporary file, so each
 * test can change what the config service answers. Before each test the file is reset to
 * stubs/protocol.json. One test checks parsing with that config; the other rewrites the file and
 * waits for the every-second reload.
 */
package uml.tech.bigdata.sdkconfig;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.map.MapUtil;

import java.io.File;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ProtocolSdkTest {

    private static final String URL = "http://127.0.0.1:3501/protocol";
    private static final String EVERY_SECOND = "* * * * * *";
    private static File config;

    @BeforeClass
    public static void startConfigService() throws Exception {
        config = File.createTempFile("protocol", ".json");
        StubServer.main(new String[]{"3501", config.getPath()});
    }

    @Before
    public void serveTheProjectConfig() {
        FileUtil.copy(new File("stubs/protocol.json"), config, true);
    }

    @Test
    public void parseKeepsDidAndListedCodesOnly() {
        ProtocolSdk sdk = new ProtocolSdk(URL, EVERY_SECOND);
        // The value of 2601 keeps its second colon because pairs split only at the first one, and
        // 9999 is dropped because the project config does not list it.
        assertEquals(MapUtil.builder("did", "dev1").put("3014", "20261217100000").put("2601", "39.9:1").build(),
                sdk.parseProtocolString("SUBMIT$dev1$7$0$3014:20261217100000,9999:x,2601:39.9:1"));
    }

    @Test
    public void reloadOnCronKeepsNewlyListedCode() throws Exception {
        ProtocolSdk sdk = new ProtocolSdk(URL, EVERY_SECOND);
        String line = "SUBMIT$dev1$7$0$9999:x";
        assertNull(sdk.parseProtocolString(line).get("9999"));
        FileUtil.writeUtf8String("{\"9999\":\"extra\"}", config);
        // Polls at most 30 times, 200 ms apart, so the scheduled reload has about six seconds to
        // see the rewritten file.
        for (int i = 0; i < 30 && sdk.parseProtocolString(line).get("9999") == null; i++) {
            Thread.sleep(200);
        }
        assertEquals("x", sdk.parseProtocolString(line).get("9999"));
    }
}
