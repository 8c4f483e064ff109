/*
 * One institution's identifiers, key, language and test flag, as plain data.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import lombok.Data;

@Data
public class Institutions {
    private String vxinstitutionuid;
    private String cgmnumber;
    private String institutionkey;
    private String language;
    private boolean test;
}
