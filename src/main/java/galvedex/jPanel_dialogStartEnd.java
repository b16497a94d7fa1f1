/*
 * Takes the seconds to cut from the start and end of the joined video and shows the resulting
 * start, end and length. The base start and end come from the constructor, setStart and setEnd,
 * which AssemblerFfmpeg.readDuration calls on the event thread. The offsets come from the two text
 * fields: each caret move parses the text, clamps it, stores it and refreshes the labels through
 * setDuration. AssemblerFfmpeg reads isTrimmed, getStartOffset and getEndOffset to build its -ss
 * and -t options. While unfocused, field text carries a trailing "s", which the focus handlers
 * remove and restore.
 */
package galvedex;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 *
 * Panel to trim the start and end of the video.
 * In this box you can see a total duration calculation.
 *
 */
public class jPanel_dialogStartEnd extends JPanel {

    /**
     * Base start and end of the whole video in seconds; the offsets are measured inward from them.
     */
    private Double m_startSecond;
    private Double m_endSecond;
    /**
     * Seconds removed at each end; always whole numbers and never negative, since
     * checkTextForDouble accepts only integer text and the caret handlers and reset store 0 in
     * place of a negative.
     */
    private Double m_startOffset;
    private Double m_endOffset;
    private JLabel jLabel1;
    private JLabel jLabel_dialogEnd;
    private JLabel jLabel_dialogStart;
    private JLabel jLabel_totalLength;
    private JLabel jLabel_totalLengthVal;
    private JLabel jLabel_willEnd;
    private JLabel jLabel_willEndVal;
    private JLabel jLabel_willStart;
    private JLabel jLabel_willStartVal;
    /**
     * Static, so all instances share one field, replaced by each new panel's initComponents.
     */
    public static JTextField  jTextField_dialogEnd;
    private JTextField  jTextField_dialogStart;

    /**
     * Offsets start at 0, so the value labels show the bare start and end.
     */
    public jPanel_dialogStartEnd(Double startSecond, Double endSecond)
    {
        // Call default init
        initComponents();

        // Save vars
        m_startSecond = startSecond;
        m_endSecond   = endSecond;

        m_startOffset = 0.0;
        m_endOffset   = 0.0;

        // Once the start field's caret moves, the start label shows the start plus the offset.
        jLabel_willStartVal.setText(makeHms(startSecond));
        jLabel_willEndVal.setText(makeHms(endSecond));
    }

    /**
     * The start label shows the new start without the start offset, which comes back on the next
     * caret move in the start field.
     */
    public void setStart(Double start)
    {
        m_startSecond = start;
        jLabel_willStartVal.setText(makeHms(start));
        setDuration();
    }

    /**
     * The label subtracts the current end offset, as the end caret handler does: an end of 120
     * with offset 30 shows 00:01:30.
     */
    public void setEnd(Double end)
    {
        m_endSecond = end;
        jLabel_willEndVal.setText(makeHms(m_endSecond-m_endOffset));
        setDuration();
    }

    /**
     * Floor changes nothing because the offset is whole; AssemblerFfmpeg uses this as the -ss
     * value.
     */
    public int getStartOffset(){
        return (int) Math.floor(m_startOffset);
    }

    public int getEndOffset(){
        // AssemblerFfmpeg adds this to the start offset and subtracts the sum from the total to
        // get the -t length.
        return (int) Math.floor(m_endOffset);
    }

    /**
     * Splits seconds into two-digit fields and truncates the fraction. For 3725.9: hours 1,
     * minutes (3725.9 - 3600) / 60 = 2.09 gives 2, seconds 3725.9 - 3720 = 5.9 gives 5, so
     * "01:02:05". Hours of 100 or more print all their digits.
     */
    private String makeHms(Double seconds)
    {
         // hr = time / 3600(to get hours)
        long hours   = (long)(seconds / 3600);
        long mins    = (long)((seconds - (hours * 3600)) / 60);
        long secs    = (long)(seconds - (mins * 60 + hours * 3600));
        return (hours < 10 ? "0" + hours : hours)
                    + ":" + (mins < 10 ? "0" + mins : mins)
                    + ":" + (secs < 10 ? "0" + secs : secs);
    }

