/*
 * One ATTACHMENTS row, whose reference ties the file to its message; the two eRepository fields
 * hold where the file was uploaded.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class Attachments {
    private String reference;
    private String attachmentReference;
    private String name;
    private String path;
    private LocalDateTime date;
    private String eRepositoryFileId;
    private String eRepositoryRepo;
}
