// Stand-in for the secure-mail service's client library (SecureMailDto), which can't be had here: only the members this project calls.
package com.cz.cgm.clickboxapi.dto;

import java.util.List;
import lombok.Data;

@Data
public class SecureMailDto {
    private String reference;
    private String transaction;
    private String senderMail;
    private String serviceType;
    private String metaData;
    private String sendOn;
    private List<MailUserMappingDto> mailUserMappingDtos;
}
