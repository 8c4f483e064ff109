/*
 * Moves secure mail between an institution and the Clickbox REST service and mirrors it in the
 * local repository. sendOutboxFile checks an outbound file's type and size, then sendOutbox
 * resolves sender and receiver from the participant directory file and mails the file; the return
 * code decides whether the file is archived, rejected or left in place. downloadInbox and
 * downloadOutbox page through the remote boxes from a stored timestamp, decrypt metadata, download
 * attachments into worker directories and record the DASTA reports that parseDasta finds. Delivery
 * notes, which are items whose service type contains "delivery", mark sent messages delivered, and
 * doMedicus relays messages to and from a Medicus database.
 */
package com.cz.cgm.clickboxserver.repository;

import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.api.exchange.AttachmentsRequest;
import com.cz.cgm.clickboxapi.api.exchange.SendMailRequest;
import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxapi.common.exception.UnauthorizedException;
import com.cz.cgm.clickboxapi.common.util.Converters;
import com.cz.cgm.clickboxapi.dto.ContactDto;
import com.cz.cgm.clickboxapi.dto.DeleteEmailModel;
import com.cz.cgm.clickboxapi.dto.EmailBox;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxapi.dto.MailUserMappingDto;
import com.cz.cgm.clickboxapi.dto.MetaDataDto;
import com.cz.cgm.clickboxapi.dto.SecureMailDto;
import com.cz.cgm.clickboxapi.dto.SecureMailModel;
import com.cz.cgm.clickboxapi.dto.SecureMailType;
import com.cz.cgm.clickboxapi.nevil.util.CheckFileSum;
import com.cz.cgm.clickboxapi.restapi.util.AuthHeaders;
import com.cz.cgm.clickboxserver.async.AsyncService;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.common.util.HtmlCreator;
import com.cz.cgm.clickboxserver.common.util.HtmlToPlainText;
import com.cz.cgm.clickboxserver.core.AisInfoDto;
import com.cz.cgm.clickboxserver.core.ServerUtils;
import com.cz.cgm.clickboxserver.dasta.dto.Report;
import com.cz.cgm.clickboxserver.dasta.modifier.DSModifier;
import com.cz.cgm.clickboxserver.dasta.parser.DS3Parser;
import com.cz.cgm.clickboxserver.dasta.parser.DS4Parser;
import com.cz.cgm.clickboxserver.dasta.parser.TypeConversion;
import com.cz.cgm.clickboxserver.erepository.dto.FileIdentifierDto;
import com.cz.cgm.clickboxserver.erepository.service.ERepositoryService;
import com.cz.cgm.clickboxserver.firebird.MedicusConnector;
import com.cz.cgm.clickboxserver.firebird.MedinetInDto;
import com.cz.cgm.clickboxserver.firebird.MedinetOutDto;
import com.cz.cgm.clickboxserver.grinder.GrinderConnector;
import com.cz.cgm.clickboxserver.repository.dto.Attachments;
import com.cz.cgm.clickboxserver.repository.dto.Dasta;
import com.cz.cgm.clickboxserver.repository.dto.Inbox;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.dto.Outbox;
import com.cz.cgm.clickboxserver.repository.dto.OutboxInfo;
import com.cz.cgm.clickboxserver.repository.dto.OutboxStatus;
import com.cz.cgm.clickboxserver.repository.dto.Participant;
import com.cz.cgm.clickboxserver.repository.dto.Participants;
import com.cz.cgm.clickboxserver.repository.dto.Queue;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.service.ClickboxService;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Keeps only the repository, the REST client and the worker paths fixed at construction.
 * Institution settings are read on each call from a config file path passed in by the caller.
 */
public class ClickboxFileService {
    private static final Logger logger = LoggerFactory.getLogger(ClickboxFileService.class);

    /**
     * Bound to the AIS data source given at construction and used by sendOutbox, parseAttachment,
     * addOutboxError, the unread queries and the MedinetIn participant lookups. downloadInbox and
     * downloadOutbox shadow it with a local taken from aisInfoDto, and several other steps call
     * aisInfoDto.getRepositoryBase() directly, so two repository objects can be in play during one
     * sync.
     */
    private final RepositoryBase repositoryBase;
    private final ClickboxRestApiService clickboxRestApiService;
    /**
     * Used only by parseAttachment, to upload an attachment to the external file repository when
     * the AIS type is neither CLICKBOX nor MEDICUS.
     */
    private final ERepositoryService eRepositoryService;
    /**
     * Scratch area for inbound downloads (one inbox-<reference> subdirectory per message) and for
     * the parse copies of inbound files. parseDasta is static, so it cannot read this field and
     * builds the same path itself.
     */
    private final Path dirWorkerIn;
    /**
     * Outbound counterpart of dirWorkerIn: it holds outbox-<reference> download directories and
     * the parse copies of outbound files.
     */
    private final Path dirWorkerOut;
    /**
     * Start of the full history window. downloadInbox and downloadOutbox use it while the
     * institution's fix flag is unset, so that first run asks the server for everything sent after
     * this fixed timestamp.
     */
    private static final String ZERO_TIME = "2020-01-01T01:01:01";
    /**
     * Page size for getMailsFromBox. A first page with exactly this many items triggers further
     * requests until an empty page comes back.
     */
    private static final int MAX_RESULTS = 50;
    /**
     * Equals 10 * 1024 * 1024 bytes, the 10 MB limit enforced by sendOutboxFile. The check there
     * is strictly greater-than, so a file of exactly this size still passes.
     */
    private static final long MAX_FILE_SIZE = 10485760;
    /**
     * Compared against the upper-cased extension, so "report.xml" and "REPORT.XML" both pass,
     * while "scan.jpeg" or a name without an extension fails.
     */
    private static final String[] ALLOWED_FILE_TYPES = {"XML", "PDF"};

    /**
     * Creates the worker_in, worker_out and outbox directories up front. The mkdirs results are
     * not checked, so a directory that cannot be created surfaces later as an I/O error in the
     * methods that write there.
     */
    public ClickboxFileService(AisInfoDto aisInfoDto, ClickboxRestApiService clickboxRestApiService) {
        this.repositoryBase = new RepositoryBase(aisInfoDto.getDataSource());
        this.clickboxRestApiService = clickboxRestApiService;
        this.eRepositoryService = new ERepositoryService();
        this.dirWorkerIn = Paths.get(Config.getServerPath(), "data", "clickbox", "worker_in");
        this.dirWorkerOut = Paths.get(Config.getServerPath(), "data", "clickbox", "worker_out");
        dirWorkerIn.toFile().mkdirs();
        dirWorkerOut.toFile().mkdirs();
        // The outbox directory receives the temporary attachment files that doMedicus writes from
        // database contents before it queues a message.
        Paths.get(Config.getServerPath(), "data", "clickbox", "outbox").toFile().mkdirs();
    }

    /**
     * Hashes the whole file, read into memory, through CheckFileSum. Returns null when the file
     * cannot be read, and existsFileInOutboxChecksums treats a null checksum as an existing
     * duplicate.
     */
    public String getFileCheckSum(Path fileToCheck) {
        try {
            return CheckFileSum.generateChecksum(Files.readAllBytes(fileToCheck));
        } catch (IOException e) {
            logger.error("Outbox-checksums: " + e.getMessage());
            return null;
        }
    }

    /**
     * Records a checksum as a marker file that is named by the checksum and also contains it.
     * Files.createFile fails when that marker already exists, so a second call with the same
     * checksum returns false instead of overwriting the marker.
     */
    public boolean createChecksumFile(String outboxChecksumsDir, String fileChecksum) {
        try {
            Path checksumFile = Files.createFile(Paths.get(outboxChecksumsDir, fileChecksum));
            Files.write(checksumFile, Collections.singletonList(fileChecksum));
        } catch (IOException e) {
            logger.error(String.format("createCheksumFile - Nelze vytvořit soubor v %s", outboxChecksumsDir));
            return false;
        }
        return true;
    }

    /**
     * Removes a marker written by createChecksumFile. A marker that is already gone is not an
     * error, and I/O failures are only logged.
     */
    public void deleteChecksumFile(String outboxChecksumsDir, String fileChecksum) {
        try {
            Files.deleteIfExists(Paths.get(outboxChecksumsDir, fileChecksum));
        } catch (IOException e) {
            logger.error("deleteChecksumFile - chyba při smazání checksum: " + e.getMessage());
        }
    }

    /**
     * Returns false only when a checksum is present and no marker of that name exists in the
     * directory. A null checksum, as returned for an unreadable file, gives true, so the caller
     * handles it like content that is already queued.
     */
    public boolean existsFileInOutboxChecksums(Path fileToCheck, String fileChecksum, String outboxChecksumsDir) {
        if (Objects.nonNull(fileChecksum)) {
            if (!Files.exists(Paths.get(outboxChecksumsDir, fileChecksum))) {
                return false;
            }
            // Reached when the marker exists. The log names both the marker path and the new file
            // that duplicates its content, and then the method returns true.
            logger.error(String.format("Outbox-checksums - soubor s totožným obsahem v %s pro odeslání %s již existuje", Paths.get(outboxChecksumsDir, fileChecksum), fileToCheck.toAbsolutePath()));
        }
        return true;
    }

