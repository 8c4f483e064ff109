package com.cz.cgm.clickboxserver.dasta.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Header data of one DASTA file. Kept Gson-friendly (plain strings only), because callers convert it
 * to JSON and back.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Report {
    /**
     * Every field is null when its attribute or element is missing from the file.
     */
    private String reportNumber;
    private String version;
    private String reportType;
    private String priority;
    private String fileName;
    private Subject sender;
    private Subject receiver;
    private Patient patient;

    /**
     * The "is" (sender) or "pm" (receiver) block; cgmNumber is the text of its as/vnitrni.
     */
    @Data
    public static class Subject {
        /**
         * ico, icp and icz are the block's attributes.
         */
        private String ico;
        private String icp;
        private String icz;
        private String cgmNumber;
    }

    @Data
    public static class Patient {
        /**
         * All null when the file has no ip element.
         */
        private String patientFirstName;
        private String patientLastName;
        private String patientPrefix;
        private String patientSuffix;
        private String patientSSN;
        private String patientSex;
        private String patientIdLoIs;
        private String patientDateOfBirth;
    }
}
