package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * Jackson XML view of the participant directory file (read with defaultUseWrapper false).
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Participants {
    /**
     * With defaultUseWrapper false, each repeated Participant element maps straight into this
     * list.
     */
    @JacksonXmlProperty(localName = "Participant")
    private List<Participant> participant = new ArrayList<>();

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Participant {
        @JacksonXmlProperty(localName = "Clickbox")
        private Clickbox clickbox;
    }

    /**
     * ico, icp and icz are never null: a missing or empty value reads as "".
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Clickbox {
        /**
         * Unlike the other three, cgmnumber has no default and can be null.
         */
        private String cgmnumber;
        /**
         * Starts as "", so an element missing entirely also reads as "".
         */
        private String ico = "";
        private String icp = "";
        private String icz = "";

        public void setIco(String ico) {
            // Jackson may pass null for an empty element; that becomes "" too.
            this.ico = ico == null ? "" : ico;
        }

        public void setIcp(String icp) {
            this.icp = icp == null ? "" : icp;
        }

        public void setIcz(String icz) {
            this.icz = icz == null ? "" : icz;
        }
    }
}
