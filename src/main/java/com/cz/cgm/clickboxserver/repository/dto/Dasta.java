/*
 * One DASTA row with the header of a parsed report: sender and receiver with their identifiers,
 * report number, type and version, and the patient's data. attachmentReference ties it to the
 * attachment it came from.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import java.util.Date;

import lombok.Data;

@Data
public class Dasta {
    private String attachmentReference;
    private String sender;
    private String senderIcp;
    private String receiver;
    private String receiverIcp;
    private String fileName;
    private String priority;
    private String reportNumber;
    private String reportType;
    private String version;
    private String patientFirstName;
    private String patientLastName;
    private String patientPrefix;
    private String patientSuffix;
    private String patientSsn;
    private String patientSex;
    private String patientIdLoIs;
    private Date patientDateOfBirth;
}
