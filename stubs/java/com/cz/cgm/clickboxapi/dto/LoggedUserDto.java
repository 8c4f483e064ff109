// Stand-in for the secure-mail service's client library (LoggedUserDto), which can't be had here: only the members this project calls.
package com.cz.cgm.clickboxapi.dto;

import lombok.Data;

@Data
public class LoggedUserDto {
    private String jSessionId;
    private String privateKey;
    private String email;
    private String firstName;
    private String lastName;
    private String institutionUid;
}
