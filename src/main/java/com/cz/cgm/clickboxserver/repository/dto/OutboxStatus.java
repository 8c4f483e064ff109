/*
 * Outbox states, stored by name; the tests see IMPORTED, SEND, then DELIVERED.
 */
package com.cz.cgm.clickboxserver.repository.dto;

public enum OutboxStatus {
    IMPORTED, SEND, DELIVERED, ERROR
}
