// Stand-in for the secure-mail service's client library (MailUserMappingDto), which can't be had here: only the members this project calls.
package com.cz.cgm.clickboxapi.dto;

import lombok.Data;

@Data
public class MailUserMappingDto {
    private String reference;
    private SecureMailType type;
    private String email;
    private String readDate;
    private String serviceStatus;
}
