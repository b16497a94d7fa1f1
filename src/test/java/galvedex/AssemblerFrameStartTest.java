/*
 * Starts the frame once with ffmpeg/ffmpeg under the working directory and once from a directory
 * without it. When ffmpeg is missing, the frame must warn in a dialog and leave the file chooser
 * disabled.
 */
package galvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The start of the program, with and without ffmpeg/ffmpeg under the working directory.
 */
public class AssemblerFrameStartTest extends FrameTestBase {

    @Test
    public void startsReadyToChooseVideosWhenFfmpegIsThere() throws Exception {
        newFrame();
        assertTrue(onEdt(() -> button("jButton_chooser").isEnabled()));
        assertEquals("Select video files to tape together", info());
    }

    @Test
    public void startsWithTheChooserDisabledWhenFfmpegIsMissing() throws Exception {
        String workingDir = System.getProperty("user.dir");
        // user.dir points at an empty temp folder, so ffmpeg/ffmpeg isn't found there. It is set
        // back in finally for the tests that follow.
        System.setProperty("user.dir", Files.createTempDirectory("noffmpeg").toString());
        AtomicReference<AssemblerFrame> created = new AtomicReference<>();
        try {
            // invokeLater rather than onEdt: the constructor shows a modal dialog and returns only
            // once it is answered.
            SwingUtilities.invokeLater(() -> created.set(new AssemblerFrame()));
            JOptionPane pane = waitOptionPane();
            assertTrue(pane.getMessage().toString().startsWith("Ffmpeg was not found"));
            answer(pane, JOptionPane.OK_OPTION);
            waitUntil("the frame", () -> created.get() != null);
        } finally {
            System.setProperty("user.dir", workingDir);
        }
        m_frame = created.get();
        assertFalse(onEdt(() -> button("jButton_chooser").isEnabled()));
    }
}
