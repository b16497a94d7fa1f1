/*
 * Checks how jPanel_dialogStartEnd turns typed start and end text into offsets and labels, and how
 * the frame's info line formats totals over an hour, with and without a trim. The panel tests
 * build the panel alone for a span of 0 to 12 seconds.
 */
package galvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The rules that the trim and the totals rest on: how the trim panel reads what is typed, and
 * the info line over an hour.
 */
public class TrimRulesTest extends FrameTestBase {

    private jPanel_dialogStartEnd m_panel;

    /**
     * Types into the start field and reads the offset back in the same event-thread task, so the
     * read sees this text.
     */
    private int typeStart(String text) throws Exception {
        return onEdt(() -> {
            this.<JTextField>get(m_panel, "jTextField_dialogStart").setText(text);
            return m_panel.getStartOffset();
        });
    }

    @Test
    public void typedOffsetsAreWholeNonNegativeSeconds() throws Exception {
        m_panel = onEdt(() -> new jPanel_dialogStartEnd(0.0, 12.0));
        // "10s" reads as 10, while "-3", "12.5", "abc" and an empty field all read as 0.
        assertEquals(10, typeStart("10s"));
        assertEquals(0, typeStart("-3"));
        assertEquals(0, typeStart("12.5"));
        assertEquals(0, typeStart("abc"));
        assertEquals(0, typeStart(""));
        onEdt(() -> { this.<JTextField>get(m_panel, "jTextField_dialogEnd").setText("-5"); return null; });
        assertEquals(0, m_panel.getEndOffset());
        // With the end of -5 read as 0, the end label stays at the full 12 seconds.
        assertEquals("00:00:12", onEdt(() -> this.<JLabel>get(m_panel, "jLabel_willEndVal").getText()));
    }

    @Test
    public void anEndOffsetLargerThanTheTotalIsDropped() throws Exception {
        m_panel = onEdt(() -> new jPanel_dialogStartEnd(0.0, 12.0));
        onEdt(() -> { this.<JTextField>get(m_panel, "jTextField_dialogEnd").setText("20"); return null; });
        // 20 exceeds the 12-second total, so the end offset reads as 0 and the end label shows
        // 00:00:00.
        assertEquals(0, m_panel.getEndOffset());
        assertEquals("00:00:00", onEdt(() -> this.<JLabel>get(m_panel, "jLabel_willEndVal").getText()));
    }

    @Test
    public void theInfoLineCountsHoursOverAnHour() throws Exception {
        newFrame();
        // What the probe of a video of 3725.4 s hands to the frame.
        onEdt(() -> { m_frame.addDuration("/videos/long.mp4", 3725.4); return null; });
        // 3725.4 s is 1 h 2 min 5.4 s; the fraction is dropped, giving 01:02:05.
        assertEquals("Added 1 video with total duration 01:02:05", info());
        onEdt(() -> {
            // The panel's end is set to the frame's total before the offsets are typed, so a start
            // of 10 and an end of 5 count as a trim.
            m_frame.jp.setEnd(m_frame.getTotalDuration());
            this.<JTextField>get(m_frame.jp, "jTextField_dialogStart").setText("10");
            this.<JTextField>get(m_frame.jp, "jTextField_dialogEnd").setText("5");
            return null;
        });
        assertTrue(m_frame.jp.isTrimmed());
        onEdt(() -> { m_frame.refreshDurationInfo(); return null; });
        // 3725.4 − 10 − 5 = 3710.4 s, which is 1 h 1 min 50.4 s and shows as 01:01:50.
        assertEquals("Added 1 video with total duration 01:01:50 (trimmed)", info());
    }
}
