package com.cz.cgm.clickboxserver.common.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ini4j.Ini;
import org.ini4j.Profile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's INI settings: config/clickbox.ini under the server path, and one INI file per
 * institution.
 */
public class Config {
    private static final Logger logger = LoggerFactory.getLogger(Config.class);
    /**
     * System property naming the server's root folder; the working directory when it is not set.
     */
    public static final String SERVER_PATH_PROPERTY = "clickbox.server.path";

    public static String getServerPath() {
        // Read on every call; the property wins over the working directory.
        return System.getProperty(SERVER_PATH_PROPERTY, System.getProperty("user.dir"));
    }

    public static Path getClickboxConfigPath() {
        return Paths.get(getServerPath(), "config", "clickbox.ini");
    }

    /**
     * Answers "" for a missing file, section or key.
     */
    public static String getConfigVariable(Path configPath, String section, String key) {
        // A missing key and a key with an empty value both answer "", so callers can't tell them
        // apart.
        return getConfigVariablesByName(configPath, section).getOrDefault(key, "");
    }

    /**
     * The keys and values of one section, in file order; an empty map when it is missing.
     */
    public static Map<String, String> getConfigVariablesByName(Path configPath, String section) {
        Profile.Section values = getSection(configPath, section);
        // A copy, so callers may change the map without touching the parsed INI; LinkedHashMap
        // keeps file order.
        return values == null ? new LinkedHashMap<>() : new LinkedHashMap<>(values);
    }

    /**
     * Writes the value back into the institution's INI file.
     */
    public static void modifyInstitutionConfigProperty(Path configPath, String section, String key, String value) {
        try {
            // The whole file is read and stored again, so other sections and keys are kept.
            Ini ini = new Ini(configPath.toFile());
            ini.put(section, key, value);
            // A missing file throws here and is only logged; no file is created and the caller is
            // not told of the failure.
            ini.store();
        } catch (IOException e) {
            logger.error(String.format("Config - nelze zapsat %s.%s do %s (%s)", section, key, configPath, e.getMessage()));
        }
    }

    private static Profile.Section getSection(Path configPath, String section) {
        // A missing file answers null without logging; only a read failure is logged.
        if (!Files.isRegularFile(configPath)) {
            return null;
        }
        try {
            return new Ini(configPath.toFile()).get(section);
        } catch (IOException e) {
            logger.error(String.format("Config - nelze načíst %s (%s)", configPath, e.getMessage()));
            return null;
        }
    }
}
