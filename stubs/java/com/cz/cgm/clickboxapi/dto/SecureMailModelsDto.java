// Stand-in for the secure-mail service's client library (SecureMailModelsDto), which can't be had here: only the members this project calls.
package com.cz.cgm.clickboxapi.dto;

import java.util.List;
import lombok.Data;

@Data
public class SecureMailModelsDto {
    private List<SecureMailModel> secureMailModels;
}
