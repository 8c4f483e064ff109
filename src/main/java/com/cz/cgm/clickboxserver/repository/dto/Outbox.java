/*
 * One OUTBOX row for a sent message; status is stored as its enum name, and updateOutboxStatus
 * keeps a delivery date only for DELIVERED.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class Outbox {
    private String reference;
    private String transaction;
    private String sender;
    private String receiver;
    private String receiverCgmnumber;
    private String metadata;
    private String metakey;
    private LocalDateTime sendDate;
    private LocalDateTime deliveryDate;
    private OutboxStatus status;
    private boolean dasta;
}
