/*
 * Stand-in for NOVA's update server (https://updates.example): /downloads/NOVA-Android.json
 * describes the release on offer (package, versionCode, sha256, version) and
 * /downloads/NOVA-Android.apk?v=<versionCode> serves it. The release is a real package built once
 * per version from a tiny manifest with Debian's aapt and signed (APK Signature Scheme v2) with
 * apksigner by NOVA's release key, which this stand-in makes with keytool in target/stub/
 * (release.p12, and release.pem for the stand-in TV, whose installed NOVA carries it). It offers
 * the installed release (versionCode 189) until a test publishes a newer version, or a bad one:
 * an older version, fault "damaged" (the file is changed on the way, after its SHA-256 was
 * published) or fault "signer" (signed by someone else's key). Stub-only: POST /stub/release
 * publishes the next version (or ?versionCode=<n>), for the app run from stubs/start.
 */
package tv.nova.stub;

import static tv.nova.stub.NovaServer.json;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import tv.nova.stub.NovaServer.Fail;
import tv.nova.stub.NovaServer.Reply;
import tv.nova.stub.NovaServer.Req;

public final class Updates {
    static final String PACKAGE = "tv.nova.privateapp", FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final File DIR = new File(NovaServer.DIR, "updates"), KEYS = new File(NovaServer.DIR, "release.p12");
    /** The versionCode on offer. */
    public static long version = 189;
    /** "" for a good release, "damaged" or "signer". */
    public static String fault = "";
    /** Built packages by "versionCode/signer". */
    static final Map<String, byte[]> built = new HashMap<>();

    static void routes() {
        version = 189; fault = "";
        try { keys(); } catch (Exception e) { throw new IllegalStateException(e); }
        NovaServer.route("GET", "/downloads/NOVA-Android.json", Updates::manifest);
        NovaServer.route("GET", "/downloads/NOVA-Android.apk", Updates::apk);
        NovaServer.route("POST", "/stub/release", r -> { long code = Long.parseLong(r.q("versionCode", String.valueOf(version + 1)));
            if (code <= 0) throw new Fail(400, "A versionCode is positive.");
            version = code;
            return Reply.json(release()); });
    }

    /** NOVA's release key, and someone else's, made once; the release certificate also as PEM. */
    static void keys() throws Exception {
        File pem = new File(NovaServer.DIR, "release.pem");
        if (KEYS.exists() && pem.exists()) return;
        KEYS.delete(); pem.delete();
        for (String alias : new String[] {"release", "other"})
            NovaServer.keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + (alias.equals("release") ? "NOVA" : "Someone else"), "-keystore", KEYS.getPath(), "-storetype", "PKCS12",
                    "-storepass", NovaServer.PASS, "-keypass", NovaServer.PASS);
        NovaServer.keytool("-exportcert", "-rfc", "-alias", "release", "-keystore", KEYS.getPath(), "-storetype", "PKCS12",
                "-storepass", NovaServer.PASS, "-file", pem.getPath());
    }

    static void host(Req r) throws Fail {
        if (!r.host.equalsIgnoreCase("updates.example")) throw new Fail(404, "Not found");
    }

    static Reply manifest(Req r) throws Exception {
        host(r);
        return Reply.json(release());
    }

    /** The release on offer, as the manifest describes it. */
    static JSONObject release() throws Exception {
        return json("package", PACKAGE, "versionCode", version, "version", name(version),
                "sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(build(version))));
    }

    /** The release's name: versionCode 189 is 4.70. */
    static String name(long code) { return "4." + (code - 119); }

    static Reply apk(Req r) throws Exception {
        host(r);
        if (!r.q("v", "").equals(String.valueOf(version))) throw new Fail(404, "Not found");
        byte[] apk = build(version).clone();
        if (fault.equals("damaged")) apk[apk.length / 2] ^= 1;
        return Reply.bytes(200, "application/vnd.android.package-archive", apk);
    }

    /** The package of that versionCode, signed by the release key (or by the other one for fault "signer"). */
    static synchronized byte[] build(long code) throws Exception {
        String signer = fault.equals("signer") ? "other" : "release", key = code + "/" + signer;
        if (built.containsKey(key)) return built.get(key);
        File dir = new File(DIR, key.replace('/', '-'));
        dir.mkdirs();
        File manifest = new File(dir, "AndroidManifest.xml"), unsigned = new File(dir, "unsigned.apk"), signed = new File(dir, "NOVA.apk");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + PACKAGE
                + "\" android:versionCode=\"" + code + "\" android:versionName=\"4." + (code - 119) + "\">\n"
                + "  <uses-sdk android:minSdkVersion=\"26\" android:targetSdkVersion=\"34\"/>\n  <application android:label=\"NOVA\"/>\n</manifest>\n",
                StandardCharsets.UTF_8);
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-I", FRAMEWORK, "-F", unsigned.getPath());
        // No v4 signature: it is a file beside the package, kept for incremental installs.
        run("apksigner", "sign", "--ks", KEYS.getPath(), "--ks-pass", "pass:" + NovaServer.PASS, "--ks-key-alias", signer,
                "--v4-signing-enabled", "false", "--out", signed.getPath(), unsigned.getPath());
        byte[] apk = Files.readAllBytes(signed.toPath());
        built.put(key, apk);
        return apk;
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(List.of(cmd)).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException(cmd[0] + " failed: " + out);
    }
}
