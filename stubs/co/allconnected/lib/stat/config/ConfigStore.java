/* Stand-in for the VPN SDK's remote config (co.allconnected.lib, served by no registry). The
 * config is read from a local JSON file, named by the system property "vpn.config.file" (default
 * stubs/data/config.json); each top-level key is one config. */
package co.allconnected.lib.stat.config;

import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ConfigStore {
    /** Null when the file or the key is missing. */
    public static JSONObject getJsonObject(String key) {
        File file = new File(System.getProperty("vpn.config.file", "stubs/data/config.json"));
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).optJSONObject(key);
        } catch (Exception e) {
            Log.w("ConfigStore", "no config in " + file, e);
            return null;
        }
    }
}
