// Stand-in for the secure-mail service's client library (MetaDataDto), which can't be had here: only the members this project calls.
package com.cz.cgm.clickboxapi.dto;

import java.util.List;
import lombok.Data;

@Data
public class MetaDataDto {
    private String from;
    private List<String> to;
    private String subject;
    private String bodyHTMLEditor;
}
