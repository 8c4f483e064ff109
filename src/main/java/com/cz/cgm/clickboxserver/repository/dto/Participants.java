/*
 * One cached directory entry in PARTICIPANTS; replaceParticipants writes its ten fields in
 * PARTICIPANT_COLUMNS order.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import lombok.Data;

@Data
public class Participants {
    private String cgmnumber;
    private String email;
    private String ico;
    private String icp;
    private String icz;
    private String tarif;
    private String zarizeni;
    private String pracoviste;
    private String delivery;
    private boolean test;
}
