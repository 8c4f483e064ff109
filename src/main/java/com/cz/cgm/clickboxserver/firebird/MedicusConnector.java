package com.cz.cgm.clickboxserver.firebird;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The AIS (Medicus) Firebird database: outgoing requests (MEDINET_OUT), their attachments and the
 * incoming messages (MEDINET_IN) with their files. aisUrl is the Jaybird address with user and
 * password as URL properties, e.g. {@code localhost/3050:/path/medicus.fdb?user=SYSDBA&password=x&charSet=UTF-8}.
 */
public class MedicusConnector {

    private final DriverManagerDataSource dataSource;
    private final JdbcTemplate jdbcTemplate;

    public MedicusConnector(String aisUrl) {
        // DriverManagerDataSource opens a new connection for each operation; there is no pool.
        dataSource = new DriverManagerDataSource("jdbc:firebirdsql:" + aisUrl);
        jdbcTemplate = new JdbcTemplate(dataSource);
    }

    /** Outgoing requests not handled yet, oldest first. */
    public Collection<MedinetOutDto> getMedinetOut() {
        // A null DATE_SEND marks a request still pending; ORDER BY ID gives the oldest first.
        return jdbcTemplate.query("SELECT ID, REFERENCE, DATACB FROM MEDINET_OUT WHERE DATE_SEND IS NULL ORDER BY ID", (rs, i) -> {
            MedinetOutDto dto = new MedinetOutDto();
            dto.setId(rs.getInt("ID"));
            dto.setReference(rs.getString("REFERENCE"));
            dto.setDatacb(rs.getString("DATACB"));
            return dto;
        });
    }

    /** Marks each row (keys "id", "date", "error") as handled. */
    public void updateMedinetOut(List<Map<String, Object>> rows, boolean hasReceiverDelivery) {
        for (Map<String, Object> row : rows) {
            Object error = row.get("error");
            // Each row is updated on its own, with no transaction, so a failure midway leaves the
            // earlier rows marked. The error is stored as text, null stays null, and the delivery
            // flag is the same for every row.
            jdbcTemplate.update("UPDATE MEDINET_OUT SET DATE_SEND = ?, ERROR = ?, DELIVERY = ? WHERE ID = ?",
                    row.get("date"), Objects.isNull(error) ? null : String.valueOf(error), hasReceiverDelivery, row.get("id"));
        }
    }

    /** The attachment's content by file id, or by file name without one; null when missing or cleared. */
    public byte[] getMedinetOutAttachment(String fileid, String filename) {
        // The file id wins over the file name when both are given.
        List<byte[]> contents = Objects.nonNull(fileid)
                ? jdbcTemplate.query("SELECT CONTENT FROM MEDINET_OUT_ATTACHMENT WHERE FILEID = ?", (rs, i) -> rs.getBytes(1), fileid)
                : jdbcTemplate.query("SELECT CONTENT FROM MEDINET_OUT_ATTACHMENT WHERE FILENAME = ?", (rs, i) -> rs.getBytes(1), filename);
        // Only the first match is used when several rows share the id or name.
        return contents.isEmpty() ? null : contents.get(0);
    }

    /** Clears the attachment's content; false when nothing was cleared. */
    public boolean updateMedinetOutAttachment(String fileid) {
        // CONTENT IS NOT NULL makes a repeated call answer false.
        return jdbcTemplate.update("UPDATE MEDINET_OUT_ATTACHMENT SET CONTENT = NULL WHERE FILEID = ? AND CONTENT IS NOT NULL", fileid) > 0;
    }

    /** Whether an incoming message with that reference is stored already. */
    public boolean hasMedinetInReference(String reference) {
        // CONTAINING matches the reference anywhere inside DATACB, not only whole values.
        Integer count = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM MEDINET_IN WHERE DATACB CONTAINING ?", Integer.class, reference);
        return Objects.nonNull(count) && count > 0;
    }

    /** Stores the incoming messages and, under the last of them, the attachment files. */
    public void setMedinetIn(Collection<MedinetInDto> rows, List<Map<String, String>> attachments) {
        // One transaction: messages and files are stored together or not at all; the
        // UncheckedIOException rolls back.
        new TransactionTemplate(new DataSourceTransactionManager(dataSource)).executeWithoutResult(status -> {
            Integer id = null;
            for (MedinetInDto row : rows) {
                // RETURNING ID gives the new key; id keeps only the last row's, or stays null when
                // rows is empty.
                id = jdbcTemplate.queryForObject("INSERT INTO MEDINET_IN (DATACB, SENDER, RECEIVER, CGMNUMBER_SENDER, CGMNUMBER_RECEIVER, DATE_IN) VALUES (?, ?, ?, ?, ?, ?) RETURNING ID",
                        Integer.class, row.getDatacb(), row.getSender(), row.getReceiver(), row.getCgmnumberSender(), row.getCgmnumberReceiver(), row.getDate());
            }
            for (Map<String, String> attachment : attachments) {
                Path file = Path.of(attachment.get("filepath"));
                try {
                    // Every attachment file is read whole into memory and linked to that last id.
                    jdbcTemplate.update("INSERT INTO MEDINET_IN_FILE (MEDINET_IN_ID, FILENAME, FILETYPE, PATIENT_NAME, PATIENT_SSN, CONTENT) VALUES (?, ?, ?, ?, ?, ?)",
                            id, file.getFileName().toString(), attachment.get("filetype"), attachment.get("patient_name"), attachment.get("patient_ssn"), Files.readAllBytes(file));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        });
    }

    /** Writes the delivery time to the outgoing row of that reference. */
    public void updateMedinetOutDelivery(String reference, LocalDateTime time) {
        // Updates every outgoing row with that reference.
        jdbcTemplate.update("UPDATE MEDINET_OUT SET DELIVERY_DATE = ? WHERE REFERENCE = ?", time, reference);
    }
}
