/*
 * Gives each table of the local repository its own insert, count, lookup, update or delete method
 * over one JdbcTemplate built from the given DataSource, keeping no other state between calls.
 * Rows come back into the dto classes through BeanPropertyRowMapper, which fills bean properties
 * from columns of matching name, so a renamed column or field quietly leaves that property at its
 * default. Mailbox comparisons put LOWER on both sides and so ignore case, while references are
 * compared exactly.
 */
package com.cz.cgm.clickboxserver.repository.util;

import com.cz.cgm.clickboxserver.repository.dto.Attachments;
import com.cz.cgm.clickboxserver.repository.dto.Dasta;
import com.cz.cgm.clickboxserver.repository.dto.Inbox;
import com.cz.cgm.clickboxserver.repository.dto.Outbox;
import com.cz.cgm.clickboxserver.repository.dto.OutboxInfo;
import com.cz.cgm.clickboxserver.repository.dto.OutboxStatus;
import com.cz.cgm.clickboxserver.repository.dto.Participants;
import com.cz.cgm.clickboxserver.repository.dto.Queue;

import java.time.LocalDateTime;
import java.util.List;
import javax.sql.DataSource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The local repository database (schema clickbox-schema.sql). Every value is passed as a parameter.
 */
public class RepositoryBase {
    /**
     * Its order must match the values array in replaceParticipants, because parameters are bound
     * by position.
     */
    private static final String PARTICIPANT_COLUMNS = "CGMNUMBER, EMAIL, ICO, ICP, ICZ, TARIF, ZARIZENI, PRACOVISTE, DELIVERY, TEST";

    /**
     * Shared by every method; each call borrows a connection from the DataSource on its own.
     */
    private final JdbcTemplate jdbcTemplate;

    public RepositoryBase(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    /**
     * The code is compared exactly, so several cached entries sharing it all come back.
     */
    public List<Participants> getParticipantsByCgmnumber(String cgmnumber) {
        return jdbcTemplate.query("SELECT * FROM PARTICIPANTS WHERE CGMNUMBER = ?", new BeanPropertyRowMapper<>(Participants.class), cgmnumber);
    }

    /**
     * The cached entries of that mailbox with that test flag; a null e-mail finds none.
     */
    public List<Participants> getParticipantsByEmail(String email, boolean test) {
        // Both sides are lowered, so a mailbox stored as "Ordinace" matches a lookup with
        // "ordinace"; the test flag must match too.
        return jdbcTemplate.query("SELECT * FROM PARTICIPANTS WHERE LOWER(EMAIL) = LOWER(?) AND TEST = ?", new BeanPropertyRowMapper<>(Participants.class), email, test);
    }

    /**
     * Replaces the cached participant directory.
     */
    public void replaceParticipants(List<Participants> participants) {
        // All old rows are removed first, so an entry missing from the new list is gone from the
        // cache afterwards.
        jdbcTemplate.update("DELETE FROM PARTICIPANTS");
        // One batch of participants.size() inserts; each element is bound through the lambda
        // below.
        jdbcTemplate.batchUpdate("INSERT INTO PARTICIPANTS (" + PARTICIPANT_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", participants, participants.size(), (ps, p) -> {
            // Same order as PARTICIPANT_COLUMNS: code, e-mail, ICO, ICP, ICZ, tariff, the two
            // workplace fields, delivery, test flag.
            Object[] values = {p.getCgmnumber(), p.getEmail(), p.getIco(), p.getIcp(), p.getIcz(), p.getTarif(), p.getZarizeni(), p.getPracoviste(), p.getDelivery(), p.isTest()};
            for (int i = 0; i < values.length; i++) {
                // JDBC parameter indexes start at 1, hence i + 1: values[0], the code, goes to the
                // first placeholder.
                ps.setObject(i + 1, values[i]);
            }
        });
    }

