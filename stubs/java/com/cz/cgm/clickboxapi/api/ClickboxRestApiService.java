// Stand-in for the secure-mail service's client library (ClickboxRestApiService), which can't be had here: it does the service's work in process.
package com.cz.cgm.clickboxapi.api;

import com.cz.cgm.clickboxapi.api.exchange.AttachmentsRequest;
import com.cz.cgm.clickboxapi.api.exchange.SendMailRequest;
import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxapi.common.exception.UnauthorizedException;
import com.cz.cgm.clickboxapi.dto.ContactDto;
import com.cz.cgm.clickboxapi.dto.DeleteEmailModel;
import com.cz.cgm.clickboxapi.dto.EmailBox;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxapi.dto.MailUserMappingDto;
import com.cz.cgm.clickboxapi.dto.MetaDataDto;
import com.cz.cgm.clickboxapi.dto.SecureMailDto;
import com.cz.cgm.clickboxapi.dto.SecureMailModel;
import com.cz.cgm.clickboxapi.dto.SecureMailModelsDto;
import com.cz.cgm.clickboxapi.dto.SecureMailType;
import com.google.gson.Gson;
import org.springframework.http.ResponseEntity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The secure-mail service kept in memory: mailboxes and mail live in static fields, shared by all
 * instances in this JVM, so that what one institution sends another receives. The session id is the
 * mailbox address; "encryption" is Base64 JSON metadata and a random session key.
 */
public class ClickboxRestApiService {
    private static final Object LOCK = new Object();
    /** Mailbox public keys by lower-case address. */
    private static final Map<String, String> PUBLIC_KEYS = new HashMap<>();
    /** Mail by reference, in the order sent. */
    private static final Map<String, Mail> MAILS = new LinkedHashMap<>();

    private static class Mail {
        SecureMailDto dto;                     // holds the stored mappings, sender first
        String sessionKey;
        final List<Attachment> attachments = new ArrayList<>();
        final Map<SecureMailType, EmailBox> boxes = new EnumMap<>(SecureMailType.class); // side removed = deleted
    }

    private record Attachment(String reference, String name, byte[] content) {
    }

    public LoggedUserDto login(String email) {
        synchronized (LOCK) {
            if (email == null || email.isBlank()) {
                throw new UnauthorizedException("no mailbox address");
            }
            PUBLIC_KEYS.computeIfAbsent(key(email), k -> UUID.randomUUID().toString());
            LoggedUserDto user = new LoggedUserDto();
            user.setJSessionId(email);
            user.setEmail(email);
            user.setPrivateKey(UUID.randomUUID().toString());
            return user;
        }
    }

    public ContactDto getContact(String jSessionId, String mailAddress) {
        synchronized (LOCK) {
            mailbox(jSessionId);
            String publicKey = mailAddress == null ? null : PUBLIC_KEYS.get(key(mailAddress));
            if (publicKey == null) {
                return null;
            }
            ContactDto contact = new ContactDto();
            contact.setMailAddress(mailAddress);
            contact.setPublicKey(publicKey);
            return contact;
        }
    }

    public ResponseEntity<Map<String, Object>> sendMail(SendMailRequest request, LoggedUserDto user, ContactDto contact, List<ContactDto> contacts) {
        synchronized (LOCK) {
            mailbox(user == null ? null : user.getJSessionId());
            String receiver = request.getReceiver();
            if (receiver == null || contact == null || !receiver.equalsIgnoreCase(contact.getMailAddress())
                    || contact.getPublicKey() == null || !contact.getPublicKey().equals(PUBLIC_KEYS.get(key(receiver)))) {
                return error("no contact with a public key for receiver " + receiver);
            }
            String reference = request.getReference() != null ? request.getReference() : UUID.randomUUID().toString();
            if (MAILS.containsKey(reference)) {
                return error("reference already used: " + reference);
            }
            Mail mail = new Mail();
            List<Path> temporaries = new ArrayList<>();
            if (request.getAttachments() != null) {
                for (AttachmentsRequest a : request.getAttachments()) {
                    try {
                        Path file = Paths.get(a.getFilepath());
                        String name = a.getFilename() != null ? a.getFilename() : file.getFileName().toString();
                        String attachmentReference = a.getFileid() != null ? a.getFileid() : UUID.randomUUID().toString();
                        mail.attachments.add(new Attachment(attachmentReference, name, Files.readAllBytes(file)));
                        if (a.isTemporary()) {
                            temporaries.add(file);
                        }
                    } catch (Exception e) {
                        return error("cannot read attachment " + a.getFilepath() + ": " + e.getMessage());
                    }
                }
            }
            MetaDataDto metaData = new MetaDataDto();
            metaData.setFrom(request.getSender());
            metaData.setTo(new ArrayList<>(List.of(receiver)));
            metaData.setSubject(request.getSubject());
            metaData.setBodyHTMLEditor(request.getText());
            SecureMailDto dto = new SecureMailDto();
            dto.setReference(reference);
            dto.setTransaction(request.getTransaction());
            dto.setSenderMail(request.getSender());
            dto.setServiceType(request.getType() != null ? request.getType() : "");
            dto.setSendOn(now());
            dto.setMetaData(Base64.getEncoder().encodeToString(new Gson().toJson(metaData).getBytes(StandardCharsets.UTF_8)));
            dto.setMailUserMappingDtos(new ArrayList<>(List.of(
                    mapping(reference, SecureMailType.SENDER, request.getSender()),
                    mapping(reference, SecureMailType.RECEIVER, receiver))));
            mail.dto = dto;
            mail.sessionKey = UUID.randomUUID().toString();
            mail.boxes.put(SecureMailType.SENDER, EmailBox.OUTBOX);
            mail.boxes.put(SecureMailType.RECEIVER, EmailBox.INBOX);
            MAILS.put(reference, mail);
            for (Path file : temporaries) {
                try {
                    Files.deleteIfExists(file);
                } catch (IOException ignored) {
                }
            }
            Map<String, Object> body = new HashMap<>();
            body.put("reference", reference);
            return ResponseEntity.ok(body);
        }
    }

