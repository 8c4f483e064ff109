/*
 * One QUEUE row: a type letter and the request, stored as bytes.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import lombok.Data;

@Data
public class Queue {
    private String type;
    private byte[] request;
}