    /**
     * Validates one outbound file and mails it. Returns 0 when the REST send succeeded and 1 when
     * the file is rejected; a rejection is recorded through addOutboxError in every case except a
     * failed initial sender rewrite and a non-2xx send response. Returns 2 when the file is
     * skipped, handed to mnetout or the send fails with an exception other than the two client
     * ones, and -1 on HttpClientErrorException or UnauthorizedException. Both the forward path and
     * the DASTA path have Clickbox entries for sender and receiver before the mail is built.
     */
    public int sendOutbox(Path institutionConfig, Path fileToSend, LoggedUserDto user, String forwardReceiver, boolean isTest, List<ContactDto> contacts) {
        String institutionEmail = Config.getConfigVariable(institutionConfig, "institution", "email");
        // The cgmnumber and email of this institution, read from its config, identify the sending
        // side and are checked against the participant directory entries further down.
        String institutionCgmNumber = Config.getConfigVariable(institutionConfig, "institution", "cgmnumber");
        String senderIs = Config.getConfigVariable(institutionConfig, "sender", "is");
        // A non-empty sender.is setting rewrites the DS3 "is" field in the file itself before
        // parsing, so the parsed report already carries the configured sender identity.
        if (!senderIs.isEmpty()) {
            if (!DSModifier.modifyDS3(fileToSend, "is", senderIs)) {
                logger.error(String.format("sendOutbox - nelze modifikovat odesílatele na %s v souboru %s", senderIs, fileToSend));
                return 1;
            }
        }
        // parseDasta returns an empty map for any file that is not XML, so dastaReport is null for
        // such a file, for example a PDF, and the forward branch below is taken.
        Map<String, Object> parsedDasta = parseDasta(fileToSend, false);
        Object dastaReport = parsedDasta.get("report");
        Dasta dasta = new Dasta();
        Gson gson = new Gson();
        // Placeholder report with an empty type. It lets the sender checks and the subject line
        // below run on non-DASTA files without a null report.
        Report report = Report.builder().reportType("").build();
        if (Objects.nonNull(dastaReport)) {
            report = gson.fromJson(Converters.objectToJson(dastaReport), Report.class);
        }
        String ico = null;
        String icp = null;
        String icz = null;
        if (Objects.nonNull(report.getSender())) {
            ico = report.getSender().getIco();
            icp = report.getSender().getIcp();
            icz = report.getSender().getIcz();
        }
        // First sender lookup: this institution's cgmnumber from config, falling back to the
        // report's ico/icp/icz only when that code has no match. A missing participant file also
        // gives null and rejects the file.
        Participant sender = getParticipantInfo(institutionCgmNumber, ico, icp, icz);
        if (Objects.isNull(sender)) {
            logger.error(String.format("sendOutbox - nelze identifikovat odesílatele v souboru %s", fileToSend));
            addOutboxError(fileToSend, "Nelze identifikovat odesílatele");
            return 1;
        }
        Participant receiver;
        // Without a parsed report the file can only be forwarded to an explicit receiver code,
        // which getParticipantByCode matches against a MedicalNet Alias, a Clickbox cgmnumber or a
        // Clickbox email.
        if (Objects.isNull(dastaReport)) {
            if (Objects.isNull(forwardReceiver)) {
                logger.error(String.format("sendOutbox - nelze identifikovat příjemce v souboru %s", fileToSend));
                addOutboxError(fileToSend, "Nelze identifikovat příjemce");
                return 1;
            }
            receiver = getParticipantInfo(forwardReceiver, null, null, null);
            if (Objects.isNull(receiver)) {
                logger.error(String.format("sendOutbox-forward - nenalezen odpovídající příjemce %s v ParticipantDirectory ", forwardReceiver));
                addOutboxError(fileToSend, "Nenalezen odpovídající příjemce v adresáři kontaktů");
                return 1;
            }
            // A forwarded file can only be sent when both sides are registered in Clickbox.
            if (Objects.isNull(sender.getClickbox()) || Objects.isNull(receiver.getClickbox())) {
                logger.error(String.format("sendOutbox-forward - nekompatibilní odesílatel %s a příjemce %s", institutionCgmNumber, forwardReceiver));
                addOutboxError(fileToSend, String.format("Nekompatibilní odesílatel %s a příjemce %s", institutionCgmNumber, forwardReceiver));
                return 1;
            }
        } else {
            // For DASTA files the report's own sender and receiver cgmnumbers take over from the
            // config-based identity. dasta carries these two codes into the log and error messages
            // below.
            dasta.setSender(report.getSender().getCgmNumber());
            dasta.setReceiver(report.getReceiver().getCgmNumber());
            ico = null;
            icp = null;
            icz = null;
            if (Objects.nonNull(report.getSender())) {
                ico = report.getSender().getIco();
                icp = report.getSender().getIcp();
                icz = report.getSender().getIcz();
            }
            // Re-resolves the sender from the report's cgmnumber, replacing the sender found
            // above. The cgmnumber comparison further down then decides whether this institution
            // is the one that sends the file.
            sender = getParticipantInfo(report.getSender().getCgmNumber(), ico, icp, icz);
            if (Objects.isNull(sender)) {
                logger.error(String.format("sendOutbox - nelze identifikovat odesílatele v souboru %s", fileToSend));
                addOutboxError(fileToSend, "Nelze identifikovat odesílatele");
                return 1;
            }
            ico = null;
            icp = null;
            icz = null;
            if (Objects.nonNull(report.getReceiver())) {
                ico = report.getReceiver().getIco();
                icp = report.getReceiver().getIcp();
                icz = report.getReceiver().getIcz();
            }
            // The receiver is resolved the same way: the report's cgmnumber first, then the
            // receiver's ico/icp/icz, which must identify exactly one Clickbox participant.
            receiver = getParticipantInfo(report.getReceiver().getCgmNumber(), ico, icp, icz);
            if (Objects.isNull(receiver)) {
                logger.error(String.format("sendOutbox - nelze identifikovat příjemce v souboru %s", fileToSend));
                addOutboxError(fileToSend, "Nelze identifikovat příjemce");
                return 1;
            }
            // A party without a Clickbox entry cannot be mailed through Clickbox. The file can
            // still leave through MedicalNet when both parties have MedicalNet entries; otherwise
            // it is rejected as incompatible.
            if (Objects.isNull(sender.getClickbox()) || Objects.isNull(receiver.getClickbox())) {
                if (Objects.isNull(sender.getClickbox())) {
                    logger.error(String.format("sendOutbox - neregistrovaný odesílatel %s v souboru %s", dasta.getSender(), fileToSend));
                }
                if (Objects.isNull(receiver.getClickbox())) {
                    logger.error(String.format("sendOutbox - neregistrovaný příjemce %s v souboru %s", dasta.getReceiver(), fileToSend));
                }
                if (Objects.nonNull(sender.getMedicalNet()) && Objects.nonNull(receiver.getMedicalNet())) {
                    // The mnetarchiv and mnetout directories come from the global Clickbox config
                    // and are resolved under the server path. Creation failures are only logged;
                    // the copy or move that follows then fails and rejects the file.
                    Path mnetArchiv = Paths.get(Config.getServerPath(), Config.getConfigVariable(Config.getClickboxConfigPath(), "dir", "mnetarchiv"));
                    if (Files.notExists(mnetArchiv)) {
                        try {
                            Files.createDirectory(mnetArchiv);
                        } catch (IOException e) {
                            logger.error(String.format("sendOutbox - nelze vytvořit adresář %s", mnetArchiv));
                        }
                    }
                    // Archive copies are kept per institution, in a subdirectory named by the
                    // user's institution UID.
                    Path mnetArchivUid = Paths.get(mnetArchiv.toString(), user.getInstitutionUid());
                    if (Files.notExists(mnetArchivUid)) {
                        try {
                            Files.createDirectory(mnetArchivUid);
                        } catch (IOException e) {
                            logger.error(String.format("sendOutbox - nelze vytvořit adresář %s", mnetArchivUid));
                        }
                    }
                    Path mnetOut = Paths.get(Config.getServerPath(), Config.getConfigVariable(Config.getClickboxConfigPath(), "dir", "mnetout"));
                    if (Files.notExists(mnetOut)) {
                        try {
                            Files.createDirectory(mnetOut);
                        } catch (IOException e) {
                            logger.error(String.format("sendOutbox - nelze vytvořit adresář %s", mnetOut));
                        }
                    }
                    // The untouched file is archived before its is and pm fields are rewritten to
                    // MedicalNet aliases, so the archive copy keeps the original identities.
                    try {
                        Files.copy(fileToSend, Paths.get(mnetArchivUid.toString(), fileToSend.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        logger.error(String.format("sendOutbox - chyba při kopírování souboru %s -> %s", fileToSend, mnetArchivUid));
                        addOutboxError(fileToSend, String.format("Chyba při přesunu souboru do složky %s", mnetArchivUid));
                        return 1;
                    }
                    // Rewrites the sender field and then the receiver field in place. If the
                    // receiver step fails, the file already carries the new sender alias when it
                    // is rejected.
                    if (!DSModifier.modifyDS3(fileToSend, "is", sender.getMedicalNet().getAlias())) {
                        logger.error(String.format("sendOutbox - nelze modifikovat odesílatele na %s v souboru %s", sender.getMedicalNet().getAlias(), fileToSend));
                        addOutboxError(fileToSend, String.format("Nelze modifikovat odesílatele na %s", sender.getMedicalNet().getAlias()));
                        return 1;
                    }
                    if (!DSModifier.modifyDS3(fileToSend, "pm", receiver.getMedicalNet().getAlias())) {
                        logger.error(String.format("sendOutbox - nelze modifikovat příjemce na %s v souboru %s", receiver.getMedicalNet().getAlias(), fileToSend));
                        addOutboxError(fileToSend, String.format("Nelze modifikovat příjemce na %s", receiver.getMedicalNet().getAlias()));
                        return 1;
                    }
                    // moveFile copies and then deletes, so on success the file no longer exists at
                    // its original path. Returning 2 keeps sendOutboxFile from trying to move it
                    // again.
                    if (!moveFile(fileToSend, mnetOut.toString(), fileToSend.getFileName().toString())) {
                        addOutboxError(fileToSend, String.format("Chyba při přesunu souboru do složky %s", mnetOut));
                        return 1;
                    }

                    return 2; // přesunuto do mnetout
                } else {
                    logger.error(String.format("sendOutbox - nekompatibilní odesílatel %s a příjemce %s", dasta.getSender(), dasta.getReceiver()));
                    addOutboxError(fileToSend, String.format("Nekompatibilní odesílatel %s a příjemce %s", dasta.getSender(), dasta.getReceiver()));
                    return 1;
                }
            }
            // Returns 2 without writing an error row when the report's registered sender is not
            // this institution, so the file is neither archived nor moved to Error.
            if (!institutionCgmNumber.equals(sender.getClickbox().getCgmnumber())) {
                return 2; // pokud neodesílá tato nemocnice skip
            }
        }
        // The configured institution email must equal the sender's Clickbox email, ignoring case.
        // On the forward path this is the first check that ties the config-based sender to this
        // institution's address.
        if (!institutionEmail.equalsIgnoreCase(sender.getClickbox().getEmail())) {
            logger.error(String.format("sendOutbox - konflikt v emailu odesílatele (%s) a instituce (%s)", sender.getClickbox().getEmail().toLowerCase(), institutionEmail.toLowerCase()));
            addOutboxError(fileToSend, String.format("Konflikt v identifikaci odesílatele (%s) a instituce (%s)", sender.getClickbox().getEmail().toLowerCase(), institutionEmail.toLowerCase()));
            return 1;
        }
        // Applied only when both tarif values are present: a sender with tarif "0" may send only
        // to a receiver with tarif "11". Every other combination passes.
        if (Objects.nonNull(sender.getClickbox().getTarif()) && Objects.nonNull(receiver.getClickbox().getTarif())) {
            // OMEZENI
            if (sender.getClickbox().getTarif().equals("0") && !receiver.getClickbox().getTarif().equals("11")) {
                logger.error(String.format("sendOutbox - tarif odesílatele (%s) neumožňuje odeslat zprávu", sender.getClickbox().getEmail().toLowerCase()));
                addOutboxError(fileToSend, String.format("Tarif odesílatele (%s) neumožňuje odeslat zprávu", sender.getClickbox().getEmail().toLowerCase()));
                return 1;
            }
        }
        // The IMPORTED status row is written under a fresh reference before the REST call, so the
        // attempt stays recorded even if sending fails afterwards. The same reference is then used
        // in the mail request.
        LocalDateTime actDate = LocalDateTime.now();
        String reference = UUID.randomUUID().toString();
        String transaction = UUID.randomUUID().toString();
        // Random id for the single attachment. It is separate from the reference and transaction
        // ids of the mail.
        String fileUUID = UUID.randomUUID().toString();
        OutboxInfo outboxInfo = new OutboxInfo();
        outboxInfo.setReference(reference);
        outboxInfo.setStatus(OutboxStatus.IMPORTED);
        outboxInfo.setStatusDate(actDate);
        repositoryBase.addToOutboxInfo(outboxInfo, Objects.nonNull(dastaReport));
        // prepare mail
        AttachmentsRequest attachmentsRequest = new AttachmentsRequest();
        attachmentsRequest.setFileid(fileUUID);
        // The attachment is referenced by its path, so the file must still be at that path when
        // sendMail reads it. sendOutboxFile moves it only after this method returns.
        attachmentsRequest.setFilepath(fileToSend.toString());
        List<AttachmentsRequest> attachmentsRequests = new ArrayList<>();
        attachmentsRequests.add(attachmentsRequest);
        SendMailRequest sendMailRequest = new SendMailRequest();
        sendMailRequest.setReference(reference);
        sendMailRequest.setTransaction(transaction);
        sendMailRequest.setSender(sender.getClickbox().getEmail());
        sendMailRequest.setReceiver(receiver.getClickbox().getEmail());
        // The Clickbox zarizeni and pracoviste values fill the first-name and last-name slots of
        // sender and receiver.
        sendMailRequest.setSenderfirstname(sender.getClickbox().getZarizeni());
        sendMailRequest.setSenderlastname(sender.getClickbox().getPracoviste());
        sendMailRequest.setReceiverfirstname(receiver.getClickbox().getZarizeni());
        sendMailRequest.setReceiverlastname(receiver.getClickbox().getPracoviste());
        sendMailRequest.setSubject(TypeConversion.convertToCZ(report.getReportType()));
        sendMailRequest.setText("");
        sendMailRequest.setAttachments(attachmentsRequests);
        // Institution uid, key and language come from the institution config, while the sender and
        // receiver data come from the participant file.
        sendMailRequest.setVxinstitutionuid(Config.getConfigVariable(institutionConfig, "institution", "vxinstitutionuid"));
        sendMailRequest.setInstitutionkey(Config.getConfigVariable(institutionConfig, "institution", "institutionkey"));
        sendMailRequest.setLanguage(Config.getConfigVariable(institutionConfig, "institution", "language"));
        sendMailRequest.setReceivergender("");
        sendMailRequest.setSendergender("");
        // DASTA files get an HTML body rendered from the XML through an XSL, followed by a list
        // naming the file as the attachment. Other files keep the empty text set above.
        if (Objects.nonNull(dastaReport)) {
            sendMailRequest.setType("dasta");
            sendMailRequest.setReceivergender(Objects.nonNull(dasta.getPatientSex()) ? dasta.getPatientSex() : "");
            List<String> fileNames = new ArrayList<>();
            fileNames.add(fileToSend.getFileName().toString());
            HtmlCreator htmlCreator = new HtmlCreator();
            boolean isDasta4 = false;
            try {
                // The second character of the version string selects the DASTA 4 stylesheet; a
                // version "04", for example, yields '4'. A null or one-character version throws
                // here, the exception is ignored, and the DASTA 3 stylesheet stays selected.
                isDasta4 = String.valueOf(report.getVersion().charAt(1)).equals("4");
            } catch (Exception ignored) {
            }
            sendMailRequest.setText(htmlCreator.createHtmlBodyFromXsl(fileToSend.toString(), isDasta4).concat(HtmlCreator.createHtmlListOfAttachments(fileNames)));
        }
        // The caller's user object is changed to carry the sender's names and email, and sendMail
        // receives it in this changed form.
        user.setFirstName(sendMailRequest.getSenderfirstname());
        user.setLastName(sendMailRequest.getSenderlastname());
        user.setEmail(sendMailRequest.getSender());
        try {
            // The receiver contact comes from the passed list when the matching entry has a public
            // key, and from the REST service otherwise; see getContact.
            ContactDto contact = getContact(user.getJSessionId(), sendMailRequest.getReceiver(), clickboxRestApiService, contacts);
            // A non-2xx response returns 1 without an error row, and sendOutboxFile then moves the
            // file to Error.
            if (clickboxRestApiService.sendMail(sendMailRequest, user, contact, contacts).getStatusCode().is2xxSuccessful()) {
                logger.info(String.format("sendOutbox - odesláno %s", fileToSend));
                return 0;
            } else {
                return 1;
            }
        } catch (Exception e) {
            logger.error("sendOutbox - chyba při odeslání: " + e.getMessage());
            // Compares exact classes, so an instance of a subclass of HttpClientErrorException
            // gives 2 and the file stays in place. Only -1 makes sendOutboxFile return false.
            if (e.getClass().equals(HttpClientErrorException.class) || e.getClass().equals(UnauthorizedException.class)) {
                return -1;
            } else {
                return 2;
            }
        }
    }

    /**
     * Uses a cached contact only when the list is non-null and non-empty, an entry's mail address
     * equals the receiver exactly (case-sensitive), and the first such entry has a public key.
     * Every other case asks the REST service.
     */
    private ContactDto getContact(String jSessionId, String receiver, ClickboxRestApiService clickboxRestApiService, List<ContactDto> contacts) {
        if (Objects.isNull(contacts)) {
            return clickboxRestApiService.getContact(jSessionId, receiver);
        } else {
            if (contacts.isEmpty()) {
                return clickboxRestApiService.getContact(jSessionId, receiver);
            } else {
                List<ContactDto> contact = contacts.stream().filter(contactDto -> contactDto.getMailAddress().equals(receiver)).collect(Collectors.toList());
                if (contact.isEmpty()) {
                    return clickboxRestApiService.getContact(jSessionId, receiver);
                } else {
                    return Objects.isNull(contact.get(0).getPublicKey()) ? clickboxRestApiService.getContact(jSessionId, receiver) : contact.get(0);
                }
            }
        }
    }

    /**
     * Records one downloaded attachment: it may upload the file to the external repository, stores
     * an Attachments row, and stores a Dasta row built from the report when the file parses as
     * DASTA. An existing row with the same reference and attachment reference suppresses the
     * upload and both inserts, and syncMedicus suppresses the inserts, so repeated syncs do not
     * duplicate rows. Returns the Dasta even when nothing was stored, and null for non-DASTA files
     * or on any exception.
     */
    private Dasta parseAttachment(AisInfoDto aisInfoDto, String reference, String attachmentReference, Path localFile, LocalDateTime actDate, boolean isInbox, boolean syncMedicus) {
        try {
            File file = localFile.toFile();
            String fileExtension = FilenameUtils.getExtension(file.getName()).toLowerCase();
            Map<String, Object> parsedDasta = parseDasta(localFile, isInbox);
            boolean isDasta = Objects.nonNull(parsedDasta.get("report"));
            // Counts rows with the same message reference and attachment reference. A positive
            // count marks the file as already recorded by an earlier sync.
            boolean isAlreadyStored = repositoryBase.countReferenceFromAttachments(reference, attachmentReference) > 0;
            String fileUUID = null;
            FileIdentifierDto fileIdentifierDto = new FileIdentifierDto();
            // The repository name tells inbound and outbound copies apart. The same name is stored
            // on the attachment row when an upload id comes back.
            fileIdentifierDto.setRepository(isInbox ? "clickboxin" : "clickboxout");
            fileIdentifierDto.setFileExtension(fileExtension);
            fileIdentifierDto.setFilePath(localFile);
            // The headers pass the AIS type and URL, plus an auth token, to the external
            // repository service.
            HttpHeaders headers = new HttpHeaders();
            headers.add("X-CGM-AISTYPE", aisInfoDto.getAisType());
            headers.add("X-CGM-AISURL", aisInfoDto.getAisUrl());
            headers.add("Authorization", AuthHeaders.getAuthToken());
            // Uploads only for AIS types other than CLICKBOX and MEDICUS, and only for attachments
            // not stored before. Otherwise fileUUID stays null and the row gets no repository id.
            if (!aisInfoDto.getAisType().equalsIgnoreCase("CLICKBOX") && !aisInfoDto.getAisType().equalsIgnoreCase("MEDICUS") && !isAlreadyStored) {
                fileUUID = eRepositoryService.addFileToRepository(fileIdentifierDto, headers).getBody().getFileId();
            }
            Attachments attachments = new Attachments();
            attachments.setName(localFile.getFileName().toString());
            attachments.setReference(reference);
            attachments.setAttachmentReference(attachmentReference);
            attachments.setDate(actDate);
            attachments.setPath(localFile.toUri().toString());
            if (Objects.nonNull(fileUUID)) {
                attachments.setERepositoryFileId(fileUUID);
                attachments.setERepositoryRepo(isInbox ? "clickboxin" : "clickboxout");
            }
            if (!isAlreadyStored && !syncMedicus) {
                repositoryBase.addToAttachments(attachments);
            }
            Dasta dasta = null;
            if (isDasta) {
                dasta = new Dasta();
                Gson gson = new Gson();
                // The parser's report object goes through JSON into Report. A report without a
                // sender, receiver or patient throws on the getters below, and the whole method
                // then returns null.
                Report report = gson.fromJson(Converters.objectToJson(parsedDasta.get("report")), Report.class);
                dasta.setSender(report.getSender().getCgmNumber());
                dasta.setSenderIcp(report.getSender().getIcp());
                dasta.setReceiver(report.getReceiver().getCgmNumber());
                dasta.setReceiverIcp(report.getReceiver().getIcp());
                dasta.setFileName(report.getFileName());
                dasta.setPriority(report.getPriority());
                dasta.setReportNumber(report.getReportNumber());
                dasta.setReportType(report.getReportType());
                dasta.setVersion(report.getVersion());
                dasta.setAttachmentReference(attachmentReference);
                dasta.setPatientFirstName(report.getPatient().getPatientFirstName());
                dasta.setPatientLastName(report.getPatient().getPatientLastName());
                dasta.setPatientPrefix(report.getPatient().getPatientPrefix());
                dasta.setPatientSuffix(report.getPatient().getPatientSuffix());
                dasta.setPatientSsn(report.getPatient().getPatientSSN());
                dasta.setPatientSex(report.getPatient().getPatientSex());
                dasta.setPatientIdLoIs(report.getPatient().getPatientIdLoIs());
                dasta.setPatientDateOfBirth(null);
                // The birth date must be in yyyy-MM-dd form. SimpleDateFormat is lenient by
                // default, so an out-of-range field such as month 13 rolls over instead of
                // failing, while text that does not fit the pattern gives null.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    if (Objects.nonNull(report.getPatient().getPatientDateOfBirth())) {
                        dasta.setPatientDateOfBirth(dateFormat.parse(report.getPatient().getPatientDateOfBirth()));
                    }
                } catch (ParseException e) {
                    dasta.setPatientDateOfBirth(null);
                }
                // The Dasta row is stored under the same two conditions as the Attachments row.
                if (!isAlreadyStored && !syncMedicus) {
                    repositoryBase.addToDasta(dasta);
                }
            }
            return dasta;
        } catch (Exception e) {
            logger.error(String.format("parseAttachment - error: %s (%s)", localFile.toString(), e.getMessage()));
        }
        return null;
    }

