// Stand-in for the secure-mail service's client library (DeleteEmailModel), which can't be had here: only the members this project calls.
package com.cz.cgm.clickboxapi.dto;

import java.util.List;
import lombok.Data;

@Data
public class DeleteEmailModel {
    private List<String> references;
    private SecureMailType secureMailType;
}
