package com.cz.cgm.clickboxserver.erepository.service;

import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.erepository.dto.FileIdentifierDto;

import java.io.IOException;
import java.nio.file.Files;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * Uploads files to the e-repository at the URL in clickbox.ini ([url] erepository).
 */
public class ERepositoryService {
    private final RestTemplate restTemplate = new RestTemplate();

    /**
     * Posts the file's content to "<url>/<repository>?extension=<ext>"; the body answered carries
     * the new file id.
     */
    public ResponseEntity<FileIdentifierDto> addFileToRepository(FileIdentifierDto fileIdentifierDto, HttpHeaders headers) throws IOException {
        // Read from clickbox.ini on every call, so an edit applies without a restart.
        String url = Config.getConfigVariable(Config.getClickboxConfigPath(), "url", "erepository");
        // The whole file is held in memory as the request body.
        HttpEntity<byte[]> request = new HttpEntity<>(Files.readAllBytes(fileIdentifierDto.getFilePath()), headers);
        // URI template variables are expanded and encoded, so repository and extension need no
        // escaping; RestTemplate throws on 4xx and 5xx responses by default.
        return restTemplate.exchange(url + "/{repository}?extension={extension}", HttpMethod.POST, request, FileIdentifierDto.class, fileIdentifierDto.getRepository(), fileIdentifierDto.getFileExtension());
    }
}