    public void addToInbox(Inbox inbox) {
        jdbcTemplate.update("INSERT INTO INBOX (REFERENCE, TRANSACTION, SENDER, SENDER_CGMNUMBER, RECEIVER, METADATA, METAKEY, DATE, ERROR, DASTA) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                inbox.getReference(), inbox.getTransaction(), inbox.getSender(), inbox.getSenderCgmnumber(), inbox.getReceiver(), inbox.getMetadata(), inbox.getMetakey(), inbox.getDate(), inbox.isError(), inbox.isDasta());
    }

    public void addToOutbox(Outbox outbox) {
        // String.valueOf writes the enum name, so SEND is stored as "SEND"; a null status becomes
        // the text "null" rather than SQL NULL.
        jdbcTemplate.update("INSERT INTO OUTBOX (REFERENCE, TRANSACTION, SENDER, RECEIVER, RECEIVER_CGMNUMBER, METADATA, METAKEY, SEND_DATE, DELIVERY_DATE, STATUS, DASTA) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                outbox.getReference(), outbox.getTransaction(), outbox.getSender(), outbox.getReceiver(), outbox.getReceiverCgmnumber(), outbox.getMetadata(), outbox.getMetakey(), outbox.getSendDate(), outbox.getDeliveryDate(), String.valueOf(outbox.getStatus()), outbox.isDasta());
    }

    /**
     * The dasta flag comes in separately because OutboxInfo has no such field.
     */
    public void addToOutboxInfo(OutboxInfo outboxInfo, boolean isDasta) {
        jdbcTemplate.update("INSERT INTO OUTBOX_INFO (REFERENCE, STATUS, STATUS_DATE, DASTA) VALUES (?, ?, ?, ?)",
                outboxInfo.getReference(), String.valueOf(outboxInfo.getStatus()), outboxInfo.getStatusDate(), isDasta);
    }

    public void addToAttachments(Attachments attachments) {
        jdbcTemplate.update("INSERT INTO ATTACHMENTS (REFERENCE, ATTACHMENT_REFERENCE, NAME, PATH, DATE, E_REPOSITORY_FILE_ID, E_REPOSITORY_REPO) VALUES (?, ?, ?, ?, ?, ?, ?)",
                attachments.getReference(), attachments.getAttachmentReference(), attachments.getName(), attachments.getPath(), attachments.getDate(), attachments.getERepositoryFileId(), attachments.getERepositoryRepo());
    }

    public void addToDasta(Dasta dasta) {
        jdbcTemplate.update("INSERT INTO DASTA (ATTACHMENT_REFERENCE, SENDER, SENDER_ICP, RECEIVER, RECEIVER_ICP, FILE_NAME, PRIORITY, REPORT_NUMBER, REPORT_TYPE, VERSION, PATIENT_FIRST_NAME, PATIENT_LAST_NAME, PATIENT_PREFIX, PATIENT_SUFFIX, PATIENT_SSN, PATIENT_SEX, PATIENT_ID_LO_IS, PATIENT_DATE_OF_BIRTH) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                dasta.getAttachmentReference(), dasta.getSender(), dasta.getSenderIcp(), dasta.getReceiver(), dasta.getReceiverIcp(), dasta.getFileName(), dasta.getPriority(), dasta.getReportNumber(), dasta.getReportType(), dasta.getVersion(),
                dasta.getPatientFirstName(), dasta.getPatientLastName(), dasta.getPatientPrefix(), dasta.getPatientSuffix(), dasta.getPatientSsn(), dasta.getPatientSex(), dasta.getPatientIdLoIs(), dasta.getPatientDateOfBirth());
    }

    public void addToQueue(Queue queue) {
        // The request bytes are bound as a binary parameter; the queue type is what later readers
        // select on.
        jdbcTemplate.update("INSERT INTO QUEUE (TYPE, REQUEST) VALUES (?, ?)", queue.getType(), queue.getRequest());
    }

    public int countInboxReference(String reference) {
        // COUNT(*) always yields exactly one row, so queryForObject never meets an empty result
        // and the int unboxing never sees null.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM INBOX WHERE REFERENCE = ?", Integer.class, reference);
    }

    public int countOutboxReference(String reference) {
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM OUTBOX WHERE REFERENCE = ?", Integer.class, reference);
    }

    public int countReferenceFromAttachments(String reference, String attachmentReference) {
        // Counts only rows matching both the message reference and the attachment reference.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ATTACHMENTS WHERE REFERENCE = ? AND ATTACHMENT_REFERENCE = ?", Integer.class, reference, attachmentReference);
    }

    public List<Attachments> getAttachmentsByReference(String reference) {
        // May return an empty list; a reference with two attachments returns two rows.
        return jdbcTemplate.query("SELECT * FROM ATTACHMENTS WHERE REFERENCE = ?", new BeanPropertyRowMapper<>(Attachments.class), reference);
    }

    /**
     * References of that receiver's inbox rows that have no read date yet.
     */
    public List<String> getInboxUnreadMessages(String email) {
        // A row stays listed until updateInboxReadDate gives it a READ_DATE.
        return jdbcTemplate.queryForList("SELECT REFERENCE FROM INBOX WHERE LOWER(RECEIVER) = LOWER(?) AND READ_DATE IS NULL", String.class, email);
    }

    public void updateInboxReadDate(String reference, LocalDateTime readDate) {
        // Matches on reference alone, so every inbox row with that reference gets the same read
        // date.
        jdbcTemplate.update("UPDATE INBOX SET READ_DATE = ? WHERE REFERENCE = ?", readDate, reference);
    }

    /**
     * Stamps the rows of that receiver that have no delivery date yet.
     */
    public void updateInboxDeliveryDate(String receiver, LocalDateTime deliveryDate) {
        // Rows that already have a delivery date keep it, so calling this again only stamps rows
        // that arrived since.
        jdbcTemplate.update("UPDATE INBOX SET DELIVERY_DATE = ? WHERE LOWER(RECEIVER) = LOWER(?) AND DELIVERY_DATE IS NULL", deliveryDate, receiver);
    }

    /**
     * The newest date of that mailbox's inbox rows, null when there is none.
     */
    public LocalDateTime getInboxLastTimestamp(String email) {
        // MAX over no rows still returns one row holding NULL, which is why queryForObject
        // succeeds and yields null instead of failing.
        return jdbcTemplate.queryForObject("SELECT MAX(DATE) FROM INBOX WHERE LOWER(RECEIVER) = LOWER(?)", LocalDateTime.class, email);
    }

    /**
     * The newest send date of that mailbox's outbox rows, null when there is none.
     */
    public LocalDateTime getOutboxLastTimestamp(String email) {
        // Same single-row MAX shape as the inbox variant, keyed on the sender column.
        return jdbcTemplate.queryForObject("SELECT MAX(SEND_DATE) FROM OUTBOX WHERE LOWER(SENDER) = LOWER(?)", LocalDateTime.class, email);
    }

    public List<Outbox> getOutboxByReference(String email, String reference) {
        // The reference alone is not enough: the row must also belong to that sender's mailbox.
        return jdbcTemplate.query("SELECT * FROM OUTBOX WHERE LOWER(SENDER) = LOWER(?) AND REFERENCE = ?", new BeanPropertyRowMapper<>(Outbox.class), email, reference);
    }

    /**
     * Sets the status of the outbox row; the date is its delivery date when the status is DELIVERED.
     */
    public void updateOutboxStatus(String reference, OutboxStatus status, LocalDateTime date, boolean isDasta) {
        // status.name() throws NullPointerException on a null status before any SQL runs. Any
        // other status writes NULL into DELIVERY_DATE, so moving a DELIVERED row to ERROR clears
        // its date, and the dasta flag is overwritten every time.
        jdbcTemplate.update("UPDATE OUTBOX SET STATUS = ?, DASTA = ?, DELIVERY_DATE = ? WHERE REFERENCE = ?",
                status.name(), isDasta, status == OutboxStatus.DELIVERED ? date : null, reference);
    }

    /**
     * Removes the error rows dated at or after that time.
     */
    public void deleteErrorsFromInbox(LocalDateTime from) {
        // The bound is inclusive. With error rows dated two days ago and now, and from set to
        // yesterday, only the current row is deleted.
        jdbcTemplate.update("DELETE FROM INBOX WHERE ERROR = TRUE AND DATE >= ?", from);
    }

    public void deleteErrorsFromOutbox(LocalDateTime from) {
        // Errors are recognised by the stored status name and dated by SEND_DATE, since OUTBOX has
        // no ERROR column.
        jdbcTemplate.update("DELETE FROM OUTBOX WHERE STATUS = ? AND SEND_DATE >= ?", OutboxStatus.ERROR.name(), from);
    }
}