    public SecureMailModelsDto getMailsFromBox(String jSessionId, String box, LocalDateTime fromUtc, int startAt, int maxResults) {
        synchronized (LOCK) {
            String me = mailbox(jSessionId);
            EmailBox wanted = EmailBox.valueOf(box);
            List<Mail> found = new ArrayList<>();
            for (Mail mail : MAILS.values()) {
                boolean inBox = mail.boxes.entrySet().stream()
                        .anyMatch(side -> side.getValue() == wanted && me.equalsIgnoreCase(mappingOf(mail, side.getKey()).getEmail()));
                if (inBox && (fromUtc == null || !sentAt(mail).isBefore(fromUtc.atOffset(ZoneOffset.UTC).toInstant()))) {
                    found.add(mail);
                }
            }
            Collections.reverse(found); // later sent first among equal times
            found.sort(Comparator.comparing(ClickboxRestApiService::sentAt).reversed());
            int from = Math.min(Math.max(startAt, 0), found.size());
            int to = Math.min(from + Math.max(maxResults, 0), found.size());
            List<SecureMailModel> models = new ArrayList<>();
            for (Mail mail : found.subList(from, to)) {
                SecureMailModel model = new SecureMailModel();
                model.setSecureMail(copy(mail.dto));
                model.setSessionKey(new SecureMailModel.SessionKey(mail.sessionKey));
                models.add(model);
            }
            SecureMailModelsDto answer = new SecureMailModelsDto();
            answer.setSecureMailModels(models);
            return answer;
        }
    }

    public MetaDataDto decryptMail(String cryptedSessionKey, String metaData, String privateKey) {
        if (cryptedSessionKey == null) {
            return null;
        }
        synchronized (LOCK) {
            for (Mail mail : MAILS.values()) {
                if (cryptedSessionKey.equals(mail.sessionKey) && mail.dto.getMetaData().equals(metaData)) {
                    String json = new String(Base64.getDecoder().decode(metaData), StandardCharsets.UTF_8);
                    return new Gson().fromJson(json, MetaDataDto.class);
                }
            }
            throw new ClickboxException("cannot decrypt the mail");
        }
    }

    public Map<String, List<Map<String, Path>>> downloadFilesFromMessage(Path folder, LoggedUserDto user, SecureMailModel model) {
        synchronized (LOCK) {
            try {
                Mail mail = ownMail(user, model.getSecureMail().getReference(), SecureMailType.RECEIVER);
                Map<String, List<Map<String, Path>>> files = writeFiles(folder, mail);
                mappingOf(mail, SecureMailType.RECEIVER).setReadDate(now());
                return files;
            } catch (Exception e) {
                return null;
            }
        }
    }

    public Map<String, List<Map<String, Path>>> downloadFilesFromOutboxMessage(Path folder, LoggedUserDto user, SecureMailDto mail, MetaDataDto metaData) {
        if (metaData == null) {
            return null;
        }
        synchronized (LOCK) {
            try {
                return writeFiles(folder, ownMail(user, mail.getReference(), SecureMailType.SENDER));
            } catch (Exception e) {
                return null;
            }
        }
    }

