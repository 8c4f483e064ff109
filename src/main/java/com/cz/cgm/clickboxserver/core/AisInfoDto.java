package com.cz.cgm.clickboxserver.core;

import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import javax.sql.DataSource;
import lombok.Data;

/**
 * What the caller knows of the AIS installation: its type, the AIS database address and the local
 * repository database.
 */
@Data
public class AisInfoDto {
    private String aisType;
    private String aisUrl;
    private DataSource dataSource;
    private RepositoryBase repositoryBase;
}
