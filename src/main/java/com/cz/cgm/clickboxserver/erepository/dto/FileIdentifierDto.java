package com.cz.cgm.clickboxserver.erepository.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.nio.file.Path;

import lombok.Data;

/**
 * A file to upload to the e-repository, and the id the e-repository gave it.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileIdentifierDto {
    private String repository;
    private String fileExtension;
    private Path filePath;
    /**
     * Empty until the e-repository answers; its extra JSON fields are ignored.
     */
    private String fileId;
}
