/*
 * Each test drives one job of the main window, from adding files to taping, and checks the list
 * rows, the info line, the enabled controls and, where ffmpeg writes a file, its length as ffprobe
 * reads it. Rows are read and selected on the event thread, where the list model and JList live.
 * The expected totals come from the 5, 7 and 3 second videos that FrameTestBase makes.
 */
package galvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * One test a job of the main window, with Debian's ffmpeg at ffmpeg/ffmpeg.
 */
public class AssemblerFrameJobsTest extends FrameTestBase {

    /**
     * Copies the list model into an array on the event thread, giving a snapshot in row order.
     */
    private Object[] rows() throws Exception {
        return onEdt(() -> m_frame.listModel.toArray());
    }

    /**
     * Sets the selection on the event thread; the reorder and delete clicks that follow act on the
     * selected row.
     */
    private void select(int row) throws Exception {
        onEdt(() -> { this.<JList<?>>get(m_frame, "jList_videos").setSelectedIndex(row); return null; });
    }

    @Test
    public void chooseVideosListsThemOnceWithTheirTotal() throws Exception {
        newFrame();
        addFiles(video("v5.mp4"), video("v7.mp4"));
        // Adding v5 a second time must not add a second row, so the list keeps two entries.
        addFiles(video("v5.mp4"));
        assertEquals(Arrays.asList(video("v5.mp4").getAbsolutePath(), video("v7.mp4").getAbsolutePath()),
            Arrays.asList(rows()));
        // 5 + 7 = 12 seconds, shown as hh:mm:ss. The test waits for it because durations arrive as
        // the probes finish.
        waitUntil("the total", () -> info().equals("Added 2 videos with total duration 00:00:12"));
        for (String name : new String[] {"jButton_top", "jButton_up", "jButton_down", "jButton_bottom",
                                         "jButton_delete", "jTextField_outputName", "jButton_browseDestination"}) {
            assertTrue(name, onEdt(() -> this.<Component>get(m_frame, name).isEnabled()));
        }
        // The folder of the added files is stored under the ChooserPath key and compared in
        // canonical form.
        assertEquals(m_videoDir.getCanonicalPath(), ConfigManager.instance().readConfig("ChooserPath"));
    }

