/*
 * Exercises OpenIOClient against one StandInServer that is shared by every test in the class.
 * Before each test, a fresh client is opened under a new account name and creates the container
 * "box", so objects left by one test never appear in another's listings. The tests cover how bulk
 * deletes are split into batches, paging of delimited listings, delete failures for single objects
 * and for whole batches, and touching an existing object.
 */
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
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class OpenIOClientTest {

    /**
     * Static because JUnit builds a new instance for each test; incrementAndGet yields account1,
     * account2 and so on, one per test.
     */
    private static final AtomicInteger sAccounts = new AtomicInteger();
    private static StandInServer server;
    private OpenIOClient client;

    @BeforeAll
    static void start() throws IOException {
        // Started once for the class and stopped after the last test, so request counters on the
        // server accumulate across tests.
        server = new StandInServer(0, 0, "OPENIO");
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @BeforeEach
    void open() {
        // A new account name per test keeps each test's "box" apart from the containers of earlier
        // tests.
        client = new OpenIOClient(new ActivityManager(), "account" + sAccounts.incrementAndGet(), "OPENIO",
                "http://127.0.0.1", server.getProxyPort(), server.getAccountPort(), Optional.empty());
        client.createContainer("box");
    }

    private void upload(String object) throws VfsError {
        // The size 3 must match the three bytes of "abc". syncAndGet blocks until the upload ends,
        // so the object is visible to listings that follow.
        client.upload("box", object, 3, new ByteArrayInputStream("abc".getBytes())).syncAndGet();
    }

    @Test
    void deleteObjectsSendsBatchesOfAHundred() throws Exception {
        for (int i = 0; i < 250; i++) {
            upload("o" + i);
        }
        // The server's counter also holds requests from earlier tests, so only the difference
        // across the delete call is checked.
        int requests = server.getDeleteManyRequests();
        client.deleteObjects("box", client.listIncludeAll("box"));
        // 250 names in batches of at most 100 make 100 + 100 + 50, so exactly 3 bulk requests.
        assertEquals(3, server.getDeleteManyRequests() - requests);
        assertFalse(client.listIncludeAll("box").hasNext());
    }

    @Test
    void delimitedListingPagesPastPrefixesOnce() throws Exception {
        // 60 objects and 150 prefixes: the first page of 100 ends with prefixes, the second holds
        // prefixes alone.
        for (int i = 0; i < 60; i++) {
            upload("a" + i);
        }
        for (int i = 0; i < 150; i++) {
            // Each "b<i>/o" name sits under its own prefix "b<i>/", so the listing yields 60 names
            // plus 150 prefixes, 210 in all.
            upload("b" + i + "/o");
        }
        List<String> names = new ArrayList<>();
        // Preemptive timeout, so a listing that keeps fetching the same page fails the test
        // instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> client.list("box").forEachRemaining(names::add));
        assertEquals(210, names.size());
        // An equal set size proves that no name or prefix was returned twice across the page
        // boundary.
        assertEquals(210, new HashSet<>(names).size());
    }

    @Test
    void objectsTheServerFailsComeBackWithItsMessage() throws Exception {
        upload("a");
        String tooLong = "x".repeat(1024);
        DeleteObjectsFailures failures = assertThrows(DeleteObjectsFailures.class,
                () -> client.deleteObjects("box", List.of("a", "missing", tooLong).iterator()));
        // Only the over-long name fails: "a" is deleted and "missing" is not reported as a
        // failure.
        assertEquals(1, failures.getFailures().size());
        // Failures are keyed by "/" + container + "/" + object name.
        BulkDeleteEntry failure = failures.getFailures().getBulkDeleteEntry("/box/" + tooLong);
        assertEquals("Invalid object name", failure.getMessage());
        assertFalse(client.exists("box", "a"));
    }

    @Test
    void aBatchTheServerRefusesFailsWhole() throws IOException {
        // The container "nobox" does not exist, so the server refuses the batch and both keys
        // carry its "Not Found" message.
        DeleteObjectsFailures failures = assertThrows(DeleteObjectsFailures.class,
                () -> client.deleteObjects("nobox", List.of("a", "b").iterator()));
        assertEquals(2, failures.getFailures().size());
        Iterator<BulkDeleteEntry> entries = failures.getFailures().entryIterator();
        assertEquals("Not Found", entries.next().getMessage());
        assertEquals("Not Found", entries.next().getMessage());

        // A batch that cannot be sent at all fails whole too.
        int closedPort;
        // The socket is bound and then closed at once, leaving a port number for the unreachable
        // client.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // Both ports are the closed one, so the batch request cannot be sent and each of the two
        // keys is reported.
        OpenIOClient unreachable = new OpenIOClient(new ActivityManager(), "account", "OPENIO",
                "http://127.0.0.1", closedPort, closedPort, Optional.empty());
        assertEquals(2, assertThrows(DeleteObjectsFailures.class,
                () -> unreachable.deleteObjects("box", List.of("a", "b").iterator())).getFailures().size());
    }

    @Test
    void touchOfACachedObjectCompletesAndKeepsIt() throws Exception {
        upload("o");
        Future<Void, VfsError> touch = client.touch("box", "o");
        // await returns true only if the future completes within 10 seconds; touch must keep the
        // 3-byte content.
        assertTrue(touch.await(10, TimeUnit.SECONDS));
        assertTrue(touch.isSuccess());
        assertEquals(3, client.size("box", "o"));
    }
}
