package com.jalretia.lib.vfs.openio;

import com.jalretia.lib.Optional;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.future.Future;
import com.jalretia.lib.vfs.BulkDeleteEntry;
import com.jalretia.lib.vfs.VfsError;

import io.openio.sds.StandInServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class OpenIOClientTest {

    private static final AtomicInteger sAccounts = new AtomicInteger();
    private static StandInServer server;
    private OpenIOClient client;

    @BeforeAll
    static void start() throws IOException {
        server = new StandInServer(0, 0, "OPENIO");
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @BeforeEach
    void open() {
        client = new OpenIOClient(new ActivityManager(), "account" + sAccounts.incrementAndGet(), "OPENIO",
                "http://127.0.0.1", server.getProxyPort(), server.getAccountPort(), Optional.empty());
        client.createContainer("box");
    }

    private void upload(String object) throws VfsError {
        client.upload("box", object, 3, new ByteArrayInputStream("abc".getBytes())).syncAndGet();
    }

    @Test
    void deleteObjectsSendsBatchesOfAHundred() throws Exception {
        for (int i = 0; i < 250; i++) {
            upload("o" + i);
        }
        int requests = server.getDeleteManyRequests();
        client.deleteObjects("box", client.listIncludeAll("box"));
        assertEquals(3, server.getDeleteManyRequests() - requests);
        assertFalse(client.listIncludeAll("box").hasNext());
    }

    @Test
    void objectsTheServerFailsComeBackWithItsMessage() throws Exception {
        upload("a");
        String tooLong = "x".repeat(1024);
        DeleteObjectsFailures failures = assertThrows(DeleteObjectsFailures.class,
                () -> client.deleteObjects("box", List.of("a", "missing", tooLong).iterator()));
        assertEquals(1, failures.getFailures().size());
        BulkDeleteEntry failure = failures.getFailures().getBulkDeleteEntry("/box/" + tooLong);
        assertEquals("Invalid object name", failure.getMessage());
        assertFalse(client.exists("box", "a"));
    }

    @Test
    void aBatchTheServerRefusesFailsWhole() {
        DeleteObjectsFailures failures = assertThrows(DeleteObjectsFailures.class,
                () -> client.deleteObjects("nobox", List.of("a", "b").iterator()));
        assertEquals(2, failures.getFailures().size());
        Iterator<BulkDeleteEntry> entries = failures.getFailures().entryIterator();
        assertEquals("Not Found", entries.next().getMessage());
        assertEquals("Not Found", entries.next().getMessage());
    }

    @Test
    void touchOfACachedObjectCompletesAndKeepsIt() throws Exception {
        upload("o");
        Future<Void, VfsError> touch = client.touch("box", "o");
        assertTrue(touch.await(10, TimeUnit.SECONDS));
        assertTrue(touch.isSuccess());
        assertEquals(3, client.size("box", "o"));
    }
}
