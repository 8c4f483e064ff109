// Stand-in for the secure-mail service's client library (SecureMailModel), which can't be had here: only the members this project calls.
package com.cz.cgm.clickboxapi.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
public class SecureMailModel {
    private SecureMailDto secureMail;
    private SessionKey sessionKey;

    /**
     * The mail's session key as the service hands it out.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SessionKey {
        private String cryptedSessionKey;
    }
}
