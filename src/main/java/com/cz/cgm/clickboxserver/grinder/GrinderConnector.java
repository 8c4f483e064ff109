/*
 * Keeps the participant directory in two separate steps: downloadParticipantDirectory copies the
 * directory file to its configured path under the server directory, and cacheParticipants takes
 * the parsed list from ClickboxFileService and has RepositoryBase swap the PARTICIPANTS rows for
 * it. Neither method calls the other.
 */
package com.cz.cgm.clickboxserver.grinder;

import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.repository.ClickboxFileService;
import com.cz.cgm.clickboxserver.repository.dto.Participants;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the participant directory: downloads it from the URL in clickbox.ini ([url] participants,
 * relative to the server path unless absolute) to the [file] participants path, and caches it.
 */
public class GrinderConnector {
    private static final Logger logger = LoggerFactory.getLogger(GrinderConnector.class);

    public void downloadParticipantDirectory() {
        String url = Config.getConfigVariable(Config.getClickboxConfigPath(), "url", "participants");
        String file = Config.getConfigVariable(Config.getClickboxConfigPath(), "file", "participants");
        try {
            // A relative value is resolved against the file URL of the server directory, while an
            // absolute URL with its own scheme replaces that base entirely.
            URL source = new URL(Paths.get(Config.getServerPath()).toUri().toURL(), url);
            // The connect timeout is ten seconds and the read timeout thirty.
            FileUtils.copyURLToFile(source, Paths.get(Config.getServerPath(), file).toFile(), 10000, 30000);
        } catch (IOException e) {
            // The failure is only logged, so the caller goes on as if the download had run.
            logger.error(String.format("Grinder - nelze stáhnout adresář účastníků z %s (%s)", url, e.getMessage()));
        }
    }

    public static void cacheParticipants(RepositoryBase repositoryBase) {
        List<Participants> participants = ClickboxFileService.getParticipants();
        // When no list comes back, the cached rows are left as they were rather than emptied.
        if (Objects.nonNull(participants)) {
            repositoryBase.replaceParticipants(participants);
        }
    }
}
