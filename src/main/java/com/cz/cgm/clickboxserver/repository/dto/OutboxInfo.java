/*
 * One OUTBOX_INFO row, so each status change of a reference is recorded separately.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class OutboxInfo {
    private String reference;
    private OutboxStatus status;
    private LocalDateTime statusDate;
}