    /**
     * Neither offset is negative, so the sum is nonzero only when at least one of them is
     * positive.
     */
    public boolean isTrimmed(){
        return ((m_startOffset+m_endOffset)!=0);
    }


    /**
     * This method is called from within the constructor to initialize the form.
     */

    private void initComponents() {
        jLabel_dialogStart = new JLabel();
        jTextField_dialogStart = new JTextField();
        jLabel_dialogEnd = new JLabel();
        jTextField_dialogEnd = new JTextField();
        jLabel1 = new JLabel();
        jLabel_willStart = new JLabel();
        jLabel_willEnd = new JLabel();
        jLabel_willStartVal = new JLabel();
        jLabel_willEndVal = new JLabel();
        jLabel_totalLength = new JLabel();
        jLabel_totalLengthVal = new JLabel();

        // Width is fixed at 300 pixels while the height may grow.
        setMaximumSize(new Dimension(300, 32767));
        setMinimumSize(new Dimension(300, 0));
        setPreferredSize(new Dimension(300, 220));

        jLabel_dialogStart.setText("Remove from start");
        jLabel_dialogStart.setMaximumSize(new Dimension(120, 14));
        jLabel_dialogStart.setMinimumSize(new Dimension(120, 14));
        jLabel_dialogStart.setPreferredSize(new Dimension(120, 14));

        jTextField_dialogStart.setHorizontalAlignment(SwingConstants.CENTER);
        // The text starts in the unfocused form, with its "s" unit.
        jTextField_dialogStart.setText("0s");
        jTextField_dialogStart.setMaximumSize(new Dimension(80, Integer.MAX_VALUE));
        jTextField_dialogStart.setMinimumSize(new Dimension(80, 20));
        jTextField_dialogStart.setPreferredSize(new Dimension(80, 20));
        jTextField_dialogStart.addCaretListener(new CaretListener() {
            public void caretUpdate(CaretEvent evt) {
                jTextField_dialogStartCaretUpdate(evt);
            }
        });
        jTextField_dialogStart.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jTextField_dialogStartActionPerformed(evt);
            }
        });
        jTextField_dialogStart.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                jTextField_dialogStartFocusGained(evt);
            }
            public void focusLost(FocusEvent evt) {
                jTextField_dialogStartFocusLost(evt);
            }
        });
        jTextField_dialogStart.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                jTextField_dialogStartPropertyChange(evt);
            }
        });

        jLabel_dialogEnd.setText("Remove from end");
        jLabel_dialogEnd.setMaximumSize(new Dimension(120, 14));
        jLabel_dialogEnd.setMinimumSize(new Dimension(120, 14));
        jLabel_dialogEnd.setPreferredSize(new Dimension(120, 14));

        jTextField_dialogEnd.setHorizontalAlignment(SwingConstants.CENTER);
        jTextField_dialogEnd.setText("0s");
        // Puts the caret between "0" and "s"; the caret listener is added only below, so no offset
        // update runs here.
        jTextField_dialogEnd.setCaretPosition(1);
        jTextField_dialogEnd.setMaximumSize(new Dimension(80, Integer.MAX_VALUE));
        jTextField_dialogEnd.setMinimumSize(new Dimension(80, 20));
        jTextField_dialogEnd.setPreferredSize(new Dimension(80, 20));
        jTextField_dialogEnd.addCaretListener(new CaretListener() {
            public void caretUpdate(CaretEvent evt) {
                jTextField_dialogEndCaretUpdate(evt);
            }
        });
        jTextField_dialogEnd.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                jTextField_dialogEndFocusGained(evt);
            }
            public void focusLost(FocusEvent evt) {
                jTextField_dialogEndFocusLost(evt);
            }
        });

        // HTML text lets the label break over three lines.
        jLabel1.setText("<html>You can trim the beginning and end of a video so<br>\nyour movie shows only the part of the video you want. <br>\nIndicate the positive values in seconds to remove.\n</html>"); // NOI18N

        jLabel_willStart.setText("Video will start at");
        jLabel_willStart.setMaximumSize(new Dimension(120, 14));
        jLabel_willStart.setMinimumSize(new Dimension(120, 14));
        jLabel_willStart.setPreferredSize(new Dimension(120, 14));

        jLabel_willEnd.setText("Video will end at");
        jLabel_willEnd.setMaximumSize(new Dimension(120, 14));
        jLabel_willEnd.setMinimumSize(new Dimension(120, 14));
        jLabel_willEnd.setPreferredSize(new Dimension(120, 14));

        jLabel_willStartVal.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel_willStartVal.setText("00:00:00");
        jLabel_willStartVal.setMaximumSize(new Dimension(80, 14));
        jLabel_willStartVal.setMinimumSize(new Dimension(80, 14));
        jLabel_willStartVal.setPreferredSize(new Dimension(80, 14));

        jLabel_willEndVal.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel_willEndVal.setText("00:00:00");
        jLabel_willEndVal.setMaximumSize(new Dimension(80, 14));
        jLabel_willEndVal.setMinimumSize(new Dimension(80, 14));
        jLabel_willEndVal.setPreferredSize(new Dimension(80, 14));

        jLabel_totalLength.setText("Video total length");
        jLabel_totalLength.setMaximumSize(new Dimension(120, 14));
        jLabel_totalLength.setMinimumSize(new Dimension(120, 14));
        jLabel_totalLength.setPreferredSize(new Dimension(120, 14));

        jLabel_totalLengthVal.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel_totalLengthVal.setText("00:00:00");
        jLabel_totalLengthVal.setMaximumSize(new Dimension(80, 14));
        jLabel_totalLengthVal.setMinimumSize(new Dimension(80, 14));
        jLabel_totalLengthVal.setPreferredSize(new Dimension(80, 14));

        // Two columns: labels 120 pixels wide, an 18 pixel gap, then fields and values 80 pixels
        // wide; vertically, each label shares a baseline row with its field or value.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel_dialogEnd, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel_willStart, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel_willEnd, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel_totalLength, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel_dialogStart, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jTextField_dialogStart, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jTextField_dialogEnd, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel_willEndVal, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel_willStartVal, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel_totalLengthVal, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE))))
                .addContainerGap(26, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(18, 18, 18)
                .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel_dialogStart, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jTextField_dialogStart, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel_dialogEnd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jTextField_dialogEnd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel_willStart, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel_willStartVal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel_willEnd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel_willEndVal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel_totalLength, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel_totalLengthVal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(23, Short.MAX_VALUE))
        );

    }

    /**
     * Drops the last character, which focusLost and reset leave as "s", so "30s" becomes "30" for
     * editing; selectAll lets typing replace it.
     */
    private void jTextField_dialogStartFocusGained(FocusEvent evt) {//GEN-FIRST:event_jTextField_dialogStartFocusGained
        String text = jTextField_dialogStart.getText();
        jTextField_dialogStart.setText(text.substring(0,text.length()-1));
        jTextField_dialogStart.selectAll();
    }//GEN-LAST:event_jTextField_dialogStartFocusGained

    /**
     * Appends the unit again, so "30" becomes "30s"; checkTextForDouble strips it, so the stored
     * offset does not change.
     */
    private void jTextField_dialogStartFocusLost(FocusEvent evt) {//GEN-FIRST:event_jTextField_dialogStartFocusLost
        jTextField_dialogStart.setText(jTextField_dialogStart.getText()+"s");
    }//GEN-LAST:event_jTextField_dialogStartFocusLost

    private void jTextField_dialogEndFocusGained(FocusEvent evt) {//GEN-FIRST:event_jTextField_dialogEndFocusGained
        String text = jTextField_dialogEnd.getText();
        jTextField_dialogEnd.setText(text.substring(0,text.length()-1));
        jTextField_dialogEnd.selectAll();
    }//GEN-LAST:event_jTextField_dialogEndFocusGained

    private void jTextField_dialogEndFocusLost(FocusEvent evt) {//GEN-FIRST:event_jTextField_dialogEndFocusLost
        jTextField_dialogEnd.setText(jTextField_dialogEnd.getText()+"s");
    }//GEN-LAST:event_jTextField_dialogEndFocusLost

    private void jTextField_dialogStartPropertyChange(PropertyChangeEvent evt) {//GEN-FIRST:event_jTextField_dialogStartPropertyChange

    }//GEN-LAST:event_jTextField_dialogStartPropertyChange

    private void jTextField_dialogStartActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jTextField_dialogStartActionPerformed

    }//GEN-LAST:event_jTextField_dialogStartActionPerformed

    /**
     * Runs on each caret move, such as after every typed character, so the offset follows the text
     * while it is edited.
     */
    private void jTextField_dialogStartCaretUpdate(CaretEvent evt) {//GEN-FIRST:event_jTextField_dialogStartCaretUpdate
        String text;
        Double d;
        text = jTextField_dialogStart.getText();
        d = checkTextForDouble(text);
        // A negative start offset counts as 0, and so does one that would start the video after
        // its trimmed end.
        if (d < 0 || m_startSecond + d > m_endSecond - m_endOffset) {
            // With start 0, end 120 and end offset 30, typing 100 gives 100 > 90, so the start
            // offset becomes 0.
            d = 0.0;
        }
        m_startOffset = d;
        // The start label shows the start plus the amount removed, where the trimmed video begins.
        jLabel_willStartVal.setText(makeHms(m_startSecond + d));
        setDuration();
    }//GEN-LAST:event_jTextField_dialogStartCaretUpdate

    /**
     * Works like the start handler, but checks the end offset against the trimmed start after
     * storing it.
     */
    private void jTextField_dialogEndCaretUpdate(CaretEvent evt) {//GEN-FIRST:event_jTextField_dialogEndCaretUpdate
        String text;
        Double d;

        text = jTextField_dialogEnd.getText();
        d    = checkTextForDouble(text);
        // A negative end offset counts as 0, as a negative start offset does.
        if (d < 0) {
            d = 0.0;
        }
        // Stored before the check below, which may put it back to 0.
        m_endOffset = d;
        // The end label shows the end minus the offset: an end of 120 with "30" typed shows
        // "00:01:30". An offset that would end the video before its trimmed start is dropped to 0
        // together with the label value.
        d    = m_endSecond - d;

        // With start 0, start offset 100 and end 120, typing 30 gives 90 < 100, so the label shows
        // 00:00:00 and the end offset is 0.
        if (d < m_startSecond + m_startOffset) {
            d = 0.0;
            m_endOffset = 0.0;
        }
        jLabel_willEndVal.setText(makeHms(d));
        // The length uses the stored offsets, so it already reflects the clamp above.
        setDuration();
    }//GEN-LAST:event_jTextField_dialogEndCaretUpdate


    /**
     * Turns field text into a whole number of seconds: "30s" gives 30.0; "" and "s" give 0.0; text
     * that parseInt rejects, such as "1.5", "abc" or a number beyond int range, gives 0.0. A
     * negative such as "-5" comes back as -5.0, and the caret handlers then set it to 0.
     */
    private Double checkTextForDouble(String text) {

        // Empty text would make the substring below start at -1, so it is replaced first.
        if (text.length()==0) {
            text = "0";
        }
        //trim trailing s
        if (text.substring(text.length() - 1, text.length()).equals("s")) {
            text = text.substring(0, text.length() - 1);
        }
        try {
            // parseInt only validates the text; the returned value comes from parsing the same
            // text as a double.
            Integer.parseInt(text);
        } catch (NumberFormatException | NullPointerException e) {
            // text is not an integer
            text = "0";
        }
        return Double.parseDouble(text);

    }


    /**
     * Zeroes the offsets directly, so isTrimmed is false right after the call, and puts both
     * fields back in the unfocused "0s" form.
     */
    public void reset() {
        m_startOffset = 0.0;
        m_endOffset   = 0.0;
        jTextField_dialogStart.setText("0s");
        jTextField_dialogEnd.setText("0s");

    }

    /**
     * The length left after both cuts: end 120, start 0 and offsets 10 and 30 give 80 seconds,
     * shown as 00:01:20.
     */
    public void setDuration(){
        Double seconds = m_endSecond - m_startSecond - m_startOffset - m_endOffset;
        jLabel_totalLengthVal.setText(makeHms(seconds));
    }

}