    public MailUserMappingDto[] getMailStatus(String jSessionId, String references) {
        synchronized (LOCK) {
            mailbox(jSessionId);
            List<MailUserMappingDto> answer = new ArrayList<>();
            for (String reference : split(references)) {
                Mail mail = MAILS.get(reference);
                if (mail != null) {
                    mail.dto.getMailUserMappingDtos().forEach(m -> answer.add(copy(m)));
                }
            }
            return answer.toArray(new MailUserMappingDto[0]);
        }
    }

    public void updateMailStatus(List<MailUserMappingDto> mappings, String jSessionId) {
        synchronized (LOCK) {
            mailbox(jSessionId);
            for (MailUserMappingDto m : mappings) {
                Mail mail = MAILS.get(m.getReference());
                if (mail != null && m.getType() != null) {
                    mappingOf(mail, m.getType()).setServiceStatus(m.getServiceStatus());
                }
            }
        }
    }

    public void moveToTrash(DeleteEmailModel model, String jSessionId) {
        synchronized (LOCK) {
            String me = mailbox(jSessionId);
            for (String reference : model.getReferences()) {
                Mail mail = MAILS.get(reference);
                SecureMailType side = model.getSecureMailType();
                if (mail == null || side == null || !me.equalsIgnoreCase(mappingOf(mail, side).getEmail()) || !mail.boxes.containsKey(side)) {
                    throw new ClickboxException("no such mail in this mailbox: " + reference);
                }
                mail.boxes.put(side, EmailBox.TRASH);
            }
        }
    }

    public void deleteTrash(String jSessionId, String references) {
        synchronized (LOCK) {
            String me = mailbox(jSessionId);
            for (String reference : split(references)) {
                Mail mail = MAILS.get(reference);
                if (mail == null) {
                    continue;
                }
                for (SecureMailType side : SecureMailType.values()) {
                    if (mail.boxes.get(side) == EmailBox.TRASH && me.equalsIgnoreCase(mappingOf(mail, side).getEmail())) {
                        mail.boxes.remove(side);
                    }
                }
                if (mail.boxes.isEmpty()) {
                    MAILS.remove(reference);
                }
            }
        }
    }

    /** The mailbox address of a session; throws UnauthorizedException for an empty or unknown one. */
    private static String mailbox(String jSessionId) {
        if (jSessionId == null || jSessionId.isEmpty() || !PUBLIC_KEYS.containsKey(key(jSessionId))) {
            throw new UnauthorizedException("unknown session");
        }
        return jSessionId;
    }

    /** The stored mail whose given side belongs to the user's mailbox and is not deleted. */
    private static Mail ownMail(LoggedUserDto user, String reference, SecureMailType side) {
        String me = mailbox(user == null ? null : user.getJSessionId());
        Mail mail = MAILS.get(reference);
        if (mail == null || !mail.boxes.containsKey(side) || !me.equalsIgnoreCase(mappingOf(mail, side).getEmail())) {
            throw new ClickboxException("no such mail in this mailbox: " + reference);
        }
        return mail;
    }

    private static Map<String, List<Map<String, Path>>> writeFiles(Path folder, Mail mail) throws IOException {
        List<Map<String, Path>> written = new ArrayList<>();
        for (Attachment a : mail.attachments) {
            Path file = Files.write(folder.resolve(Paths.get(a.name()).getFileName().toString()), a.content());
            Map<String, Path> entry = new HashMap<>();
            entry.put(a.reference(), file);
            written.add(entry);
        }
        Map<String, List<Map<String, Path>>> answer = new HashMap<>();
        answer.put(mail.dto.getReference(), written);
        return answer;
    }

    private static MailUserMappingDto mappingOf(Mail mail, SecureMailType type) {
        return mail.dto.getMailUserMappingDtos().stream().filter(m -> m.getType() == type).findFirst().orElseThrow();
    }

    private static MailUserMappingDto mapping(String reference, SecureMailType type, String email) {
        MailUserMappingDto m = new MailUserMappingDto();
        m.setReference(reference);
        m.setType(type);
        m.setEmail(email);
        return m;
    }

    /** A deep copy, so that callers can't change what is stored. */
    @SuppressWarnings("unchecked")
    private static <T> T copy(T dto) {
        Gson gson = new Gson();
        return (T) gson.fromJson(gson.toJson(dto), dto.getClass());
    }

    private static Instant sentAt(Mail mail) {
        return ZonedDateTime.parse(mail.dto.getSendOn()).toInstant();
    }

    private static List<String> split(String references) {
        return references == null || references.isEmpty() ? List.of() : List.of(references.split("&reference="));
    }

    private static ResponseEntity<Map<String, Object>> error(String message) {
        Map<String, Object> body = new HashMap<>();
        body.put("error", message);
        return ResponseEntity.badRequest().body(body);
    }

    private static String now() {
        return ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    private static String key(String address) {
        return address.toLowerCase(Locale.ROOT);
    }
}