    @Test
    public void reorderMovesTheSelectedRowAsNamed() throws Exception {
        newFrame();
        // Three copies of one video under different names give three distinct rows, so the order
        // shows in the paths.
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = new File(m_videoDir, "row" + i + ".mp4");
            Files.copy(video("v5.mp4").toPath(), files[i].toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        addFiles(files);
        String a = files[0].getAbsolutePath();
        String b = files[1].getAbsolutePath();
        String c = files[2].getAbsolutePath();
        select(2);
        // Trace with rows a, b, c and c selected: top gives c, a, b; down gives a, c, b; bottom
        // gives a, b, c; up gives a, c, b. The selection therefore follows the moved row each
        // time.
        click(button("jButton_top"));
        assertEquals(Arrays.asList(c, a, b), Arrays.asList(rows()));
        click(button("jButton_down"));
        assertEquals(Arrays.asList(a, c, b), Arrays.asList(rows()));
        click(button("jButton_bottom"));
        assertEquals(Arrays.asList(a, b, c), Arrays.asList(rows()));
        click(button("jButton_up"));
        assertEquals(Arrays.asList(a, c, b), Arrays.asList(rows()));
    }

    @Test
    public void deleteTakesOutTheDurationAndTheLastRowResets() throws Exception {
        newFrame();
        addProbed(video("v5.mp4"), video("v7.mp4"));
        chooseDestination(newOutput("out.mp4"));
        select(0);
        // Deleting row 0 (v5) leaves v7, so the total drops from 12 to 7 seconds.
        click(button("jButton_delete"));
        assertEquals("Added 1 video with total duration 00:00:07", info());
        // Deleting the last row also resets the destination text and disables TAPE NOW!, even
        // though a destination had been chosen.
        click(button("jButton_delete"));
        assertEquals(0, rows().length);
        assertEquals("Choose destination video file", onEdt(() -> this.<JTextField>get(m_frame, "jTextField_outputName").getText()));
        assertFalse(onEdt(() -> button("jButton_assemble").isEnabled()));
    }

    @Test
    public void trimRemovesTheTypedSecondsFromTheTapedFile() throws Exception {
        newFrame();
        addProbed(video("v5.mp4"), video("v7.mp4"));
        // clickLater, because the menu item opens a modal dialog that blocks the event thread
        // until it is answered.
        clickLater(button("jMenuItem_startend"));
        JOptionPane pane = waitOptionPane();
        jPanel_dialogStartEnd panel = (jPanel_dialogStartEnd) pane.getMessage();
        onEdt(() -> {
            this.<JTextField>get(panel, "jTextField_dialogStart").setText("2");
            this.<JTextField>get(panel, "jTextField_dialogEnd").setText("3");
            return null;
        });
        // With 12 seconds in all, a start offset of 2 and an end offset of 3: the cut starts at 2,
        // ends at 12 − 3 = 9, and lasts 9 − 2 = 7 seconds.
        assertEquals("00:00:02", onEdt(() -> this.<JLabel>get(panel, "jLabel_willStartVal").getText()));
        assertEquals("00:00:09", onEdt(() -> this.<JLabel>get(panel, "jLabel_willEndVal").getText()));
        assertEquals("00:00:07", onEdt(() -> this.<JLabel>get(panel, "jLabel_totalLengthVal").getText()));
        answer(pane, JOptionPane.OK_OPTION);
        waitUntil("the trimmed total", () -> info().equals("Added 2 videos with total duration 00:00:07 (trimmed)"));
        File output = newOutput("trimmed.mp4");
        chooseDestination(output);
        tape();
        // Half a second of tolerance, since ffprobe's reading of an encoded file need not be whole
        // seconds.
        assertEquals(7, duration(output), 0.5);
    }

    @Test
    public void untickedAudioTrackLeavesNoAudioStream() throws Exception {
        newFrame();
        addProbed(video("v5.mp4"), video("v7.mp4"));
        // The click flips the audio menu item; the check below expects the taped file to carry no
        // audio stream.
        click(button("jCheckBoxMenuItem_audio"));
        File output = newOutput("silent.mp4");
        chooseDestination(output);
        tape();
        assertTrue(output.exists());
        // ffprobe prints one index per audio stream, so empty output means the file has none.
        assertEquals("", run("ffprobe", "-v", "error", "-select_streams", "a", "-show_entries", "stream=index",
            "-of", "csv=p=0", output.getPath()).trim());
    }

    @Test
    public void tapeNowJoinsTheVideosIntoTheDestination() throws Exception {
        newFrame();
        // A quote in a name must reach ffmpeg's list as part of the path.
        File quoted = new File(m_videoDir, "don't.mp4");
        Files.copy(video("v7.mp4").toPath(), quoted.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Two different names with the same mp4 extension join into 5 + 7 = 12 seconds.
        addProbed(video("v5.mp4"), quoted);
        File output = newOutput("joined.mp4");
        chooseDestination(output);
        tape();
        assertEquals("Videos Successfully Taped together!", info());
        assertEquals(12, duration(output), 0.5);
        assertEquals("TAPE NOW!", onEdt(() -> button("jButton_assemble").getText()));
    }

    @Test
    public void mixedExtensionsAreRefused() throws Exception {
        newFrame();
        // mp4 and mov differ in extension, so the run is refused before ffmpeg writes anything.
        addProbed(video("v5.mp4"), video("v3.mov"));
        File output = newOutput("mixed.mp4");
        chooseDestination(output);
        clickLater(button("jButton_assemble"));
        JOptionPane pane = waitOptionPane();
        assertEquals("All files must have the same extension !", pane.getMessage());
        answer(pane, JOptionPane.OK_OPTION);
        assertFalse(output.exists());
    }

    @Test
    public void cancelOnAnExistingDestinationKeepsIt() throws Exception {
        newFrame();
        addProbed(video("v5.mp4"), video("v7.mp4"));
        File output = newOutput("existing.mp4");
        // Text content lets the test see whether the file was overwritten.
        Files.writeString(output.toPath(), "keep me");
        chooseDestination(output);
        clickLater(button("jButton_assemble"));
        JOptionPane pane = waitOptionPane();
        assertTrue(pane.getMessage().toString().startsWith("The destination file already exists"));
        answer(pane, JOptionPane.CANCEL_OPTION);
        // An empty task on the event thread returns only after the work queued there by the cancel
        // answer has run, so the file is read after that.
        onEdt(() -> null);
        assertEquals("keep me", Files.readString(output.toPath()));
        assertEquals("TAPE NOW!", onEdt(() -> button("jButton_assemble").getText()));
    }

    @Test
    public void cancelEndsTheRunAndItsFfmpeg() throws Exception {
        newFrame();
        // ffmpeg waits on the named pipe until the test opens it, after cancelling.
        File pipe = new File(Files.createTempDirectory("pipe").toFile(), "pipe.mp4");
        // mkfifo creates the named pipe, which is then added as the only video without waiting for
        // a probe.
        run("mkfifo", pipe.getPath());
        try {
            addFiles(pipe);
            chooseDestination(newOutput("cancelled.mp4"));
            AssemblerFfmpeg worker = get(m_frame, "ffmpeg");
            click(button("jButton_assemble"));
            // Polls the worker's process field until ffmpeg has launched, so the second click
            // cancels a live process.
            waitUntil("ffmpeg started", () -> get(worker, "m_process") != null);
            Process process = get(worker, "m_process");
            // A second click on the same button while a run is going cancels it.
            click(button("jButton_assemble"));
            waitUntil("the cancelled run", () -> info().equals("Video Taping was cancelled"));
            // Opening a FIFO read-write doesn't block, and it releases any ffmpeg still stuck
            // opening the pipe. The process must then end within ten seconds.
            try (RandomAccessFile open = new RandomAccessFile(pipe, "rw")) {
                assertTrue("ffmpeg still runs", process.waitFor(10, TimeUnit.SECONDS));
            }
        } finally {
            pipe.delete();
        }
    }

    @Test
    public void resetEmptiesTheWindow() throws Exception {
        newFrame();
        addProbed(video("v5.mp4"), video("v7.mp4"));
        chooseDestination(newOutput("out.mp4"));
        // Reset must empty the rows, zero the total, clear the destination field and its text, and
        // disable the list, browse and tape buttons.
        click(button("jMenuItem_reset"));
        assertEquals(0, rows().length);
        assertEquals(0, m_frame.getTotalDuration(), 0);
        assertEquals("Select video files to tape together", info());
        assertNull(get(m_frame, "destinationPath"));
        assertEquals("Choose destination video file", onEdt(() -> this.<JTextField>get(m_frame, "jTextField_outputName").getText()));
        for (String name : new String[] {"jButton_top", "jButton_up", "jButton_down", "jButton_bottom",
                                         "jButton_delete", "jButton_browseDestination", "jButton_assemble"}) {
            assertFalse(name, onEdt(() -> button(name).isEnabled()));
        }
    }
}
