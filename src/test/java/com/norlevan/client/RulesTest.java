/*
 * Checks the rules that CoreConfig and Assets keep for connecting. parse needs a smart link and an
 * AI link, each vless with reality security, an IP address outside the private and loopback
 * ranges, and a public key of the expected form. build makes the core's JSON for a chosen route.
 * prepareRules copies the bundled rule sets into a directory, checks them by hash and replaces a
 * changed copy. refused expects parse to throw exactly the given message.
 */
package com.norlevan.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules connect rests on: share-link parsing, the core configuration and the rule sets. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * A vless link with reality security, read as the smart route; the later tests edit single
     * parts of it.
     */
    static final String SMART = "vless://4b0c7f2e-8d6a-4c1e-9f3b-2a5d7e9c1b40@198.51.100.24:443?security=reality"
            + "&type=tcp&pbk=Qm9yZGVyc1dpdGhvdXRXYWxsc0FyZUp1c3RMaW5lczE&sid=6ba85179&sni=www.example.com#fast";
    /**
     * The same link on another address, with the fragment that marks the AI route.
     */
    static final String AI = SMART.replace("198.51.100.24", "198.51.100.25").replace("#fast", "#AI 兼容");

    static void refused(String message, String subscription) {
        try {
            CoreConfig.parse(subscription);
            fail("accepted " + subscription);
        } catch (Exception error) {
            assertEquals(message, error.getMessage());
        }
    }

    @Test public void parsesOnlyPublicRealityLinksForBothRoutes() throws Exception {
        // Private, loopback and host-name servers are all refused, so the server must be a literal
        // public IP address.
        refused("线路服务器地址无效", SMART.replace("198.51.100.24", "10.1.2.3") + "\n" + AI);
        refused("线路服务器地址无效", SMART.replace("198.51.100.24", "127.0.0.1") + "\n" + AI);
        refused("线路服务器地址无效", SMART.replace("198.51.100.24", "example.com") + "\n" + AI);
        // A key one character short, or tls in place of reality, gives the same encryption error.
        refused("线路加密配置无效", SMART.replace("pbk=Qm9", "pbk=Q9") + "\n" + AI);
        refused("线路加密配置无效", SMART.replace("security=reality", "security=tls") + "\n" + AI);
        // A second link in another scheme does not count as the AI route, so the pair is not
        // ready.
        refused("两条连接线路尚未准备好", SMART + "\ntrojan://x@198.51.100.9:443#AI");
        // A smart link whose fragment is Thailand is still taken as the smart route.
        assertEquals("198.51.100.24", CoreConfig.parse(SMART.replace("#fast", "#Thailand") + "\n" + AI)
                .get("smart").getString("server"));
        String later = SMART.replace("198.51.100.24", "198.51.100.26");
        // CRLF and blank lines are skipped, and with two smart links the later one wins: the
        // server becomes 198.51.100.26.
        JSONObject smart = CoreConfig.parse(SMART + "\r\n\n" + AI + "\n" + later).get("smart");
        assertEquals("198.51.100.26", smart.getString("server"));
        assertEquals("Qm9yZGVyc1dpdGhvdXRXYWxsc0FyZUp1c3RMaW5lczE",
                smart.getJSONObject("tls").getJSONObject("reality").getString("public_key"));
    }

    @Test public void buildsOnlyForAKnownRoute() throws Exception {
        File rules = new File("rules");
        JSONObject document = new JSONObject(CoreConfig.build(SMART + "\n" + AI, rules, 1080, 9090, "s", "ai"));
        JSONObject selector = document.getJSONArray("outbounds").getJSONObject(0);
        assertEquals("ai", selector.getString("default"));
        assertEquals("127.0.0.1:9090", document.getJSONObject("experimental").getJSONObject("clash_api")
                .getString("external_controller"));
        try {
            // "fast" is only a link's fragment, not a route, so build refuses it.
            CoreConfig.build(SMART + "\n" + AI, rules, 1080, 9090, "s", "fast");
            fail("built for an unknown route");
        } catch (Exception error) {
            assertEquals("线路选择无效", error.getMessage());
        }
    }

    @Test public void replacesAnAlteredRuleSet() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File directory = Files.createTempDirectory("core").toFile();
        // The first call copies the rule sets, and digest records the good copy.
        Assets.prepareRules(context, directory);
        File copy = new File(directory, "cn-ips.srs");
        String digest = Assets.hash(copy);
        // After the copy is overwritten with three bytes, a second prepareRules must restore it to
        // the same hash.
        Files.write(copy.toPath(), new byte[] {1, 2, 3});
        Assets.prepareRules(context, directory);
        assertEquals(digest, Assets.hash(copy));
    }

    /** An app whose bundled cn-domains.srs is not the one Assets expects. */
    @Test public void refusesABadBundledRuleSet() throws Exception {
        // A small APK holding one four-byte cn-domains.srs; an AssetManager built from it replaces
        // the app's assets through a ContextWrapper, so prepareRules reads a rule set whose hash
        // it does not expect.
        File apk = File.createTempFile("bad", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/cn-domains.srs"));
            zip.write(new byte[] {'S', 'R', 'S', 2});
        }
        AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public AssetManager getAssets() { return assets; }
        };
        try {
            Assets.prepareRules(context, Files.createTempDirectory("core").toFile());
            fail("a bad rule set was accepted");
        } catch (Exception error) {
            // prepareRules refuses with its rule check message instead of copying.
            assertEquals("分流规则校验失败", error.getMessage());
        }
    }
}