    /**
     * Parses an XML file as DASTA and returns the parser's map, which callers inspect for "report"
     * and "error" keys. Any other extension, or an I/O failure, gives an empty map. The file is
     * first copied into worker_in or worker_out, the schema kind is detected on the copy, and both
     * paths go to the parser. The copy is deleted afterwards unless an I/O exception skipped that
     * step.
     */
    public static Map<String, Object> parseDasta(Path localFile, boolean isInbox) {
        Map<String, Object> parsedXML = new HashMap<>();
        if (FilenameUtils.getExtension(localFile.toString()).equalsIgnoreCase("xml")) {
            // The copy is named "parse-" plus the original name; an inbound report.xml, for
            // example, becomes worker_in/parse-report.xml.
            Path tempPath = Paths.get((isInbox ? Paths.get(Config.getServerPath(), "data", "clickbox", "worker_in").toString() : Paths.get(Config.getServerPath(), "data", "clickbox", "worker_out").toString()), String.format("parse-%s", localFile.getFileName().toString()));
            try {
                Path targetFile = Files.copy(localFile, tempPath, StandardCopyOption.REPLACE_EXISTING);
                String validationSchema = getValidationSchema(targetFile);
                // No schema reference selects DS3Parser with its flag set, and a DTD reference
                // selects DS3Parser with the flag cleared. An XSD reference selects DS4Parser. For
                // any other result the map stays empty.
                if (validationSchema.isEmpty() || validationSchema.equals("DTD")) {
                    parsedXML = new DS3Parser().parseXML(localFile, targetFile, validationSchema.isEmpty());
                }
                if (validationSchema.equals("XSD")) {
                    parsedXML = new DS4Parser().parseXML(localFile, targetFile);
                }
                Files.deleteIfExists(targetFile);
            } catch (IOException ignore) {
            }
        }
        return parsedXML;
    }

