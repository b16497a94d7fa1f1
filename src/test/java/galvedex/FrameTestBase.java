/*
 * Test base that drives the real frame. A class-level setup links ffmpeg/ffmpeg and writes the
 * test videos once, newFrame builds a visible window on the event thread, and the helpers then act
 * on it as a user would. They read and write its private fields and call its private addFiles by
 * reflection. Every Swing read or change goes through onEdt, and waitUntil polls such reads
 * because probing and taping finish on other threads. The frame is disposed after each test.
 */
package galvedex;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;

/**
 * Drives the real AssemblerFrame: links ffmpeg/ffmpeg to the installed ffmpeg, makes the test
 * videos with ffmpeg, and reaches the frame's private members by reflection.
 */
public abstract class FrameTestBase {

    /**
     * Static, so videos made for the first test class are reused by later classes in the same JVM;
     * the null check in setup relies on this.
     */
    protected static File m_videoDir;
    protected AssemblerFrame m_frame;

    @BeforeClass
    public static void linkFfmpegAndMakeVideos() throws Exception {
        Path link = Paths.get("ffmpeg", "ffmpeg");
        if (!Files.exists(link)) {
            Files.createDirectories(link.getParent());
            // Files.exists follows links, so a dangling link reads as absent; deleting it first
            // lets createSymbolicLink succeed.
            Files.deleteIfExists(link);
            // command -v prints the path of the installed ffmpeg, and trim drops its newline.
            Files.createSymbolicLink(link, Paths.get(run("sh", "-c", "command -v ffmpeg").trim()));
        }
        if (m_videoDir == null) {
            m_videoDir = Files.createTempDirectory("videos").toFile();
            makeVideo("v5.mp4", 5);
            makeVideo("v7.mp4", 7);
            makeVideo("v3.mov", 3);
        }
    }

    private static void makeVideo(String name, int seconds) throws Exception {
        // lavfi sources give a test pattern and a sine tone of the given length at 160x120 and 25
        // fps. -shortest ends the output with the shorter stream, so each file holds video and
        // audio of the given seconds.
        run("ffmpeg/ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=160x120:rate=25",
            "-f", "lavfi", "-i", "sine=duration=" + seconds, "-c:v", "libx264", "-c:a", "aac", "-shortest",
            new File(m_videoDir, name).getPath());
    }

    protected static File video(String name) {
        return new File(m_videoDir, name);
    }

