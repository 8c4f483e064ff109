// Stand-in for the secure-mail service's client library (ContactDto), which can't be had here: only the members this project calls.
package com.cz.cgm.clickboxapi.dto;

import lombok.Data;

@Data
public class ContactDto {
    private String mailAddress;
    private String publicKey;
}
