/*
 * One INBOX row for a received message; rows with error set are the ones deleteErrorsFromInbox
 * removes.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class Inbox {
    private String reference;
    private String transaction;
    private String sender;
    private String senderCgmnumber;
    private String receiver;
    private String metadata;
    private String metakey;
    private LocalDateTime date;
    private boolean error;
    private boolean dasta;
}
