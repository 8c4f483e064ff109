package com.cz.cgm.clickboxserver.repository.dto;

import com.google.gson.annotations.SerializedName;
import lombok.Data;

/**
 * One entry of the participant directory, read with Gson from the JSON of its XML element.
 */
@Data
public class Participant {
    /**
     * Gson matches these names exactly, capitals included; an entry without MedicalNet leaves that
     * field null.
     */
    @SerializedName("Clickbox")
    private Clickbox clickbox;
    @SerializedName("MedicalNet")
    private MedicalNet medicalNet;

    @Data
    public static class Clickbox {
        private String cgmnumber;
        private String email;
        private String tarif;
        private String zarizeni;
        private String pracoviste;
        private String delivery;
    }

    @Data
    public static class MedicalNet {
        @SerializedName("Alias")
        private String alias;
    }
}
