package com.cz.cgm.clickboxserver.service;

import com.cz.cgm.clickboxapi.api.exchange.SendMailRequest;
import com.cz.cgm.clickboxserver.core.ServerUtils;
import com.cz.cgm.clickboxserver.repository.dto.Queue;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.google.gson.Gson;

import java.util.Map;
import java.util.UUID;
import javax.sql.DataSource;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

/**
 * Queues mail for the server's sender.
 */
public class ClickboxService {
    /**
     * Queue type of a mail waiting to be sent, beside "D" (delivery note) and "W" (waiting delivery).
     */
    public static final String QUEUE_TYPE_SEND = "S";

    /**
     * Queues the request as a QUEUE row and answers its reference, or an "error" entry with status
     * 400 when the AIS headers or the receiver's mailbox are missing.
     */
    public ResponseEntity<Map<String, Object>> addMessageToQueue(HttpHeaders headers, SendMailRequest sendMailRequest, Object options, DataSource dataSource) {
        // AISTYPE must have a value; AISURL only has to be present, even empty.
        if (ServerUtils.isNullOrEmpty(headers.getFirst("X-CGM-AISTYPE")) || !headers.containsKey("X-CGM-AISURL")) {
            return ResponseEntity.badRequest().body(Map.of("error", "Chybí hlavičky X-CGM-AISTYPE a X-CGM-AISURL"));
        }
        if (ServerUtils.isNullOrEmpty(sendMailRequest.getReceiver())) {
            return ResponseEntity.badRequest().body(Map.of("error", "Není vyplněn příjemce"));
        }
        // The generated reference is written into the request, so the queued JSON and the answer
        // carry the same value.
        if (ServerUtils.isNullOrEmpty(sendMailRequest.getReference())) {
            sendMailRequest.setReference(UUID.randomUUID().toString());
        }
        Queue queue = new Queue();
        queue.setType(QUEUE_TYPE_SEND);
        // The whole request is stored as JSON and read back as a SendMailRequest.
        queue.setRequest(new Gson().toJson(sendMailRequest).getBytes());
        new RepositoryBase(dataSource).addToQueue(queue);
        return ResponseEntity.ok(Map.of("reference", sendMailRequest.getReference()));
    }
}
