/*
 * Sends files through the signed-in client's file queue, then checks the received copy and the
 * delivery state stored for it. Setup starts the switch with alice and carol accounts and signs
 * alice in. Each test writes a seeded random file under the app's external files directory, queues
 * it for a number, and polls status() until the stored row reaches 200, or 404 for the refused
 * offer. Teardown destroys the service first, then closes the switch, then the message store.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static testsupport.Waiting.waitFor;

import android.app.Application;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;
import java.nio.file.Files;
import java.util.Random;

import app.contacts.DataHelper;
import sipswitch.SipSwitch;
import testsupport.SignIn;

/**
 * Files sent peer to peer after a file INVITE through the switch stand-in. One process holds one
 * user, so alice sends to herself: her client both offers and receives each file, and the one
 * message row, keyed by the transfer's Call-ID, ends as the received file.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SipSwitch sipSwitch;
    private ServiceController<DialerService> service;

    @Before
    public void signIn() throws Exception {
        sipSwitch = new SipSwitch(0);
        sipSwitch.addAccount("alice", "secret", "5.00", "USD");
        // Only alice signs in here, so carol has an account but no client; the refused-offer test
        // expects an offer to her to end at 404.
        sipSwitch.addAccount("carol", "carol-secret", "1.00", "USD");
        service = SignIn.alice(app, sipSwitch);
    }

    @After
    public void stop() {
        service.destroy();
        sipSwitch.close();
        DataHelper.getInstance(app).close();
    }

    /**
     * Seeding Random with the size gives the same bytes for the same size. The file lands beside,
     * not inside, the CloudChat/files folder where received copies are looked up.
     */
    private File file(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File file = new File(app.getExternalFilesDir(null), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** The delivery state of the newest file message whose content ends with the name, or -1. */
    private int status(String number, String name) {
        try (Cursor cursor = DataHelper.getInstance(app).getLatestMessages(50, number)) {
            int found = -1;
            // Every match overwrites found, so the result comes from the last matching row the
            // cursor yields. It stays -1 when none of the rows asked for (50) match.
            while (cursor.moveToNext()) {
                if (cursor.getString(cursor.getColumnIndex("messagecontent")).endsWith(name)) {
                    found = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
                }
            }
            return found;
        }
    }

    @Test
    public void aFileArrivesByteForByte() throws Exception {
        // 33,559,873 bytes is 32768 × 1024 plus 5441, so under the plan TransferPartsTest checks,
        // one full segment is followed by a short one.
        File sent = file("photo.jpg", 32768 * 1024 + 5 * 1024 + 321);
        service.get().sipProvider.fileSenderQueue.enqueueFile("alice", sent.getPath());
        File received = new File(app.getExternalFilesDir(null), "CloudChat/files/photo.jpg");
        // Two segments, 32 MB, over loopback.
        waitFor(() -> status("alice", "CloudChat/files/photo.jpg") == 200, Duration.ofSeconds(60));
        // Every byte is compared, not just the length, so a misplaced or repeated chunk fails
        // here.
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(received.toPath()));
    }

    @Test
    public void aFileQueuedAfterTheSwitchConnectionStoppedAndStartedStillGoes() throws Exception {
        SIPProvider provider = service.get().sipProvider;
        // Stopping and starting drops and reopens the switch connection, while the same queue
        // object is used afterwards.
        provider.stop();
        provider.start();
        // The file is queued only after registration is seen again, so the offer goes out over the
        // new connection.
        waitFor(() -> SIPProvider.registered);
        File again = file("again.txt", 1500);
        provider.fileSenderQueue.enqueueFile("alice", again.getPath());
        waitFor(() -> status("alice", "CloudChat/files/again.txt") == 200);
    }

    @Test
    public void aRefusedOfferFailsAndTheQueueGoesOn() throws Exception {
        File refused = file("notes.txt", 2000);
        File next = file("song.mp3", 3000);
        // Carol's offer is queued first, so alice's file only finishes if the queue moves past the
        // refusal.
        service.get().sipProvider.fileSenderQueue.enqueueFile("carol", refused.getPath());
        service.get().sipProvider.fileSenderQueue.enqueueFile("alice", next.getPath());
        // Carol's row is matched by the sent file's name, since nothing is received for her.
        waitFor(() -> status("carol", "notes.txt") == 404);
        waitFor(() -> status("alice", "CloudChat/files/song.mp3") == 200);
        assertEquals(3000, new File(app.getExternalFilesDir(null), "CloudChat/files/song.mp3").length());
    }
}