    /** Runs a command to its end and returns what it printed on stdout. */
    protected static String run(String... command) throws Exception {
        // Errors go to the test's own stderr. Stdout is read whole before waitFor, so a full pipe
        // can't stall the process.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }

    /** Seconds that ffprobe reads for the file. */
    protected static double duration(File file) throws Exception {
        // format=duration with csv=p=0 prints a bare number such as 12.0, which parses directly.
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
            file.getPath()).trim());
    }

    @After
    public void disposeFrame() throws Exception {
        if (m_frame != null) {
            onEdt(() -> { m_frame.dispose(); return null; });
        }
    }

    /** A visible frame with ffmpeg found, as main() opens it. */
    protected AssemblerFrame newFrame() throws Exception {
        m_frame = onEdt(() -> new AssemblerFrame());
        onEdt(() -> { m_frame.setVisible(true); return null; });
        return m_frame;
    }

    protected static <T> T onEdt(Callable<T> callable) throws Exception {
        // invokeAndWait throws when called from the event thread, so there the callable runs
        // directly.
        if (SwingUtilities.isEventDispatchThread()) {
            return callable.call();
        }
        // FutureTask carries the result back, and task.get rethrows any failure wrapped in an
        // ExecutionException.
        FutureTask<T> task = new FutureTask<>(callable);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /** Clicks on the event thread without waiting, for steps that open a modal dialog. */
    protected static void clickLater(AbstractButton button) {
        // A doClick that opens a modal dialog doesn't return until the dialog closes, so waiting
        // for it would hang the test.
        SwingUtilities.invokeLater(button::doClick);
    }

    protected static void click(AbstractButton button) throws Exception {
        // Returns once the click handler has run, so its effects on the event thread are in place.
        onEdt(() -> { button.doClick(); return null; });
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Checks the condition on the event thread every 100 ms and fails after 30 seconds. A
     * condition that already holds returns at once.
     */
    protected static void waitUntil(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!onEdt(condition::holds)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /** The option pane of the dialog that is showing, once one is. */
    protected static JOptionPane waitOptionPane() throws Exception {
        JOptionPane[] found = new JOptionPane[1];
        waitUntil("a dialog", () -> {
            // found[0] is overwritten for each showing dialog, so the result comes from the last
            // one scanned.
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    found[0] = find(window, JOptionPane.class);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Answers a dialog as its button would, which closes it. */
    protected static void answer(JOptionPane pane, int option) throws Exception {
        // A JOptionPane's dialog closes when its value is set, and the call that showed it returns
        // this option.
        onEdt(() -> { pane.setValue(option); return null; });
    }

    /**
     * Depth-first search that returns the first match, the component itself included, or null.
     */
    protected static <T> T find(Component component, Class<T> type) {
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    protected static <T> T get(Object owner, String name) throws Exception {
        Field field = declared(owner.getClass(), name);
        return (T) field.get(owner);
    }

    protected static void set(Object owner, String name, Object value) throws Exception {
        declared(owner.getClass(), name).set(owner, value);
    }

    private static Field declared(Class<?> type, String name) throws NoSuchFieldException {
        // Walks up from the runtime class, so fields declared in a superclass are found too; the
        // first class that declares the name wins.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                // Makes private fields readable and writable.
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    protected String info() throws Exception {
        return onEdt(() -> this.<JLabel>get(m_frame, "jLabel_info").getText());
    }

    protected AbstractButton button(String name) throws Exception {
        return get(m_frame, name);
    }

    /** What the chooser's handler does with the files picked in its dialog. */
    protected void addFiles(File... files) throws Exception {
        // getDeclaredMethod finds methods declared on AssemblerFrame itself, private ones
        // included.
        Method addFiles = AssemblerFrame.class.getDeclaredMethod("addFiles", File[].class);
        addFiles.setAccessible(true);
        // The cast to Object passes the array as the single File[] argument instead of spreading
        // it as varargs.
        onEdt(() -> addFiles.invoke(m_frame, (Object) files));
    }

    /** Adds the files and waits until ffmpeg has probed all of them. */
    protected void addProbed(File... files) throws Exception {
        addFiles(files);
        // filesDurations grows as probes finish, and its size reaching the number of files means
        // each one was probed.
        waitUntil("the probed durations", () -> this.<Map<?, ?>>get(m_frame, "filesDurations").size() == files.length);
    }

    /** What browseDestination does with the file named in its dialog. */
    protected void chooseDestination(File destination) throws Exception {
        onEdt(() -> {
            set(m_frame, "destinationPath", destination.getPath());
            this.<JTextField>get(m_frame, "jTextField_outputName").setText(destination.getPath());
            m_frame.enableTapeButton();
            return null;
        });
    }

    /** Clicks TAPE NOW! and waits for the run to end in one of its closing texts. */
    protected void tape() throws Exception {
        click(button("jButton_assemble"));
        // Both must hold: the run flag is cleared, and the info line shows a closing text. The
        // success, cancel and error texts begin with Video or Error.
        waitUntil("the end of the run", () -> !this.<Boolean>get(m_frame, "m_isAssembling")
            && (info().startsWith("Video") || info().startsWith("Error")));
    }

    protected static File newOutput(String name) throws IOException {
        // A fresh temp folder for each output, so no earlier file sits at the destination.
        return new File(Files.createTempDirectory("out").toFile(), name);
    }
}
