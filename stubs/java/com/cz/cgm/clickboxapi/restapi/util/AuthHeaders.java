// Stand-in for the secure-mail service's client library (AuthHeaders), which can't be had here: only the members this project calls.
package com.cz.cgm.clickboxapi.restapi.util;

import java.util.UUID;

public class AuthHeaders {
    /**
     * A plain bearer token: sign-in services are not rebuilt here.
     */
    public static String getAuthToken() {
        return "Bearer " + UUID.randomUUID();
    }
}