    /**
     * Classifies the file by a case-insensitive text search over its whole content. Any ".DTD"
     * occurrence wins over ".XSD"; neither one, or a read error, gives "". The search is not
     * limited to the DOCTYPE or schema attributes, so the text counts wherever it appears in the
     * file.
     */
    private static String getValidationSchema(Path filePath) {
        try {
            String fs = new String(Files.readAllBytes(filePath), UTF_8);
            if (fs.toUpperCase().contains(".DTD")) {
                return "DTD";
            }
            if (!fs.toUpperCase().contains(".XSD")) {
                return "";
            }
            return "XSD";
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Returns the names of regular files directly inside dir, leaving out subdirectories, or null
     * when the directory cannot be listed.
     */
    private List<String> getListOfErrorFiles(Path dir) {
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(path -> Files.isRegularFile(path)).map(f -> f.getFileName().toString()).collect(Collectors.toList());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies and then deletes instead of renaming, replacing any existing target. If the copy
     * succeeds but the delete fails, the method returns false while the file exists in both
     * places.
     */
    private static boolean moveFile(Path sourcePath, String targetDir, String targetFile) {
        try {
            Files.copy(sourcePath, Paths.get(targetDir, targetFile), StandardCopyOption.REPLACE_EXISTING);
            logger.info(String.format("Soubor %s uložen", Paths.get(targetDir, targetFile)));
            Files.deleteIfExists(sourcePath);
            return true;
        } catch (IOException e) {
            logger.error(String.format("Soubor %s nelze přesunout do %s (%s)", sourcePath, Paths.get(targetDir, targetFile), e.getMessage()));
            return false;
        }
    }

    /**
     * Reads the target directory from the "dir" section under the lower-cased name; "Archive", for
     * example, reads the key archive. Archive and Error targets get a subdirectory named by
     * today's date in yyyy-MM-dd form, and other targets use the configured path directly. Returns
     * true only when the file was moved.
     */
    public boolean moveToDirectory(String targetDir, Path institutionConfig, Path sourcePath, Path targetFile) {
        String configVariable = Config.getConfigVariable(institutionConfig, "dir", targetDir.toLowerCase());
        if (configVariable.isEmpty()) {
            logger.error(String.format("moveTo %s - nespecifikovaný adresář", targetDir));
        } else {
            Path targetPath;
            if (targetDir.equalsIgnoreCase("archive") || targetDir.equalsIgnoreCase("error")) {
                // The dated subdirectory is created non-recursively, so the configured parent must
                // already exist. If it cannot be created, the existence check below fails and the
                // method returns false.
                targetPath = Paths.get(configVariable, DateTime.now().toString("yyyy-MM-dd"));
                if (Files.notExists(targetPath)) {
                    try {
                        Files.createDirectory(targetPath);
                    } catch (IOException e) {
                        logger.error(e.getMessage());
                    }
                }
            } else {
                targetPath = Paths.get(configVariable);
            }
            if (Files.exists(targetPath)) {
                if (targetDir.equalsIgnoreCase("error")) {
                    logger.info(String.format("Přesun souboru %s -> %s", sourcePath, targetPath));
                }
                return moveFile(sourcePath, targetPath.toString(), targetFile.toString());
            } else {
                logger.error(String.format("moveTo %s - adresář nelze vytvořit", targetDir));
            }
        }
        return false;
    }

    /**
     * Reads, from the repository, the references of this mailbox's inbox messages that are still
     * unread.
     */
    public List<String> getUnread(String email) {
        return repositoryBase.getInboxUnreadMessages(email);
    }

    /**
     * Asks the server which unread messages have been read, in batches of up to 20 references
     * joined as "a&reference=b&...", and stores each non-empty read date. A request goes out
     * whenever i+1 is a multiple of 20 or i is the last index. With 45 unread references, for
     * example, requests follow the 20th, the 40th and the 45th reference.
     */
    public void updateInboxReadDate(LoggedUserDto user) {
        String referenceRequestParam = "";
        List<String> unreads = this.getUnread(user.getEmail());
        for (int i = 0; i < unreads.size(); i++) {
            if (referenceRequestParam.isEmpty()) referenceRequestParam = referenceRequestParam.concat(unreads.get(i));
            else referenceRequestParam = referenceRequestParam.concat("&reference=").concat(unreads.get(i));
            if (i == unreads.size() - 1 || (i + 1) % 20 == 0) {
                MailUserMappingDto[] mailStatuses = clickboxRestApiService.getMailStatus(user.getJSessionId(), referenceRequestParam);
                // Resetting the accumulator starts the next batch from an empty string, so its
                // first reference is added without the &reference= separator.
                referenceRequestParam = "";
                logger.error("MDTO> " + new Gson().toJson(mailStatuses));
                for (MailUserMappingDto m : mailStatuses) {
                    String readDateStr = m.getReadDate();
                    readDateStr = Objects.isNull(readDateStr) ? "" : readDateStr;
                    if (!readDateStr.equals("")) {
                        // Read dates from the server are zoned timestamps and are converted to
                        // local time before they are stored.
                        LocalDateTime localDateTime = Converters.zdtToLocal(readDateStr);
                        repositoryBase.updateInboxReadDate(m.getReference(), localDateTime);
                    }
                }
            }
        }
    }

    /**
     * Reads every top-level entry of the participant directory file and keeps the Clickbox
     * sections, converted to Participants; entries that have only other sections are skipped.
     * Returns null when the file is missing, when no Clickbox entry was found, or after a parse
     * error, which is only logged.
     */
    public static List<Participants> getParticipants() {
        String confPath = Config.getConfigVariable(Config.getClickboxConfigPath(), "file", "participants");
        Path filePD = Paths.get(Config.getServerPath(), confPath);
        if (!Files.exists(filePD)) {
            return null;
        }
        XmlMapper xmlMapper = new XmlMapper();
        xmlMapper.setDefaultUseWrapper(false);
        byte[] xml = getParticipantsXML(filePD);
        List<Participants> participants = new ArrayList<>();
        ObjectMapper objectMapper = new ObjectMapper();
        // Unknown properties are ignored when a Clickbox map becomes Participants, so extra
        // attributes in the file do not break the conversion.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            // Each top-level entry becomes a map from section name, such as "Clickbox" or
            // "MedicalNet", to that section's fields.
            Collection<Map<String, Map<String, Object>>> deserializedData = xmlMapper.readValue(new String(xml, UTF_8), Collection.class);
            deserializedData.forEach(p -> {
                if (Objects.nonNull(p.get("Clickbox"))) {
                    participants.add(objectMapper.convertValue(p.get("Clickbox"), Participants.class));
                }
            });
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
        if (participants.isEmpty()) {
            return null;
        }

        return participants;
    }

    /**
     * Resolves one participant from the directory file: by code first and, only when the code
     * finds nothing, by ico/icp/icz, which must match exactly one entry. Returns null for a
     * missing file or no match. The lookups log and swallow their own read errors, but any
     * exception raised in this method is logged and rethrown as ClickboxException, which can abort
     * callers such as sendOutbox.
     */
    public static Participant getParticipantInfo(String participantCode, String ico, String icp, String icz) {
        try {
            String confPath = Config.getConfigVariable(Config.getClickboxConfigPath(), "file", "participants");
            Path filePath = Paths.get(Config.getServerPath(), confPath);
            Gson gson = new Gson();
            if (!Files.exists(filePath)) {
                return null;
            }
            String participant = getParticipantByCode(filePath, participantCode);
            if (Objects.isNull(participant)) {
                participant = getParticipantByIcoIcpIcz(filePath, ico, icp, icz);
                if (Objects.isNull(participant)) {
                    return null;
                }
            }

            return gson.fromJson(participant, Participant.class);
        } catch (Exception e) {
            logger.error("getParticipantInfo - chyba při načítání info: " + e.getMessage());
            throw new ClickboxException(e.getMessage());
        }
    }

    /**
     * Reads the raw file. Any failure becomes an unchecked ClickboxException, which
     * getParticipants does not catch.
     */
    private static byte[] getParticipantsXML(Path filePath) {
        try {
            return Files.readAllBytes(filePath);
        } catch (Exception e) {
            throw new ClickboxException(e.getMessage());
        }
    }

    /**
     * Collects entries whose MedicalNet Alias, Clickbox cgmnumber or Clickbox email equals the
     * code exactly, and returns the first one in file order as JSON. Returns null for a null code,
     * no match or a read error. An entry whose cgmnumber and email both equal the code is
     * collected twice, which has no effect because only the first element is used.
     */
    public static String getParticipantByCode(Path filePath, String participantCode) {
        if (Objects.isNull(participantCode)) {
            return null;
        }
        XmlMapper xmlMapper = new XmlMapper();
        xmlMapper.setDefaultUseWrapper(false);
        List<Map<String, Map<String, Object>>> participants = new ArrayList<>();
        try {
            Collection<Map<String, Map<String, Object>>> deserializedData = xmlMapper.readValue(new BufferedInputStream(Files.newInputStream(filePath)), Collection.class);
            deserializedData.forEach(p -> {
                if (Objects.nonNull(p.get("MedicalNet"))) {
                    // Sections are optional per entry, so each comparison first checks that its
                    // section exists.
                    if (String.valueOf(p.get("MedicalNet").get("Alias")).equals(participantCode)) {
                        participants.add(p);
                    }
                }
                if (Objects.nonNull(p.get("Clickbox"))) {
                    if (String.valueOf(p.get("Clickbox").get("cgmnumber")).equals(participantCode)) {
                        participants.add(p);
                    }
                    if (String.valueOf(p.get("Clickbox").get("email")).equals(participantCode)) {
                        participants.add(p);
                    }
                }
            });
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
        if (participants.isEmpty()) {
            return null;
        }
        return Converters.objectToJson(participants.get(0));
    }

    /**
     * Collects the cgmnumbers of Clickbox participants matched on ico/icp/icz and resolves them
     * through getParticipantByCode only when exactly one matched; zero or several matches give
     * null. Matching uses String.contains, so a given icp "123" also matches a stored value
     * "91234".
     */
    public static String getParticipantByIcoIcpIcz(Path filePath, String ico, String icp, String icz) {
        JacksonXmlModule xmlModule = new JacksonXmlModule();
        xmlModule.setDefaultUseWrapper(false);
        XmlMapper xmlMapper = new XmlMapper(xmlModule);
        List<String> cgmNumbers = new ArrayList<>();
        try {
            com.cz.cgm.clickboxserver.dasta.dto.Participants deserializedData = xmlMapper.readValue(new BufferedInputStream(Files.newInputStream(filePath)), com.cz.cgm.clickboxserver.dasta.dto.Participants.class);
            deserializedData.getParticipant().forEach(participant -> {
                if (Objects.nonNull(participant.getClickbox())) {
                    // An icp is required: it must be non-null and contained in the participant's
                    // non-empty icp field, so a null icp matches nothing. Within that, icz and ico
                    // narrow the match only when both the argument and the participant's field are
                    // non-empty. With icp and icz given and a participant whose ico is empty, for
                    // example, only icp and icz are compared.
                    if (Objects.nonNull(icp) && (!participant.getClickbox().getIcp().isEmpty() && participant.getClickbox().getIcp().contains(icp))) {
                        if (Objects.nonNull(icz) && (!participant.getClickbox().getIcz().isEmpty())) {
                            if (Objects.nonNull(ico) && (!participant.getClickbox().getIco().isEmpty())) {
                                if (participant.getClickbox().getIco().contains(ico) && participant.getClickbox().getIcz().contains(icz)) {
                                    cgmNumbers.add(participant.getClickbox().getCgmnumber());
                                }
                            } else {
                                if (participant.getClickbox().getIcz().contains(icz)) {
                                    cgmNumbers.add(participant.getClickbox().getCgmnumber());
                                }
                            }
                        } else {
                            if (Objects.nonNull(ico) && (!participant.getClickbox().getIco().isEmpty())) {
                                if (participant.getClickbox().getIco().contains(ico)) {
                                    cgmNumbers.add(participant.getClickbox().getCgmnumber());
                                }
                            } else {
                                cgmNumbers.add(participant.getClickbox().getCgmnumber());
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            logger.error(String.format("getParticipantByIcoIcpIcz - chyba při načtení IČO %s IČP %s IČZ %s (%s)", ico, icp, icz, e.getMessage()));
        }
        // Two entries whose icp contains the given value, with no narrowing field, give two
        // cgmnumbers and therefore null.
        if (cgmNumbers.size() != 1) {
            return null;
        }
        return getParticipantByCode(filePath, cgmNumbers.get(0));
    }

    /**
     * Returns true only for an existing directory with no entries. A path that is not a directory,
     * or a listing error, gives false, so doMedicus then keeps the directory.
     */
    private boolean isDirEmpty(Path path) {
        if (Files.isDirectory(path)) {
            try (Stream<Path> entries = Files.list(path)) {
                return !entries.findFirst().isPresent();
            } catch (IOException ex) {
                logger.error(ex.getMessage());
            }
        }
        return false;
    }

    /**
     * Pulls inbox items newer than a start timestamp and walks them from the last fetched to the
     * first, splitting them into delivery notes and ordinary messages. A delivery note marks the
     * referenced outbox message delivered, or queues a "W" request when that message is unknown
     * locally. An ordinary message not yet in the repository is decrypted and stored with its
     * attachments, and may queue a "D" delivery note back to its sender. After the walk the method
     * pushes the collected status changes, trashes the consumed notes and removes the sync marker.
     */
    public void downloadInbox(Institutions institution, AisInfoDto aisInfoDto, ClickboxService clickboxService, LoggedUserDto user, Path inboxPath, Path institutionConfig, boolean standalone) {
        // This local repository, taken from aisInfoDto, shadows the field for the rest of the
        // method.
        final RepositoryBase repositoryBase = aisInfoDto.getRepositoryBase();
        LocalDateTime lastTimestamp = repositoryBase.getInboxLastTimestamp(user.getEmail());
        String fixInbox = Config.getConfigVariable(institutionConfig, "fix", "inbox");
        // True only on a first run with no stored inbox timestamp and no fix flag. No delivery
        // notes are sent on that run, so importing the old history does not answer historical
        // messages.
        boolean fixEmpty = Objects.isNull(lastTimestamp) && fixInbox.isEmpty();
        // Start rule: with the fix inbox flag unset, the whole history since ZERO_TIME is fetched.
        // With it set, the last stored timestamp is used, or two months back when no timestamp is
        // stored yet.
        if (Objects.isNull(lastTimestamp) || fixInbox.isEmpty()) {
            lastTimestamp = fixInbox.isEmpty() ? LocalDateTime.parse(ZERO_TIME) : LocalDateTime.now().minusMonths(2);
        }
        // zjisti jestli existuje soubor pro synchronizaci
        boolean syncInbox = false;
        // A file named <vxinstitutionuid>_inbox in the cache sync directory holds a timestamp that
        // overrides the start. Its presence turns on syncInbox after error rows from that time on
        // are deleted. An unreadable value deletes the file and keeps the normal start.
        Path cacheSyncInboxPath = Paths.get(AsyncService.getCacheSyncDir().toString(), String.format("%s_inbox", institution.getVxinstitutionuid()));
        if (Files.exists(cacheSyncInboxPath)) {
            try {
                lastTimestamp = LocalDateTime.parse(new String(Files.readAllBytes(cacheSyncInboxPath), UTF_8));
                syncInbox = true;
                repositoryBase.deleteErrorsFromInbox(lastTimestamp);
            } catch (Exception e) {
                logger.error("Inbox - nelze získat timestamp pro synchronizaci");
                try {
                    Files.deleteIfExists(cacheSyncInboxPath);
                } catch (IOException ignore) {
                }
            }
        }
        // The start time is converted to UTC before it is passed to the paging calls.
        lastTimestamp = Converters.convertToUtc(lastTimestamp);
        List<SecureMailModel> inboxItems = new ArrayList<>();
        int startAt = 0;
        // Paging: the first page is fetched and, only when it is full, further pages follow until
        // one comes back empty. For example, 120 items take requests at offsets 0, 50, 100 and
        // 150, the last returning nothing; a first page shorter than 50 ends paging with no second
        // request.
        List<SecureMailModel> inboxModel = clickboxRestApiService.getMailsFromBox(user.getJSessionId(), EmailBox.INBOX.name(), lastTimestamp, startAt, MAX_RESULTS).getSecureMailModels();
        if (!inboxModel.isEmpty()) {
            inboxItems.addAll(inboxModel);
        }
        startAt += MAX_RESULTS;
        if (inboxModel.size() == MAX_RESULTS) {
            do {
                inboxModel = clickboxRestApiService.getMailsFromBox(user.getJSessionId(), EmailBox.INBOX.name(), lastTimestamp, startAt, MAX_RESULTS).getSecureMailModels();
                if (!inboxModel.isEmpty()) {
                    inboxItems.addAll(inboxModel);
                }
                startAt += MAX_RESULTS;
            } while (!inboxModel.isEmpty());
        }
        // The fix flag is written after fetching, so later runs start from the stored timestamp
        // instead of ZERO_TIME.
        if (fixInbox.isEmpty()) {
            Config.modifyInstitutionConfigProperty(institutionConfig, "fix", "inbox", "1");
        }
        List<String> deliveryReferences = new ArrayList<>();
        List<MailUserMappingDto> messagesStatusUpdate = new ArrayList<>();
        // Items are processed in reverse of the fetched order. Status changes and delivery note
        // references are collected here for batch calls after the loop.
        for (int i = inboxItems.size() - 1; i >= 0; i--) {
            SecureMailModel secureMailModel = inboxItems.get(i);
            String serviceType = secureMailModel.getSecureMail().getServiceType();
            if (serviceType.contains("delivery")) {
                deliveryReferences.add(secureMailModel.getSecureMail().getReference());
                try {
                    // Delivery note service types have the form
                    // "<epochSeconds>.delivery@<reference>", the same form built for outgoing
                    // notes further down. "123.delivery@abc", for example, yields the reference
                    // "abc" and a time 123 seconds after the epoch.
                    String deliveryReference = serviceType.substring(serviceType.indexOf("@") + 1);
                    OutboxInfo outboxInfo = new OutboxInfo();
                    outboxInfo.setReference(deliveryReference);
                    outboxInfo.setStatus(OutboxStatus.DELIVERED);
                    // indexOf(".") > 0 requires a non-empty text before the first dot; a type
                    // without one falls back to the note's own send time. The epoch value is
                    // turned into Europe/Berlin wall-clock time.
                    if (serviceType.indexOf(".") > 0) {
                        long instantTime = Long.parseLong(serviceType.substring(0, serviceType.indexOf(".")));
                        LocalDateTime ldt = LocalDateTime.ofInstant(Instant.ofEpochSecond(instantTime), ZoneId.of("Europe/Berlin"));
                        outboxInfo.setStatusDate(ldt);
                    } else {
                        outboxInfo.setStatusDate(Converters.zdtToLocal(secureMailModel.getSecureMail().getSendOn()));
                    }
                    // Looks up the sent message for this mailbox. When it is absent locally, a "W"
                    // queue entry carries the reference, the timestamp, the AIS data and the
                    // institution, so the status can be handled from the queue.
                    List<Outbox> outboxList = repositoryBase.getOutboxByReference(user.getEmail(), deliveryReference);
                    if (outboxList.isEmpty()) {
                        // neexistuje reference odeslané zprávy -> přidání do fronty
                        Map<String, String> request = new HashMap<>();
                        request.put("reference", outboxInfo.getReference());
                        request.put("timestamp", outboxInfo.getStatusDate().toString());
                        request.put("aistype", aisInfoDto.getAisType());
                        request.put("aisurl", aisInfoDto.getAisUrl());
                        request.put("institution", institution.getVxinstitutionuid());
                        Queue queue = new Queue();
                        queue.setType("W");
                        queue.setRequest(new Gson().toJson(request).getBytes());
                        repositoryBase.addToQueue(queue);
                    } else {
                        // For MEDICUS the delivery time is also written into the Medicus outbound
                        // table, before the repository status row is added.
                        if (aisInfoDto.getAisType().equalsIgnoreCase("MEDICUS")) {
                            doMedicusSetDelivery(aisInfoDto, outboxInfo);
                        }
                        repositoryBase.addToOutboxInfo(outboxInfo, outboxList.get(0).isDasta());
                        // The server mapping is set to "delivered@<LocalDateTime text>", the form
                        // that downloadOutbox parses after the @. When the first mapping returned
                        // is the RECEIVER one, the second mapping is updated instead.
                        MailUserMappingDto[] mailStatus = clickboxRestApiService.getMailStatus(user.getJSessionId(), deliveryReference);
                        if (Objects.nonNull(mailStatus) && mailStatus.length > 0) {
                            MailUserMappingDto mailUserMappingDto = mailStatus[0];
                            if (mailUserMappingDto.getType().equals(SecureMailType.RECEIVER)) {
                                mailUserMappingDto = mailStatus[1];
                            }
                            mailUserMappingDto.setServiceStatus(String.format("delivered@%s", outboxInfo.getStatusDate()));
                            messagesStatusUpdate.add(mailUserMappingDto);
                        }
                    }
                } catch (Exception e) {
                    logger.error("Inbox - chyba při smazání zprávy o doručení - " + e.getMessage());
                }
            } else {
                // An ordinary message is imported only when its reference is not yet in the
                // repository; an existing reference goes straight to the sync step.
                if (repositoryBase.countInboxReference(secureMailModel.getSecureMail().getReference()) == 0) {
                    Inbox inbox = new Inbox();
                    inbox.setReference(secureMailModel.getSecureMail().getReference());
                    inbox.setTransaction(secureMailModel.getSecureMail().getTransaction());
                    // pokus o dohledání cgmNumber odesílatele
                    inbox.setSender(secureMailModel.getSecureMail().getSenderMail());
                    List<Participants> participants = new ArrayList<>();
                    // The sender's cgmnumber is looked up by email in the cached participants. On
                    // a miss, the participant directory is downloaded and cached again and the
                    // lookup is repeated. Test institutions skip both steps, which leaves
                    // participants empty.
                    if (!institution.isTest()) {
                        participants = repositoryBase.getParticipantsByEmail(inbox.getSender(), false);
                        if (!participants.isEmpty()) {
                            inbox.setSenderCgmnumber(participants.get(0).getCgmnumber());
                        } else {
                            GrinderConnector gc = new GrinderConnector();
                            gc.downloadParticipantDirectory();
                            GrinderConnector.cacheParticipants(repositoryBase);
                            participants = repositoryBase.getParticipantsByEmail(inbox.getSender(), institution.isTest());
                            if (!participants.isEmpty()) {
                                inbox.setSenderCgmnumber(participants.get(0).getCgmnumber());
                            }
                        }
                    }
                    inbox.setReceiver(user.getEmail());
                    inbox.setMetadata(secureMailModel.getSecureMail().getMetaData());
                    // Metadata arrives encrypted under a session key. After decryption it is
                    // stored as Base64 of the metadata JSON and the key is cleared. If decryption
                    // fails, the encrypted form is kept and the row is flagged as an error.
                    inbox.setMetakey(secureMailModel.getSessionKey().getCryptedSessionKey());
                    inbox.setDate(Converters.zdtToLocal(secureMailModel.getSecureMail().getSendOn()));
                    boolean isOK = false;
                    try {
                        MetaDataDto metaData = clickboxRestApiService.decryptMail(inbox.getMetakey(), inbox.getMetadata(), user.getPrivateKey());
                        inbox.setMetadata(new String(Base64.getEncoder().encode(new Gson().toJson(metaData).getBytes()), UTF_8));
                        inbox.setMetakey(null);
                    } catch (Exception e) {
                        inbox.setError(true);
                        logger.error(String.format("downloadInbox - chyba při stažení/dešifrování metadat zprávy %s: %s", secureMailModel.getSecureMail().getReference(), e.getMessage()));
                    }
                    try {
                        // MEDICUS installations hand the message to doMedicus, which stores it and
                        // writes it into the Medicus inbound table. Other AIS types download and
                        // route the attachments through downloadAttachmentsFromInbox, which stores
                        // the inbox row.
                        if (aisInfoDto.getAisType().equalsIgnoreCase("MEDICUS")) {
                            isOK = doMedicus(institution, aisInfoDto, inbox, user, inboxPath, secureMailModel, clickboxService, clickboxRestApiService, false);
                        } else {
                            isOK = downloadAttachmentsFromInbox(aisInfoDto, inbox, user, secureMailModel, clickboxRestApiService, institutionConfig, standalone);
                        }
                    } catch (Exception e) {
                        inbox.setError(true);
                        logger.error(String.format("downloadInbox - chyba při stažení/dešifrování příloh zprávy %s: %s", secureMailModel.getSecureMail().getReference(), e.getMessage()));
                    }
                    // Any failed step leaves an error row, and isOK stays false, which also
                    // suppresses the delivery note below.
                    if (!isOK) {
                        inbox.setError(true);
                        logger.error(String.format("downloadInbox - chyba při stažení/dešifrování příloh zprávy %s", secureMailModel.getSecureMail().getReference()));
                    }
                    // The receiver mapping is set to "received" and queued for the batch update. A
                    // mapping already marked received clears isOK, so no further delivery note is
                    // sent for that message.
                    List<MailUserMappingDto> mappings = secureMailModel.getSecureMail().getMailUserMappingDtos().stream().filter(x -> x.getType().equals(SecureMailType.RECEIVER)).collect(Collectors.toList());
                    if (!mappings.isEmpty()) {
                        MailUserMappingDto mapping = mappings.get(0);
                        if (Objects.isNull(mapping.getServiceStatus())) {
                            mapping.setServiceStatus("received");
                            messagesStatusUpdate.add(mapping);
                        } else {
                            if (mapping.getServiceStatus().equalsIgnoreCase("received")) {
                                isOK = false; // už přijatá
                            } else {
                                mapping.setServiceStatus("received");
                                messagesStatusUpdate.add(mapping);
                            }
                        }
                    }
                    // odeslání doručenky
                    boolean sendDeliveryNotes = false;
                    // A delivery note is built only after a successful import outside the
                    // first-run history import. With no sender participant (a test institution or
                    // an unknown sender), a note with placeholder names is always queued;
                    // otherwise a note is queued only when the sender's Clickbox entry has
                    // delivery "1".
                    if (!fixEmpty && isOK) {
                        String reference = UUID.randomUUID().toString();
                        SendMailRequest sendMailRequest = new SendMailRequest();
                        sendMailRequest.setReference(reference);
                        sendMailRequest.setTransaction(reference);
                        sendMailRequest.setSender(user.getEmail());
                        sendMailRequest.setReceiver(secureMailModel.getSecureMail().getSenderMail());
                        if (participants.isEmpty()) {
                            sendMailRequest.setReceiverfirstname("Testovací");
                            sendMailRequest.setReceiverlastname("Příjemce");
                            sendMailRequest.setSenderfirstname("Testovací");
                            sendMailRequest.setSenderlastname("Odesílatel");
                            sendDeliveryNotes = true; // zaslání testovací doručenky
                        } else {
                            // zjisti jestli příjemce chce doručenky
                            Participant senderParticipantInfo = getParticipantInfo(participants.get(0).getCgmnumber(), null, null, null);
                            if (Objects.nonNull(senderParticipantInfo) && Objects.nonNull(senderParticipantInfo.getClickbox()) && Objects.nonNull(senderParticipantInfo.getClickbox().getDelivery())) {
                                sendDeliveryNotes = senderParticipantInfo.getClickbox().getDelivery().equals("1");
                            }
                            if (sendDeliveryNotes) {
                                sendMailRequest.setReceiverfirstname(participants.get(0).getZarizeni());
                                sendMailRequest.setReceiverlastname(participants.get(0).getPracoviste());
                                participants.clear();
                                // The list is reused for this institution's own entry to fill in
                                // the sender names. Without that entry the names stay unset.
                                participants = repositoryBase.getParticipantsByEmail(user.getEmail(), institution.isTest());
                                if (!participants.isEmpty()) {
                                    sendMailRequest.setSenderfirstname(participants.get(0).getZarizeni());
                                    sendMailRequest.setSenderlastname(participants.get(0).getPracoviste());
                                }
                            }
                        }
                        if (sendDeliveryNotes) {
                            // sestavení doručenky a přidání do fronty
                            sendMailRequest.setSendergender("U");
                            sendMailRequest.setReceivergender("U");
                            sendMailRequest.setLanguage(institution.getLanguage());
                            sendMailRequest.setVxinstitutionuid(institution.getVxinstitutionuid());
                            sendMailRequest.setInstitutionkey(institution.getInstitutionkey());
                            // The type encodes the current epoch seconds and the received
                            // message's reference, the same form the delivery branch above parses
                            // on the receiving side.
                            sendMailRequest.setType(String.format("%s.%s@%s", Instant.now().getEpochSecond(), "delivery", secureMailModel.getSecureMail().getReference()));
                            sendMailRequest.setSubject(String.format("%s: %s", "DORUČENO", secureMailModel.getSecureMail().getReference()));
                            // The note's body lists the names of the attachments stored under that
                            // reference, or stays empty when none were stored.
                            List<Attachments> attachments = repositoryBase.getAttachmentsByReference(secureMailModel.getSecureMail().getReference());
                            if (attachments.isEmpty()) {
                                sendMailRequest.setText("");
                            } else {
                                List<String> fileNames = new ArrayList<>();
                                attachments.forEach(a -> fileNames.add(a.getName()));
                                sendMailRequest.setText(HtmlCreator.createHtmlListOfAttachments(fileNames));
                            }
                            // Queued as type "D", so the note is sent through the queue and
                            // downloadInbox makes no send call itself.
                            Queue queue = new Queue();
                            queue.setRequest(new Gson().toJson(sendMailRequest).getBytes());
                            queue.setType("D");
                            repositoryBase.addToQueue(queue);
                        }
                    }
                }
                // With a sync marker present, each ordinary MEDICUS item in the window is passed
                // again through doMedicus with syncMedicus set, which skips the repository
                // inserts. doMedicus writes the Medicus inbound row only for references it does
                // not yet hold, so a message imported just above is not added twice.
                if (syncInbox) {
                    if (aisInfoDto.getAisType().equalsIgnoreCase("MEDICUS")) {
                        // A fresh Inbox is built from the server copy, because the one created
                        // above exists only for references that were not yet stored.
                        Inbox inbox = new Inbox();
                        inbox.setReference(secureMailModel.getSecureMail().getReference());
                        inbox.setTransaction(secureMailModel.getSecureMail().getTransaction());
                        inbox.setSender(secureMailModel.getSecureMail().getSenderMail());
                        if (!institution.isTest()) {
                            List<Participants> participants = repositoryBase.getParticipantsByEmail(inbox.getSender(), false);
                            if (!participants.isEmpty()) {
                                inbox.setSenderCgmnumber(participants.get(0).getCgmnumber());
                            } else {
                                GrinderConnector gc = new GrinderConnector();
                                gc.downloadParticipantDirectory();
                                GrinderConnector.cacheParticipants(repositoryBase);
                                participants = repositoryBase.getParticipantsByEmail(inbox.getSender(), institution.isTest());
                                if (!participants.isEmpty()) {
                                    inbox.setSenderCgmnumber(participants.get(0).getCgmnumber());
                                }
                            }
                        }
                        inbox.setReceiver(user.getEmail());
                        inbox.setMetadata(secureMailModel.getSecureMail().getMetaData());
                        inbox.setMetakey(secureMailModel.getSessionKey().getCryptedSessionKey());
                        inbox.setDate(Converters.zdtToLocal(secureMailModel.getSecureMail().getSendOn()));
                        boolean isOK = false;
                        try {
                            MetaDataDto metaData = clickboxRestApiService.decryptMail(inbox.getMetakey(), inbox.getMetadata(), user.getPrivateKey());
                            inbox.setMetadata(new String(Base64.getEncoder().encode(new Gson().toJson(metaData).getBytes()), UTF_8));
                            inbox.setMetakey(null);
                        } catch (Exception e) {
                            inbox.setError(true);
                            logger.error(String.format("downloadInbox - chyba při stažení/dešifrování metadat zprávy %s: %s", secureMailModel.getSecureMail().getReference(), e.getMessage()));
                        }
                        try {
                            isOK = doMedicus(institution, aisInfoDto, inbox, user, inboxPath, secureMailModel, clickboxService, clickboxRestApiService, true);
                        } catch (Exception e) {
                            inbox.setError(true);
                            logger.error(String.format("downloadInbox - chyba při stažení/dešifrování příloh zprávy %s: %s", secureMailModel.getSecureMail().getReference(), e.getMessage()));
                        }
                        if (!isOK) {
                            inbox.setError(true);
                            logger.error(String.format("downloadInbox - chyba při stažení/dešifrování příloh zprávy %s", secureMailModel.getSecureMail().getReference()));
                        }
                    }
                }
            }
        }
        // Status changes for received messages and for delivered sent messages go to the server in
        // one call. A failure is logged and the changes are not retried in this run.
        if (!messagesStatusUpdate.isEmpty()) {
            try {
                clickboxRestApiService.updateMailStatus(messagesStatusUpdate, user.getJSessionId());
            } catch (Exception e) {
                logger.error("Inbox - nelze změnit status zpráv");
            }
        }
        // Consumed delivery notes are moved to the trash on the receiver side;
        // removeDeliveryNotesFromTrash deletes them from there.
        if (!deliveryReferences.isEmpty()) {
            try {
                DeleteEmailModel deleteEmailModel = new DeleteEmailModel();
                deleteEmailModel.setReferences(deliveryReferences);
                deleteEmailModel.setSecureMailType(SecureMailType.RECEIVER);
                clickboxRestApiService.moveToTrash(deleteEmailModel, user.getJSessionId());
            } catch (Exception e) {
                logger.error("Inbox - nelze smazat doručenky");
            }
        }
        // The sync marker is used once: it is deleted after the run, and the cache sync directory
        // is deleted too when no other marker remains in it.
        if (syncInbox) {
            try {
                Files.deleteIfExists(cacheSyncInboxPath);
                if (FileUtils.isEmptyDirectory(AsyncService.getCacheSyncDir().toFile())) {
                    FileUtils.deleteDirectory(AsyncService.getCacheSyncDir().toFile());
                }
            } catch (IOException e) {
                logger.error("Inbox - nelze smazat synchronizační soubor " + cacheSyncInboxPath.getFileName().toString());
            }
        }
    }

    /**
     * Mirrors the remote outbox into the repository. It pages from the start timestamp the same
     * way downloadInbox does, trashes delivery notes this mailbox sent, and imports each unknown
     * sent message with its decrypted metadata, receiver cgmnumber and attachments. Status rows
     * follow the server's view: a message becomes DELIVERED when its sender-side mapping carries
     * "delivered@<time>".
     */
    public void downloadOutbox(boolean isTest, AisInfoDto aisInfoDto, LoggedUserDto user, Path institutionConfig) {
        final RepositoryBase repositoryBase = aisInfoDto.getRepositoryBase();
        LocalDateTime lastTimestamp = repositoryBase.getOutboxLastTimestamp(user.getEmail());
        String fixOutbox = Config.getConfigVariable(institutionConfig, "fix", "outbox");
        // Same start rule as downloadInbox, using the fix outbox flag. The sync marker here is
        // named by the user's institution UID with an _outbox suffix.
        if (Objects.isNull(lastTimestamp) || fixOutbox.isEmpty()) {
            lastTimestamp = fixOutbox.isEmpty() ? LocalDateTime.parse(ZERO_TIME) : LocalDateTime.now().minusMonths(2);
        }
        // zjisti jestli existuje soubor pro synchronizaci
        boolean syncOutbox = false;
        Path cacheSyncOutboxPath = Paths.get(AsyncService.getCacheSyncDir().toString(), String.format("%s_outbox", user.getInstitutionUid()));
        if (Files.exists(cacheSyncOutboxPath)) {
            try {
                lastTimestamp = LocalDateTime.parse(new String(Files.readAllBytes(cacheSyncOutboxPath), UTF_8));
                syncOutbox = true;
                repositoryBase.deleteErrorsFromOutbox(lastTimestamp);
            } catch (Exception e) {
                logger.error("Outbox - nelze získat timestamp pro synchronizaci");
                try {
                    Files.deleteIfExists(cacheSyncOutboxPath);
                } catch (IOException ignore) {
                }
            }
        }
        lastTimestamp = Converters.convertToUtc(lastTimestamp);
        List<SecureMailModel> outboxItems = new ArrayList<>();
        int startAt = 0;
        List<SecureMailModel> outboxModel = clickboxRestApiService.getMailsFromBox(user.getJSessionId(), EmailBox.OUTBOX.name(), lastTimestamp, startAt, MAX_RESULTS).getSecureMailModels();
        if (!outboxModel.isEmpty()) {
            outboxItems.addAll(outboxModel);
        }
        startAt += MAX_RESULTS;
        // Paging works as in downloadInbox: more pages follow only after a full first page and
        // stop at the first empty one.
        if (outboxModel.size() == MAX_RESULTS) {
            do {
                outboxModel = clickboxRestApiService.getMailsFromBox(user.getJSessionId(), EmailBox.OUTBOX.name(), lastTimestamp, startAt, MAX_RESULTS).getSecureMailModels();
                if (!outboxModel.isEmpty()) {
                    outboxItems.addAll(outboxModel);
                }
                startAt += MAX_RESULTS;
            } while (!outboxModel.isEmpty());
        }
        if (fixOutbox.isEmpty()) {
            Config.modifyInstitutionConfigProperty(institutionConfig, "fix", "outbox", "1");
        }
        List<String> deliveryReferences = new ArrayList<>();
        for (int i = outboxItems.size() - 1; i >= 0; i--) {
            SecureMailModel secureMailModel = outboxItems.get(i);
            String serviceType = secureMailModel.getSecureMail().getServiceType();
            // Delivery notes sent from this mailbox are only collected for trashing and produce no
            // outbox rows.
            if (serviceType.contains("delivery")) {
                deliveryReferences.add(secureMailModel.getSecureMail().getReference());
            } else {
                // An unknown reference becomes an Outbox with status SEND at the server's send
                // time, and the OutboxInfo copy tracks the same status.
                if (repositoryBase.countOutboxReference(secureMailModel.getSecureMail().getReference()) == 0) {
                    LocalDateTime localDateTime = Converters.zdtToLocal(secureMailModel.getSecureMail().getSendOn());
                    Outbox outbox = new Outbox();
                    outbox.setSendDate(localDateTime);
                    outbox.setStatus(OutboxStatus.SEND);
                    OutboxInfo outboxInfo = new OutboxInfo();
                    outboxInfo.setReference(secureMailModel.getSecureMail().getReference());
                    outboxInfo.setStatus(OutboxStatus.SEND);
                    outboxInfo.setStatusDate(localDateTime);
                    MetaDataDto metaDataDto = null;
                    try {
                        metaDataDto = clickboxRestApiService.decryptMail(secureMailModel.getSessionKey().getCryptedSessionKey(), secureMailModel.getSecureMail().getMetaData(), user.getPrivateKey());
                        // The first To address of the decrypted metadata is taken as the receiver.
                        // On failure the row and its status copy are marked ERROR.
                        outbox.setReceiver(metaDataDto.getTo().get(0));
                    } catch (Exception e) {
                        logger.error(String.format("downloadOutbox - chyba při stažení/dešifrování zprávy %s: %s", secureMailModel.getSecureMail().getReference(), e.getMessage()));
                        outbox.setMetakey(null);
                        outbox.setMetadata("Zprávu nelze dešifrovat");
                        outbox.setStatus(OutboxStatus.ERROR);
                        outboxInfo.setStatus(OutboxStatus.ERROR);
                    }
                    // The receiver cgmnumber lookup works as in downloadInbox, except that a
                    // failed directory download is ignored and the cgmnumber stays unset.
                    if (!isTest) {
                        List<Participants> participants = repositoryBase.getParticipantsByEmail(outbox.getReceiver(), false);
                        if (!participants.isEmpty()) {
                            outbox.setReceiverCgmnumber(participants.get(0).getCgmnumber());
                        } else {
                            GrinderConnector gc = new GrinderConnector();
                            try {
                                gc.downloadParticipantDirectory();
                                GrinderConnector.cacheParticipants(repositoryBase);
                                participants = repositoryBase.getParticipantsByEmail(outbox.getReceiver(), false);
                                if (!participants.isEmpty()) {
                                    outbox.setReceiverCgmnumber(participants.get(0).getCgmnumber());
                                }
                            } catch (Exception ignore) {
                            }
                        }
                    }
                    outbox.setReference(secureMailModel.getSecureMail().getReference());
                    outbox.setTransaction(secureMailModel.getSecureMail().getTransaction());
                    outbox.setSender(secureMailModel.getSecureMail().getSenderMail());
                    outbox.setMetadata(secureMailModel.getSecureMail().getMetaData());
                    outbox.setMetakey(secureMailModel.getSessionKey().getCryptedSessionKey());
                    // Decrypted metadata replaces the encrypted text as Base64 JSON, and the
                    // session key is dropped. Without decrypted metadata, the encrypted metadata
                    // and the key are kept.
                    if (Objects.nonNull(metaDataDto)) {
                        outbox.setMetadata(new String(Base64.getEncoder().encode(new Gson().toJson(metaDataDto).getBytes()), UTF_8));
                        outbox.setMetakey(null);
                    }
                    // Downloads and parses the attachments and stores the outbox row. It may
                    // switch the row to ERROR when no attachments can be fetched.
                    downloadAttachmentsFromOutbox(aisInfoDto, outbox, user, secureMailModel.getSecureMail(), metaDataDto, clickboxRestApiService);
                    // On the first full-history run no OutboxInfo history row is added, only the
                    // status update below. Later runs record a SEND or ERROR history row as well.
                    if (!fixOutbox.isEmpty()) {
                        aisInfoDto.getRepositoryBase().addToOutboxInfo(outboxInfo, outbox.isDasta());
                    }
                    aisInfoDto.getRepositoryBase().updateOutboxStatus(secureMailModel.getSecureMail().getReference(), outboxInfo.getStatus(), localDateTime, outbox.isDasta());
                    // The sender-side mapping is the first one unless that one is RECEIVER, in
                    // which case the second is used. Its status text, written by downloadInbox as
                    // "delivered@<LocalDateTime>", supplies the delivery date; the part after the
                    // @ must be an ISO local date-time for LocalDateTime.parse.
                    if (Objects.nonNull(secureMailModel.getSecureMail().getMailUserMappingDtos()) && !secureMailModel.getSecureMail().getMailUserMappingDtos().isEmpty()) {
                        String serviceStatus = secureMailModel.getSecureMail().getMailUserMappingDtos().get(0).getServiceStatus();
                        if (secureMailModel.getSecureMail().getMailUserMappingDtos().get(0).getType().equals(SecureMailType.RECEIVER)) {
                            serviceStatus = secureMailModel.getSecureMail().getMailUserMappingDtos().get(1).getServiceStatus();
                        }
                        if (Objects.nonNull(serviceStatus) && serviceStatus.contains("delivered")) {
                            LocalDateTime deliveryDate = LocalDateTime.parse(serviceStatus.substring(serviceStatus.indexOf("@") + 1));
                            outbox.setDeliveryDate(deliveryDate);
                            outbox.setStatus(OutboxStatus.DELIVERED);
                            outboxInfo.setStatus(OutboxStatus.DELIVERED);
                            outboxInfo.setStatusDate(deliveryDate);
                            aisInfoDto.getRepositoryBase().addToOutboxInfo(outboxInfo, outbox.isDasta());
                            aisInfoDto.getRepositoryBase().updateOutboxStatus(secureMailModel.getSecureMail().getReference(), outboxInfo.getStatus(), deliveryDate, outbox.isDasta());
                        }
                    }
                }
            }
        }
        if (!deliveryReferences.isEmpty()) {
            try {
                DeleteEmailModel deleteEmailModel = new DeleteEmailModel();
                deleteEmailModel.setReferences(deliveryReferences);
                deleteEmailModel.setSecureMailType(SecureMailType.SENDER);
                clickboxRestApiService.moveToTrash(deleteEmailModel, user.getJSessionId());
            } catch (Exception e) {
                logger.error("Outbox - nelze smazat doručenky");
            }
        }
        if (syncOutbox) {
            try {
                Files.deleteIfExists(cacheSyncOutboxPath);
                if (FileUtils.isEmptyDirectory(AsyncService.getCacheSyncDir().toFile())) {
                    FileUtils.deleteDirectory(AsyncService.getCacheSyncDir().toFile());
                }
            } catch (IOException e) {
                logger.error("Outbox - nelze smazat synchronizační soubor " + cacheSyncOutboxPath.getFileName().toString());
            }
        }
    }

    /**
     * Deletes delivery notes from the trash, looking only at the first 25 trash items after
     * lastTrashDate, or after a fixed start timestamp when no date is given. When at least one
     * note was found, returns the send time of the first fetched item, which the reverse loop
     * visits last; otherwise returns two months before now. A failed delete is logged and the
     * timestamp is still returned.
     */
    public LocalDateTime removeDeliveryNotesFromTrash(LoggedUserDto user, LocalDateTime lastTrashDate) {
        LocalDateTime lastTimestamp = Objects.isNull(lastTrashDate) ? Converters.convertToUtc(LocalDateTime.parse("2022-09-01T01:01:01")) : Converters.convertToUtc(lastTrashDate);
        List<SecureMailModel> trashItems = new ArrayList<>();
        // A single page of 25 is read, so notes beyond the first 25 trash items are not seen in
        // this call.
        List<SecureMailModel> trashModel = clickboxRestApiService.getMailsFromBox(user.getJSessionId(), EmailBox.TRASH.name(), lastTimestamp, 0, 25).getSecureMailModels();
        if (!trashModel.isEmpty()) {
            trashItems.addAll(trashModel);
        }
        String references = "";
        // Reset to the caller's value; each loop pass overwrites it, so the item at index 0
        // decides the result.
        lastTimestamp = lastTrashDate;
        for (int i = trashItems.size() - 1; i >= 0; i--) {
            SecureMailModel secureMailModel = trashItems.get(i);
            String serviceType = secureMailModel.getSecureMail().getServiceType();
            lastTimestamp = Converters.zdtToLocal(secureMailModel.getSecureMail().getSendOn());
            if (serviceType.contains("delivery")) {
                // References are joined as "a&reference=b", the same query form that
                // updateInboxReadDate builds.
                references = references.isEmpty() ? secureMailModel.getSecureMail().getReference() : String.format("%s&reference=%s", references, secureMailModel.getSecureMail().getReference());
            }
        }
        if (references.isEmpty()) {
            return LocalDateTime.now().minusMonths(2);
        }
        try {
            clickboxRestApiService.deleteTrash(user.getJSessionId(), references);
        } catch (Exception e) {
            logger.error("Outbox - chyba při smazání zprávy o doručení z koše - " + e.getMessage());
        }
        return lastTimestamp;
    }

    /**
     * Runs one outbox file through the type and size checks and sendOutbox, then moves it by the
     * result: 0 goes to the dated Archive directory, or to Error if archiving fails; 1 goes to the
     * dated Error directory; 2 stays in place. A file whose size cannot be read also stays in
     * place. Returns false only for result -1, the client or authorization failure.
     */
    public boolean sendOutboxFile(Path institutionConfig, Path filePath, LoggedUserDto user, String forwardReceiver, boolean isTest, List<ContactDto> contacts) {
        // kontrola typu souboru
        String fileExt = FilenameUtils.getExtension(filePath.toString()).toUpperCase();
        // Only XML and PDF are accepted. A rejected file gets an error row, is moved to Error, and
        // the method returns true.
        if (Arrays.stream(ALLOWED_FILE_TYPES).noneMatch(s -> s.equals(fileExt))) {
            logger.error(String.format("sendOutboxFile - nepovolený typ souboru %s", filePath));
            addOutboxError(filePath, String.format("Nepovolený typ souboru (%s)", fileExt));
            moveToDirectory("Error", institutionConfig, filePath, filePath.getFileName());
            return true;
        }
        try {
            // validate fileSize - MAX 10MB
            if (Files.size(filePath) > MAX_FILE_SIZE) {
                logger.error(String.format("sendOutboxFile - překročena povolená velikost 10 MB u souboru %s", filePath));
                addOutboxError(filePath, "Překročena povolená velikost 10 MB");
                moveToDirectory("Error", institutionConfig, filePath, filePath.getFileName());
                return true;
            }
        } catch (IOException e) {
            logger.error(String.format("sendOutboxFile - nelze určit velikost přílohy %s", filePath));
            return true;
        }
        // sendOutbox may already have rewritten the file or moved it to mnetout; only result codes
        // 0 and 1 move it afterwards.
        int retVal = this.sendOutbox(institutionConfig, filePath, user, forwardReceiver, isTest, contacts);
        if (retVal == 0) {
            // přesun do outbox/archive
            if (!moveToDirectory("Archive", institutionConfig, filePath, filePath.getFileName())) {
                moveToDirectory("Error", institutionConfig, filePath, filePath.getFileName());
            }
        } else if (retVal == 1) {
            // nevalidní -> přesun do outbox/chyby
            moveToDirectory("Error", institutionConfig, filePath, filePath.getFileName());
        }
        return retVal != -1;
    }

    /**
     * Writes an ERROR outbox row and a matching status row for a rejected file, keyed by a new
     * random reference and dated to whole seconds. The file name goes into metakey and the message
     * into metadata, but a parser "error" entry replaces the message with its text stripped of
     * square brackets; "[bad element]", for example, becomes "bad element". The file is parsed
     * again to set the DASTA flag, and any exception is only logged.
     */
    private void addOutboxError(Path pathToFile, String errStr) {
        try {
            String uid = UUID.randomUUID().toString();
            LocalDateTime date = LocalDateTime.now().withNano(0);
            Outbox outbox = new Outbox();
            outbox.setReference(uid);
            outbox.setTransaction(uid);
            outbox.setSendDate(date);
            outbox.setMetakey(pathToFile.getFileName().toString());
            outbox.setDasta(false);
            outbox.setStatus(OutboxStatus.ERROR);
            if (Objects.nonNull(errStr)) {
                outbox.setMetadata(errStr);
            }
            Map<String, Object> pd = parseDasta(pathToFile, false);
            if (Objects.nonNull(pd.get("error"))) {
                outbox.setMetadata(String.valueOf(pd.get("error")).replaceAll("\\[", "").replaceAll("]", ""));
            }
            if (Objects.nonNull(pd.get("report"))) {
                outbox.setDasta(true);
            }
            repositoryBase.addToOutbox(outbox);
            OutboxInfo outboxInfo = new OutboxInfo();
            outboxInfo.setReference(uid);
            outboxInfo.setStatus(OutboxStatus.ERROR);
            outboxInfo.setStatusDate(date);
            repositoryBase.addToOutboxInfo(outboxInfo, outbox.isDasta());
        } catch (Exception e) {
            logger.error("addOutboxError - " + e.getMessage());
        }
    }

    /**
     * Downloads a message's attachments into worker_in/inbox-<reference>, retrying once after 15
     * seconds when the first attempt returns null, parses each file, and stores the inbox row. In
     * standalone mode files are also limited to XML and PDF and routed: first by sender cgmnumber
     * through the incoming map, then by extension through the extension map, otherwise to the
     * configured Inbox directory. The finally block deletes the temporary directory together with
     * any file not moved out. Returns true only when the row was stored without an error flag.
     */
    private boolean downloadAttachmentsFromInbox(AisInfoDto aisInfoDto, Inbox inbox, LoggedUserDto user, SecureMailModel secureMailModel, ClickboxRestApiService clickboxRestApiService, Path institutionConfig, boolean standalone) {
        final Path referencePath = Paths.get(dirWorkerIn.toString(), String.format("inbox-%s", inbox.getReference()));
        try {
            if (Files.notExists(referencePath)) {
                Files.createDirectory(referencePath);
            }
            if (Files.exists(referencePath)) {
                // Maps each message reference to a list of maps from attachment reference to the
                // downloaded file's path.
                Map<String, List<Map<String, Path>>> files = clickboxRestApiService.downloadFilesFromMessage(referencePath, user, secureMailModel);
                if (Objects.isNull(files)) {
                    // The 15-second sleep blocks the calling thread before the single retry.
                    Thread.sleep(15000);
                    files = clickboxRestApiService.downloadFilesFromMessage(referencePath, user, secureMailModel);
                }
                // Both maps come from config sections: extension maps a file extension to a target
                // directory, and incoming maps a sender cgmnumber to one.
                Map<String, String> extensions = Config.getConfigVariablesByName(institutionConfig, "extension");
                Map<String, String> incoming = Config.getConfigVariablesByName(institutionConfig, "incoming");
                // Starts from the server service type "dasta" and becomes true when any attachment
                // parses as DASTA.
                AtomicBoolean isDasta = new AtomicBoolean(secureMailModel.getSecureMail().getServiceType().equalsIgnoreCase("dasta"));
                if (Objects.nonNull(files)) {
                    files.forEach((reference, attachments) -> attachments.forEach(attachment -> attachment.forEach((attachmentReference, filePath) -> {
                        // kontrola přípony souboru
                        String fileExt = FilenameUtils.getExtension(filePath.toString()).toUpperCase();
                        // Files of other types go to the Error directory without being parsed or
                        // recorded.
                        if (standalone && Arrays.stream(ALLOWED_FILE_TYPES).noneMatch(s -> s.equals(fileExt))) {
                            logger.error(String.format("inbox-incoming: Neplatný typ souboru %s", filePath.getFileName()));
                            moveToDirectory("Error", institutionConfig, filePath, filePath.getFileName());
                        } else {
                            // Parsing runs before routing, because routing moves the file away
                            // from this path.
                            Dasta dasta = parseAttachment(aisInfoDto, reference, attachmentReference, filePath, inbox.getDate(), true, false);
                            if (Objects.nonNull(dasta)) {
                                isDasta.getAndSet(true);
                            }
                            if (standalone) {
                                AtomicBoolean isProcessed = new AtomicBoolean(false);
                                // incoming CGM numbers check
                                if (!incoming.isEmpty()) {
                                    if (!isProcessed.get()) {
                                        incoming.forEach((sender, targetDir) -> {
                                            if (Objects.nonNull(inbox.getSenderCgmnumber())) {
                                                if (inbox.getSenderCgmnumber().equals(sender)) {
                                                    if (!Files.exists(Paths.get(targetDir))) {
                                                        try {
                                                            Files.createDirectory(Paths.get(targetDir));
                                                        } catch (IOException e1) {
                                                            logger.error(String.format("inbox-incoming: Nelze vytvořit adresář %s", targetDir));
                                                        }
                                                    }
                                                    if (Files.exists(Paths.get(targetDir)) && Files.exists(filePath)) {
                                                        moveFile(filePath, targetDir, String.valueOf(filePath.getFileName()));
                                                        isProcessed.getAndSet(true);
                                                    } else {
                                                        logger.error(String.format("inbox-incoming: Nelze uložit soubor %s do %s", filePath.getFileName(), targetDir));
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                                if (!extensions.isEmpty()) {
                                    // ext check
                                    if (!isProcessed.get()) {
                                        extensions.forEach((extension, targetDir) -> {
                                            // Extension keys compare case-insensitively; a key
                                            // pdf, for example, matches "scan.PDF".
                                            if (FilenameUtils.getExtension(filePath.toString()).equalsIgnoreCase(extension)) {
                                                if (!Files.exists(Paths.get(targetDir))) {
                                                    try {
                                                        Files.createDirectory(Paths.get(targetDir));
                                                    } catch (IOException e1) {
                                                        logger.error(String.format("inbox-extensions: Nelze vytvořit adresář %s", targetDir));
                                                    }
                                                }
                                                if (Files.exists(Paths.get(targetDir)) && Files.exists(filePath)) {
                                                    moveFile(filePath, targetDir, String.valueOf(filePath.getFileName()));
                                                    isProcessed.getAndSet(true);
                                                } else {
                                                    logger.error(String.format("inbox-extensions: Nelze uložit soubor %s do %s", filePath.getFileName(), targetDir));
                                                }
                                            }
                                        });
                                    }
                                }
                                // Files that no map routed go to the configured Inbox directory.
                                // If that move fails, they stay in the temporary directory and are
                                // deleted with it.
                                if (!isProcessed.get()) {
                                    moveToDirectory("Inbox", institutionConfig, filePath, filePath.getFileName());
                                }
                            }
                        }
                    })));
                } else {
                    // No files after the retry flags the row as an error, but the row is still
                    // stored.
                    inbox.setError(true);
                }
                final RepositoryBase repositoryBase = aisInfoDto.getRepositoryBase();
                inbox.setDasta(isDasta.get());
                repositoryBase.addToInbox(inbox);
                // DELIVERY
                if (standalone) {
                    // In standalone mode the receiver's delivery date is set to the current time
                    // through updateInboxDeliveryDate, after the row is stored.
                    repositoryBase.updateInboxDeliveryDate(inbox.getReceiver(), LocalDateTime.now());
                }
                // An error flag set earlier by downloadInbox, for example after a failed metadata
                // decryption, also makes this false.
                return !inbox.isError();
            } else {
                logger.error("Adresář pro INBOX neexistuje");
            }
        } catch (Exception e) {
            logger.error("downloadAttachmentsFromInbox - " + e.getMessage() + " user: " + user.getInstitutionUid());
        } finally {
            // delete temp files
            try {
                FileUtils.deleteDirectory(referencePath.toFile());
            } catch (IOException e) {
                logger.error(String.format("Nelze smazat dočasný adresář %s", referencePath));
            }
        }

        return false;
    }

    /**
     * Runs the same download-and-parse cycle for a sent message under
     * worker_out/outbox-<reference>, then stores the Outbox row with its DASTA flag. The first
     * download needs decrypted metadata: without it that call is skipped, and after a 15-second
     * wait one call is made with null metadata. When no files arrive, the row is stored as ERROR
     * with its metakey cleared, and CLICKBOX installations also get an error text as metadata. The
     * finally block deletes the temporary files.
     */
    private void downloadAttachmentsFromOutbox(AisInfoDto aisInfoDto, Outbox outbox, LoggedUserDto user, SecureMailDto secureMailDto, MetaDataDto metaDataDto, ClickboxRestApiService clickboxRestApiService) {
        final Path referencePath = Paths.get(dirWorkerOut.toString(), String.format("outbox-%s", outbox.getReference()));
        try {
            if (Files.notExists(referencePath)) {
                Files.createDirectory(referencePath);
            }
            if (Files.exists(referencePath)) {
                Map<String, List<Map<String, Path>>> files = null;
                if (Objects.nonNull(metaDataDto)) {
                    files = clickboxRestApiService.downloadFilesFromOutboxMessage(referencePath, user, secureMailDto, metaDataDto);
                }
                if (Objects.isNull(files)) {
                    Thread.sleep(15000);
                    files = clickboxRestApiService.downloadFilesFromOutboxMessage(referencePath, user, secureMailDto, metaDataDto);
                }
                AtomicBoolean isDasta = new AtomicBoolean(secureMailDto.getServiceType().equalsIgnoreCase("dasta"));
                if (Objects.nonNull(files)) {
                    files.forEach((reference, attachments) -> attachments.forEach(attachment -> attachment.forEach((attachmentReference, filePath) -> {
                        Dasta dasta = parseAttachment(aisInfoDto, reference, attachmentReference, filePath, outbox.getSendDate(), false, false);
                        if (Objects.nonNull(dasta)) {
                            isDasta.getAndSet(true);
                        }
                    })));
                } else {
                    outbox.setStatus(OutboxStatus.ERROR);
                    if (aisInfoDto.getAisType().equalsIgnoreCase("CLICKBOX")) {
                        outbox.setMetadata("Přílohy nelze dešifrovat");
                    }
                    outbox.setMetakey(null);
                }
                outbox.setDasta(isDasta.get());
                aisInfoDto.getRepositoryBase().addToOutbox(outbox);
            } else {
                logger.error("Adresář pro OUTBOX neexistuje");
            }
        } catch (Exception e) {
            logger.error("downloadAttachmentsFromOutbox - " + e.getMessage() + " user: " + user.getInstitutionUid());
        } finally {
            // delete temp files
            try {
                FileUtils.deleteDirectory(referencePath.toFile());
            } catch (IOException e) {
                logger.error(String.format("Nelze smazat dočasný adresář %s", referencePath));
            }
        }
    }

    /**
     * Writes the delivery time for a reference into the Medicus outbound table. An empty AIS URL
     * skips the write, and database errors are only logged, so delivery handling in downloadInbox
     * continues.
     */
    public static void doMedicusSetDelivery(AisInfoDto aisInfoDto, OutboxInfo outboxInfo) {
        try {
            if (!aisInfoDto.getAisUrl().isEmpty()) {
                MedicusConnector medicusConnector = new MedicusConnector(aisInfoDto.getAisUrl());
                medicusConnector.updateMedinetOutDelivery(outboxInfo.getReference(), outboxInfo.getStatusDate());
            }
        } catch (Exception e) {
            logger.error("doMedicusSetDelivery - chyba v databázi: " + aisInfoDto.getAisUrl());
        }
    }

    /**
     * Bridges a Medicus database and Clickbox in two modes chosen by inbox: null processes queued
     * outbound rows, and a given inbox message is written as an inbound row. An empty AIS URL does
     * nothing. Returns false only when an inbound message's attachments could not be downloaded
     * after the retry; other exceptions are logged and leave the result unchanged.
     */
    public boolean doMedicus(Institutions institution, AisInfoDto aisInfoDto, Inbox inbox, LoggedUserDto user, Path inboxPath, SecureMailModel secureMailModel, ClickboxService clickboxService, ClickboxRestApiService clickboxRestApiService, boolean syncMedicus) {
        boolean isMedicusOK = true;
        try {
            // HTML escaping is off, so the JSON written to datacb keeps characters such as < and &
            // literally.
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            if (!aisInfoDto.getAisUrl().equals("")) {
                // MedicusConnector
                List<Object> newMessagesList = new ArrayList<>();
                MedicusConnector medicusConnector = new MedicusConnector(aisInfoDto.getAisUrl());
                if (Objects.isNull(inbox)) {
                    // outbox
                    Collection<MedinetOutDto> medinetOutDtos = medicusConnector.getMedinetOut();
                    medinetOutDtos.forEach(medinetOutDto -> {
                        SendMailRequest sendMailRequest = null;
                        try {
                            // Each outbound row's datacb holds a SendMailRequest as JSON. Invalid
                            // JSON writes an error result back to that row, and the row is then
                            // skipped.
                            sendMailRequest = gson.fromJson(medinetOutDto.getDatacb(), SendMailRequest.class);
                        } catch (JsonSyntaxException e1) {
                            logger.error(String.format("Neplatný JSON request ID %s v DB %s: %s", medinetOutDto.getId(), aisInfoDto.getAisUrl(), e1.getMessage()));
                            Map<String, Object> errObject = new HashMap<>();
                            errObject.put("error", e1.getMessage());
                            errObject.put("date", LocalDateTime.now());
                            errObject.put("id", medinetOutDto.getId());
                            medicusConnector.updateMedinetOut(Collections.singletonList(errObject), false);
                        }
                        // Only requests whose vxinstitutionuid equals this institution's are
                        // processed; rows for other institutions are left untouched.
                        if (Objects.nonNull(sendMailRequest) && Objects.nonNull(sendMailRequest.getVxinstitutionuid()) && sendMailRequest.getVxinstitutionuid().equals(institution.getVxinstitutionuid())) {
                            if (Objects.nonNull(sendMailRequest.getAttachments())) {
                                List<AttachmentsRequest> modAttachmentsRequests = new ArrayList<>();
                                sendMailRequest.getAttachments().forEach(attachmentsRequest -> {
                                    // Attachment data is read from the database by file id or
                                    // name, written to a temp file in the outbox directory, and
                                    // replaced in the request by a temporary entry pointing at
                                    // that file. updateMedinetOutAttachment is then called for
                                    // that file id. Entries with neither an id nor a name, or
                                    // whose data cannot be read, are dropped from the request.
                                    if (Objects.nonNull(attachmentsRequest.getFileid()) || Objects.nonNull(attachmentsRequest.getFilename())) {
                                        byte[] attachment = medicusConnector.getMedinetOutAttachment(attachmentsRequest.getFileid(), attachmentsRequest.getFilename());
                                        if (Objects.nonNull(attachment)) {
                                            try {
                                                AttachmentsRequest modAttachmentRequest = new AttachmentsRequest();
                                                Path outboxPath = Paths.get(Config.getServerPath(), "data", "clickbox", "outbox");
                                                // The file name is used as the temp-file suffix, so
                                                // the extension is kept. The file that
                                                // createTempFile made is deleted and created again
                                                // before the bytes are written.
                                                Path tempFile = Files.createTempFile(outboxPath, "clickbox", attachmentsRequest.getFilename());
                                                Files.deleteIfExists(tempFile);
                                                Files.createFile(tempFile);
                                                Files.write(tempFile, attachment);
                                                modAttachmentRequest.setFilepath(tempFile.toString());
                                                modAttachmentRequest.setFileid(attachmentsRequest.getFileid());
                                                modAttachmentRequest.setFilename(attachmentsRequest.getFilename());
                                                modAttachmentRequest.setTemporary(true);
                                                modAttachmentRequest.setRepository("");
                                                modAttachmentsRequests.add(modAttachmentRequest);
                                                if (!medicusConnector.updateMedinetOutAttachment(attachmentsRequest.getFileid())) {
                                                    logger.error("MedinetOut - Nelze smazat data přílohy. ID souboru: " + attachmentsRequest.getFileid());
                                                }
                                            } catch (IOException e2) {
                                                logger.error("MedinetOut - Nelze vytvořit přílohu " + attachmentsRequest.getFilename() + " (" + e2.getMessage() + ")");
                                            }
                                        } else {
                                            logger.error(String.format("MedinetOut - Nelze načíst přílohu: FileID %s FileName %s", attachmentsRequest.getFileid(), attachmentsRequest.getFilename()));
                                        }
                                    }
                                });
                                sendMailRequest.setAttachments(modAttachmentsRequests);
                            }
                            // doplnění jména odesílatele z adresáře, pokud není definován senderFirstName/senderLastName
                            if (Objects.isNull(sendMailRequest.getSenderfirstname()) || ServerUtils.isNullOrEmpty(sendMailRequest.getSenderfirstname().trim()) || Objects.isNull(sendMailRequest.getSenderlastname()) || ServerUtils.isNullOrEmpty(sendMailRequest.getSenderlastname().trim())) {
                                List<Participants> sender = aisInfoDto.getRepositoryBase().getParticipantsByCgmnumber(institution.getCgmnumber());
                                if (sender.size() > 0) {
                                    Participants senderParticipant = sender.get(0);
                                    sendMailRequest.setSenderfirstname(Objects.isNull(senderParticipant.getZarizeni()) ? " " : senderParticipant.getZarizeni());
                                    sendMailRequest.setSenderlastname(Objects.isNull(senderParticipant.getPracoviste()) ? " " : senderParticipant.getPracoviste());
                                }
                            }
                            // doplnění e-mailu a jména příjemce podle CGM čísla
                            Map<String, Object> errObject = new HashMap<>();
                            boolean hasReceiverDelivery = false;
                            // The receiver is taken from the request's cgmnumber: the email and
                            // names come from the cached participants, and a directory delivery
                            // flag of "1" sets hasReceiverDelivery. A missing cgmnumber or an
                            // unknown participant fills errObject, which is written back instead
                            // of sending.
                            if (Objects.nonNull(sendMailRequest.getCgmnumber())) {
                                List<Participants> participants = aisInfoDto.getRepositoryBase().getParticipantsByCgmnumber(sendMailRequest.getCgmnumber());
                                if (participants.size() > 0) {
                                    Participants receiverParticipant = participants.get(0);
                                    sendMailRequest.setReceiver(receiverParticipant.getEmail());
                                    sendMailRequest.setReceiverfirstname(Objects.isNull(receiverParticipant.getZarizeni()) ? " " : receiverParticipant.getZarizeni());
                                    sendMailRequest.setReceiverlastname(Objects.isNull(receiverParticipant.getPracoviste()) ? " " : receiverParticipant.getPracoviste());
                                    Participant receiverParticipantInfo = getParticipantInfo(sendMailRequest.getCgmnumber(), null, null, null);
                                    if (Objects.nonNull(receiverParticipantInfo) && Objects.nonNull(receiverParticipantInfo.getClickbox()) && Objects.nonNull(receiverParticipantInfo.getClickbox().getDelivery())) {
                                        hasReceiverDelivery = receiverParticipantInfo.getClickbox().getDelivery().equals("1");
                                    }
                                } else {
                                    String errStr = "MedinetOut - Nelze identifikovat příjemce " + sendMailRequest.getCgmnumber();
                                    logger.error(errStr);
                                    errObject.put("error", errStr);
                                    errObject.put("date", LocalDateTime.now());
                                    errObject.put("id", medinetOutDto.getId());
                                }
                            } else {
                                String errStr = "MedinetOut - Není vyplněno cgmNumber příjemce";
                                logger.error(errStr);
                                errObject.put("error", errStr);
                                errObject.put("date", LocalDateTime.now());
                                errObject.put("id", medinetOutDto.getId());
                            }
                            if (!errObject.isEmpty()) {
                                // update MedinetOut error
                                medicusConnector.updateMedinetOut(Collections.singletonList(errObject), false);
                            } else {
                                try {
                                    // The request text is Base64 of CP1250 bytes and is re-encoded
                                    // as Base64 of UTF-8 bytes. The CP1250 byte 0x9A (š), for
                                    // example, becomes the UTF-8 pair 0xC5 0xA1 before encoding.
                                    String textWin = new String(Base64.getDecoder().decode(sendMailRequest.getText().getBytes()), "CP1250");
                                    String textUtf = new String(Base64.getEncoder().encode(textWin.getBytes(UTF_8)), UTF_8);
                                    sendMailRequest.setText(textUtf);
                                    // přidání do fronty
                                    ResponseEntity<Map<String, Object>> sendMailAsyncResponse = addMessageToQueue(aisInfoDto, sendMailRequest, clickboxService);
                                    Map<String, Object> respBody = sendMailAsyncResponse.getBody();
                                    Map<String, Object> sendObjects = new HashMap<>();
                                    if (Objects.nonNull(respBody)) {
                                        sendObjects.put("error", respBody.get("error"));
                                    }
                                    sendObjects.put("date", LocalDateTime.now());
                                    sendObjects.put("id", medinetOutDto.getId());
                                    // update MedinetOut result
                                    medicusConnector.updateMedinetOut(Collections.singletonList(sendObjects), hasReceiverDelivery);
                                } catch (UnsupportedEncodingException e1) {
                                    logger.error("MedinetOut - Chyba v databázi: " + aisInfoDto.getAisUrl());
                                }
                            }
                        }
                    });
                } else {
                    // inbox
                    Collection<MedinetInDto> medinetInDtos = new ArrayList<>();
                    Map<String, Object> newMessages = new HashMap<>();
                    // Metadata is decrypted when a user is given. If that yields null, the inbox
                    // metadata is read as Base64 JSON, the form downloadInbox stores after its own
                    // decryption. Any exception flags the inbox as an error and leaves metaData
                    // null.
                    MetaDataDto metaData = null;
                    try {
                        if (Objects.nonNull(user)) {
                            metaData = clickboxRestApiService.decryptMail(inbox.getMetakey(), inbox.getMetadata(), user.getPrivateKey());
                        }
                        // metadata uložená jako Base64 JSON
                        if (Objects.isNull(metaData)) {
                            metaData = new Gson().fromJson(new String(Base64.getDecoder().decode(inbox.getMetadata())), MetaDataDto.class);
                        }
                    } catch (Exception e) {
                        inbox.setError(true);
                    }
                    newMessages.put("reference", inbox.getReference());
                    newMessages.put("transaction", inbox.getTransaction());
                    newMessages.put("from", inbox.getSender());
                    // Without metadata, the inbound entry carries an empty subject and text plus
                    // an error note. Otherwise the HTML body is reduced to plain text and
                    // Base64-encoded as UTF-8.
                    if (Objects.isNull(metaData)) {
                        newMessages.put("subject", "");
                        newMessages.put("text", "");
                        newMessages.put("error", "Zprávu se nepodařilo dešifrovat");
                    } else {
                        newMessages.put("subject", metaData.getSubject());
                        Document document = Jsoup.parse(Objects.nonNull(metaData.getBodyHTMLEditor()) ? metaData.getBodyHTMLEditor() : "");
                        String plainText = new HtmlToPlainText().getPlainText(document);
                        newMessages.put("text", new String(Base64.getEncoder().encode(plainText.getBytes(UTF_8))));
                    }
                    // Attachments are downloaded into inboxPath/<reference>, a lasting location
                    // instead of a worker directory, since each entry's filepath is handed to
                    // setMedinetIn.
                    Path storagePath = Paths.get(inboxPath.toString(), inbox.getReference());
                    if (Files.notExists(storagePath)) {
                        Files.createDirectory(storagePath);
                    }
                    List<Map<String, String>> attachmentList = new ArrayList<>();
                    if (Files.exists(storagePath)) {
                        Map<String, List<Map<String, Path>>> files = clickboxRestApiService.downloadFilesFromMessage(storagePath, user, secureMailModel);
                        if (Objects.isNull(files)) {
                            Thread.sleep(15000);
                            files = clickboxRestApiService.downloadFilesFromMessage(storagePath, user, secureMailModel);
                        }
                        List<String> dastaReportType = new ArrayList<>();
                        AtomicBoolean isDasta = new AtomicBoolean(secureMailModel.getSecureMail().getServiceType().equalsIgnoreCase("dasta"));
                        if (Objects.isNull(files)) {
                            isMedicusOK = false;
                            newMessages.put("error", "Zprávu a přílohy se nepodařilo dešifrovat");
                        } else {
                            // Each file yields a map holding its filepath, a filetype (the DASTA
                            // report type, or MESSAGE), and for reports the patient name and SSN.
                            files.forEach((reference, attachments) -> attachments.forEach(attachment -> attachment.forEach((attachmentReference, filePath) -> {
                                Map<String, String> oneFileMap = new HashMap<>();
                                oneFileMap.put("filepath", filePath.toAbsolutePath().toString());
                                Dasta dasta = parseAttachment(aisInfoDto, reference, attachmentReference, filePath, inbox.getDate(), true, syncMedicus);
                                if (Objects.nonNull(dasta)) {
                                    isDasta.getAndSet(true);
                                    dastaReportType.add(dasta.getReportType());
                                    oneFileMap.put("filetype", dasta.getReportType());
                                    // The name has the form "Last First, Prefix, Suffix", with
                                    // missing parts skipped; last "A", first "B" and prefix "Dr.",
                                    // for example, give "A B, Dr.". The first name is added only
                                    // after a non-empty last name, so a first name on its own
                                    // gives an empty name.
                                    String patientName = "";
                                    if (Objects.nonNull(dasta.getPatientLastName())) {
                                        patientName = dasta.getPatientLastName().trim();
                                    }
                                    if (Objects.nonNull(dasta.getPatientFirstName()) && !patientName.isEmpty()) {
                                        patientName = patientName.concat(" ").concat(dasta.getPatientFirstName().trim());
                                    }
                                    if (Objects.nonNull(dasta.getPatientPrefix()) && !dasta.getPatientPrefix().trim().isEmpty()) {
                                        patientName = patientName.concat(", ").concat(dasta.getPatientPrefix());
                                    }
                                    if (Objects.nonNull(dasta.getPatientSuffix()) && !dasta.getPatientSuffix().trim().isEmpty()) {
                                        patientName = patientName.concat(", ").concat(dasta.getPatientSuffix());
                                    }
                                    oneFileMap.put("patient_name", patientName.trim());
                                    if (Objects.nonNull(dasta.getPatientSsn())) {
                                        oneFileMap.put("patient_ssn", dasta.getPatientSsn().trim());
                                    }
                                } else {
                                    oneFileMap.put("filetype", "MESSAGE");
                                }
                                attachmentList.add(oneFileMap);
                            })));
                        }
                        // If any attachment is a report, every file in the message takes the first
                        // report type, including plain files marked MESSAGE.
                        if (!dastaReportType.isEmpty()) {
                            attachmentList.forEach(m -> m.put("filetype", dastaReportType.get(0)));
                        }
                        inbox.setDasta(isDasta.get());
                        newMessages.put("attachments", attachmentList);
                    } else {
                        logger.error("MedinetIn - adresář pro INBOX neexistuje");
                    }
                    // With syncMedicus set, neither this insert nor the inserts in parseAttachment
                    // happen, so only the Medicus side is written.
                    if (!syncMedicus) {
                        aisInfoDto.getRepositoryBase().addToInbox(inbox);
                    }
                    newMessagesList.add(newMessages);
                    // Store into MedinetIn
                    if (!medicusConnector.hasMedinetInReference(inbox.getReference())) {
                        // doesn't exist
                        MedinetInDto medinetInDto = new MedinetInDto();
                        medinetInDto.setDatacb(gson.toJson(Collections.singletonMap("inbox", newMessagesList)));
                        List<Participants> participant = repositoryBase.getParticipantsByEmail(inbox.getSender(), institution.isTest());
                        if (participant.size() > 0) {
                            medinetInDto.setCgmnumberSender(participant.get(0).getCgmnumber());
                        }
                        participant = repositoryBase.getParticipantsByEmail(inbox.getReceiver(), institution.isTest());
                        if (participant.size() > 0) {
                            medinetInDto.setCgmnumberReceiver(participant.get(0).getCgmnumber());
                        }
                        medinetInDto.setSender(inbox.getSender());
                        medinetInDto.setReceiver(inbox.getReceiver());
                        medinetInDto.setDate(inbox.getDate());
                        medinetInDtos.add(medinetInDto);
                        medicusConnector.setMedinetIn(medinetInDtos, attachmentList);
                    }
                    // An empty storage directory, for example when no attachment arrived, is
                    // removed; a directory holding files is kept.
                    if (isDirEmpty(storagePath)) {
                        FileUtils.deleteDirectory(storagePath.toFile());
                    }
                }
                // inbox end
            }
        } catch (Exception e) {
            logger.error("Medicus - chyba v databázi: " + aisInfoDto.getAisUrl() + " error: " + e.getMessage());
        }
        return isMedicusOK;
    }

    /**
     * Queues a mail request through ClickboxService for this AIS data source, passing the AIS type
     * and URL as headers and declaring a JSON body.
     */
    protected ResponseEntity addMessageToQueue(AisInfoDto aisInfoDto, SendMailRequest sendMailRequest, ClickboxService clickboxService) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("X-CGM-AISTYPE", aisInfoDto.getAisType());
        httpHeaders.set("X-CGM-AISURL", aisInfoDto.getAisUrl());
        httpHeaders.set("Content-Type", "application/json");
        return clickboxService.addMessageToQueue(httpHeaders, sendMailRequest, null, aisInfoDto.getDataSource());
    }
}
