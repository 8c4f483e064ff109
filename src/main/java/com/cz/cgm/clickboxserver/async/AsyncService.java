package com.cz.cgm.clickboxserver.async;

import com.cz.cgm.clickboxserver.common.config.Config;

import java.nio.file.Path;
import java.nio.file.Paths;

public class AsyncService {
    /**
     * The folder of the synchronisation files "<uid>_inbox" and "<uid>_outbox", each holding the
     * ISO local date-time to synchronise from.
     */
    public static Path getCacheSyncDir() {
        // Resolved on every call, so a change to clickbox.server.path takes effect.
        return Paths.get(Config.getServerPath(), "data", "clickbox", "sync");
    }
}
