/*
 * Tests FileTransfer.sendFiles against a loopback server on port 9999 with a queue of two files,
 * the first missing. Each accepted connection is read until the sender closes it; the expected
 * payloads are the present file's name, its contents, then a completion message. SendFileEvent
 * posts are recorded as position and type by the Events subscriber.
 */
package com.midevik.transmission.assistant.media;

import static org.junit.Assert.assertEquals;

import com.midevik.transmission.assistant.entity.MediaModel;
import com.midevik.transmission.assistant.entity.event.SendFileEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SendFilesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public static class Events {
        /**
         * With the default posting mode, EventBus calls the subscriber on whichever thread posts
         * the event.
         */
        final List<String> seen = new ArrayList<>();

        @Subscribe
        public void on(SendFileEvent event) {
            seen.add(event.getPosition() + " " + event.getType());
        }
    }

    private static MediaModel model(File file) {
        MediaModel model = new MediaModel();
        model.setPath(file.getPath());
        model.setName(file.getName());
        return model;
    }

    @Test
    public void aMissingFileIsMarkedFailedAndTheRestIsSent() throws Exception {
        File present = folder.newFile("b.txt");
        try (FileOutputStream out = new FileOutputStream(present)) {
            out.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        // mediaList and remoteHost are static state shared with sendFiles; the missing file is
        // queued first so its failure is event 0.
        FileTransfer.mediaList.add(model(new File(folder.getRoot(), "gone.txt")));
        FileTransfer.mediaList.add(model(present));
        FileTransfer.remoteHost = InetAddress.getLoopbackAddress().getHostAddress();
        List<String> received = new ArrayList<>();
        Events events = new Events();
        EventBus.getDefault().register(events);
        try (ServerSocket server = new ServerSocket()) {
            // Address reuse lets the port be bound again soon after an earlier run's socket
            // closed.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9999));
            Thread receiver = new Thread(() -> {
                // Three accepts match the three expected payloads; an exception is stored as text
                // so it shows in the assertion.
                for (int i = 0; i < 3; i++) {
                    try (Socket socket = server.accept()) {
                        received.add(new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        received.add(e.toString());
                    }
                }
            });
            receiver.start();
            FileTransfer.sendFiles();
            // Waits at most 10 s; if the receiver is still blocked in accept, the assertions see
            // only what arrived.
            receiver.join(10000);
        } finally {
            EventBus.getDefault().unregister(events);
        }
        assertEquals("[b.txt, hello, 发送完成~]", received.toString());
        assertEquals("0 FAIL", events.seen.get(0));
        // The present file's success is second to last; position -1 with SUCCESS comes last for
        // the whole batch.
        assertEquals("1 SUCCESS", events.seen.get(events.seen.size() - 2));
        assertEquals("-1 SUCCESS", events.seen.get(events.seen.size() - 1));
        // sendFiles must have emptied the shared static list.
        assertEquals(0, FileTransfer.mediaList.size());
    }
}
