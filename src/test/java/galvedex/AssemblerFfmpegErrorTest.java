/*
 * Two ways a run can fail are driven through the real frame: a destination that ffmpeg can't write
 * to, and an ffmpeg path that can't be started. Each test adds probed videos, sets a destination
 * and clicks TAPE NOW!, then checks that the info line ends in the error text and that the frame
 * is ready for another run.
 */
package galvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import org.junit.Test;

/**
 * Runs whose ffmpeg fails or can't be started end in the error text, ready for the next run.
 */
public class AssemblerFfmpegErrorTest extends FrameTestBase {

    @Test
    public void aDestinationFfmpegCannotWriteEndsInTheErrorText() throws Exception {
        newFrame();
        addProbed(video("v5.mp4"), video("v7.mp4"));
        // A folder under the filesystem root that doesn't exist, so ffmpeg can start but can't
        // create the output.
        chooseDestination(new File("/no-such-folder/out.mp4"));
        // Kept so the last assertion can tell that the frame holds a different ffmpeg worker after
        // the failure.
        AssemblerFfmpeg worker = get(m_frame, "ffmpeg");
        tape();
        assertEquals("Error while taping videos together", info());
        assertEquals(0, onEdt(() -> this.<JProgressBar>get(m_frame, "jProgressBar_assemblyProgress").getValue()).intValue());
        assertEquals("TAPE NOW!", onEdt(() -> button("jButton_assemble").getText()));
        assertTrue(onEdt(() -> button("jButton_chooser").isEnabled() && button("jButton_delete").isEnabled()));
        assertNotSame(worker, get(m_frame, "ffmpeg"));
    }

    @Test
    public void anFfmpegThatCannotStartShowsErrorFindingFfmpeg() throws Exception {
        newFrame();
        addProbed(video("v5.mp4"), video("v7.mp4"));
        chooseDestination(newOutput("out.mp4"));
        // A new temp file has no execute permission on POSIX systems, so starting it as ffmpeg
        // fails at launch.
        File notExecutable = Files.createTempFile("ffmpeg", "").toFile();
        AssemblerFfmpeg worker = get(m_frame, "ffmpeg");
        set(worker, "m_location", notExecutable.getPath());
        // clickLater, since the error dialog is modal and would block a waiting click.
        clickLater(button("jButton_assemble"));
        JOptionPane pane = waitOptionPane();
        assertEquals("Error finding ffmpeg", pane.getMessage());
        answer(pane, JOptionPane.OK_OPTION);
        waitUntil("the failed run", () -> !this.<Boolean>get(m_frame, "m_isAssembling"));
        assertEquals("Error while taping videos together", info());
        assertNull(worker.get());
    }
}
