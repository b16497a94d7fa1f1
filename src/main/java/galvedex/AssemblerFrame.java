/*
 * Runs the main Swing window, where the user builds an ordered list of video files, picks one
 * output file and starts or cancels a run on an AssemblerFfmpeg object that receives this frame.
 * The paths are kept as strings in listModel, and their durations are kept in filesDurations under
 * the same path keys. That map feeds the hh:mm:ss summary in the info label, which the trim panel
 * jp can shorten. The flow is: choose files (addFiles), choose a destination (browseDestination,
 * which enables the tape button), then jButton_assembleActionPerformed calls showStartConversion
 * and the ffmpeg steps in a fixed order, and showEndConversion closes the run and builds a fresh
 * AssemblerFfmpeg. File dialogs use SWT when the OS name contains "win" and AWT otherwise, and the
 * last folders used are stored through ConfigManager under ChooserPath and DestinationPath.
 */
package galvedex;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.SoftBevelBorder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Main window of the VideoTaped application.
 */
public class AssemblerFrame extends JFrame {
    /**
     * Absolute file paths as Strings, in the order they will be taped, shown by jList_videos. It
     * is created only in the constructor's ffmpeg-ready branch, so it stays null when ffmpeg is
     * not found; reset() checks for that.
     */
    public DefaultListModel listModel;
    /**
     * Built in the constructor with this frame, and replaced by a new instance in
     * showEndConversion after every run, whether it completed, failed or was cancelled, so each
     * start uses an object that has not run before.
     */
    private AssemblerFfmpeg ffmpeg;
    /**
     * True from showStartConversion until showEndConversion(). Blocks enableListButtons and the
     * path-field click during a run.
     */
    private boolean m_isAssembling = false;
    /**
     * Set on cancel and cleared on each start. showEndConversion() and showErrorFfmpeg read it to
     * choose the message.
     */
    private boolean m_wasCancelled = false;
    
    /**
     * Trim bounds for the start/end dialog. Null means "not yet derived". The dialog handler fills
     * them with 0.0 and the current total duration, and addFiles and the delete handler put them
     * back to null so the next opening recomputes the end from the new list.
     */
    private Double m_start = null;
    private Double m_end = null;
    /**
     * Duration per listed path. refreshDurationInfo treats the values as seconds, and its size()
     * is the file count shown in the info label, so a path whose duration never arrived is listed
     * but not counted.
     */
    private HashMap<String, Double> filesDurations = new HashMap<>();
    
    /**
     * Trim panel embedded in the start/end dialog. Its isTrimmed, getStartOffset and getEndOffset
     * shape the total shown by refreshDurationInfo. reset() swaps in a fresh one built with (0.0,
     * 0.0).
     */
    public jPanel_dialogStartEnd jp;
    
    /**
     * Null until a destination is chosen and null again after reset(). The move handlers re-enable
     * the tape button only when it is set.
     */
    private String destinationPath;
    
    /**
     * Lower-cased in the constructor; the contains("win") checks in the chooser and destination
     * dialogs use it to pick SWT or AWT.
     */
    private String m_osName;
    private String m_osArch;
    
    /**
     * The assemble handler compares the button text against TEXT_CANCEL_TAPING to decide between
     * cancelling and starting, so these strings must stay distinct.
     */
    private final String TEXT_TAPE_NOW = "TAPE NOW!";
    private final String TEXT_CANCEL_TAPING = "Cancel taping videos together";
    private final String TEXT_DESTINATION = "Choose destination video file";
    
    private final String TEXT_INFO_PREPARING = "Preparing videos...";
    /**
     * Filled by setProgress. %d takes the int and %% prints a literal percent sign, so 42 gives
     * "Taping your videos together 42%...".
     */
    private final String TEXT_INFO_TAPING = "Taping your videos together %d%%...";
    private final String TEXT_INFO_SELECT_FILES = "Select video files to tape together";
    /**
     * Takes four arguments: the file count, "s" unless the count is exactly 1, the hh:mm:ss total,
     * and the " (trimmed)" suffix or an empty string. For example, 2 files totalling 3725 seconds
     * give "Added 2 videos with total duration 01:02:05".
     */
    private final String TEXT_INFO_ADDED_FILE = "Added %d video%s with total duration %s%s";
    private final String TEXT_INFO_TAPE_COMPLETE = "Videos Successfully Taped together!";
    private final String TEXT_INFO_TAPE_ERROR = "Error while taping videos together";
    private final String TEXT_INFO_TAPE_CANCELLED = "Video Taping was cancelled";
    
    /**
     * Order matters here: initComponents must run first because everything after it touches the
     * components it creates. The ffmpeg check runs last and decides whether the list model and
     * trim panel exist at all.
     */
    public AssemblerFrame() {
        initComponents();
        // The icon is loaded from the classpath root, the same place as the button images used in
        // initComponents.
        ImageIcon img = new ImageIcon(getClass().getResource("/final.png"));
        setIconImage(img.getImage());
        
        // Lower-cased so the "win" test ignores case.
        m_osName = System.getProperty("os.name").toLowerCase();
        m_osArch = System.getProperty("os.arch").toLowerCase();
        
        // Makes the read-only output field behave like a button. A click opens the destination
        // dialog only when at least one file is listed and no run is in progress, and hovering
        // shows a hand cursor under the same enabled and not-assembling conditions.
        jTextField_outputName.addMouseListener(new MouseListener() {

            @Override
            public void mouseClicked(MouseEvent e) {
              if (listModel.size() > 0 && !m_isAssembling) {
                  browseDestination();
              }  
            }

            @Override
            public void mousePressed(MouseEvent e) {
            }

            @Override
            public void mouseReleased(MouseEvent e) {
            }

            @Override
            public void mouseEntered(MouseEvent e) {
              if (jTextField_outputName.isEnabled() && !m_isAssembling){
                jTextField_outputName.setCursor(new Cursor(Cursor.HAND_CURSOR));
              }
            }

            @Override
            public void mouseExited(MouseEvent e) {
              if (jTextField_outputName.isEnabled() && !m_isAssembling) {
                  jTextField_outputName.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
              }
            }
        });
        // Backspace and Delete are mapped to an action name that has no action bound to it here,
        // so the field's default delete behaviour never runs. With the transfer handler removed
        // (no paste, cut or drop) and keyTyped events consumed, the text can only change from
        // code, in browseDestination and reset().
        jTextField_outputName.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE , 0),
          "noaction");
        jTextField_outputName.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE , 0),
          "noaction");
        jTextField_outputName.setTransferHandler(null);
        jTextField_outputName.addKeyListener(new KeyAdapter() {

            @Override
            public void keyTyped(KeyEvent e) {
                e.consume();
            }
        });
        
        // The frame hands itself to AssemblerFfmpeg before asking whether ffmpeg is ready. When it
        // is not ready, the chooser is disabled, so no file can be added and listModel and jp stay
        // null.
        ffmpeg = new AssemblerFfmpeg(this);
        if(!ffmpeg.isFfmpegReady()){
            JOptionPane.showMessageDialog(this, "Ffmpeg was not found.\r\nPlease make sure that the ffmpeg folder exists and restart the application.", "FFMPEG error", JOptionPane.ERROR_MESSAGE);
            jLabel_willBeTrimmed.setVisible(false);
            jButton_chooser.setEnabled(false);
        }else{
           // The start/end panel begins at 0.0 and 0.0. The delete handler later moves its end to
           // the running total with setEnd.
           jp = new jPanel_dialogStartEnd(0.0, 0.0);
           jLabel_willBeTrimmed.setVisible(false);
           listModel = new DefaultListModel();
            jList_videos.setModel(listModel);
            // VideoListSelectionHandler receives the frame so it can reach back into it when the
            // list selection changes. addFiles triggers it by selecting a row.
            jList_videos.getSelectionModel().addListSelectionListener(new VideoListSelectionHandler(this));
        }
    }

 
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jToolBar1 = new JToolBar();
        jButton_assemble = new JButton();
        jButton_chooser = new JButton();
        jButton_top = new JButton();
        jButton_up = new JButton();
        jButton_down = new JButton();
        jButton_bottom = new JButton();
        jTextField_outputName = new JTextField();
        jButton_delete = new JButton();
        jButton_website = new JButton();
        jLabel_info = new JLabel();
        jProgressBar_assemblyProgress = new JProgressBar();
        jLabel_willBeTrimmed = new JLabel();
        jScrollPane2 = new JScrollPane();
        jScrollPane1 = new JScrollPane();
        jList_videos = new JList<>();
        jButton_browseDestination = new JButton();
        jMenuBar_basicMenu = new JMenuBar();
        jMenu_file = new JMenu();
        jMenuItem_reset = new JMenuItem();
        jMenuItem_exit = new JMenuItem();
        jMenu_Advanced = new JMenu();
        jMenuItem_startend = new JMenuItem();
        jCheckBoxMenuItem_audio = new JCheckBoxMenuItem();
        jCheckBoxMenuItem_subtitles = new JCheckBoxMenuItem();
        jMenu_help = new JMenu();
        jMenuItem_about = new JMenuItem();

        jToolBar1.setRollover(true);

        // Closing the window exits the JVM, the same as the Exit menu item.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setResizable(false);

        jButton_assemble.setFont(new Font("Segoe UI", Font.BOLD, 14)); // NOI18N
        jButton_assemble.setText(TEXT_TAPE_NOW);
        jButton_assemble.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        // Starts disabled; only enableTapeButton turns it on, and disableListButtons turns it off
        // again.
        jButton_assemble.setEnabled(false);
        jButton_assemble.setMaximumSize(new Dimension(63, 39));
        jButton_assemble.setMinimumSize(new Dimension(63, 39));
        jButton_assemble.setPreferredSize(new Dimension(63, 39));
        jButton_assemble.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton_assembleActionPerformed(evt);
            }
        });

        jButton_chooser.setFont(new Font("Calibri", Font.PLAIN, 11)); // NOI18N
        // setLabel sets the same text as setText would, so the action command and the visible
        // label are the same string.
        jButton_chooser.setActionCommand("Choose videos...");
        jButton_chooser.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        jButton_chooser.setLabel("Choose videos...");
        jButton_chooser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton_chooserActionPerformed(evt);
            }
        });

        // The arrow and delete icons are classpath resources at the root, loaded the same way as
        // the window icon.
        jButton_top.setIcon(new ImageIcon(getClass().getResource("/up_arrow_double.png"))); // NOI18N
        jButton_top.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        jButton_top.setEnabled(false);
        jButton_top.setMaximumSize(new Dimension(40, 40));
        jButton_top.setMinimumSize(new Dimension(40, 40));
        jButton_top.setPreferredSize(new Dimension(40, 40));
        jButton_top.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton_topActionPerformed(evt);
            }
        });

        jButton_up.setIcon(new ImageIcon(getClass().getResource("/up_arrow.png"))); // NOI18N
        jButton_up.setAutoscrolls(true);
        jButton_up.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        jButton_up.setEnabled(false);
        jButton_up.setMaximumSize(new Dimension(40, 40));
        jButton_up.setMinimumSize(new Dimension(40, 40));
        jButton_up.setPreferredSize(new Dimension(40, 40));
        jButton_up.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton_upActionPerformed(evt);
            }
        });

        jButton_down.setIcon(new ImageIcon(getClass().getResource("/down_arrow.png"))); // NOI18N
        jButton_down.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        jButton_down.setEnabled(false);
        jButton_down.setMaximumSize(new Dimension(40, 40));
        jButton_down.setMinimumSize(new Dimension(40, 40));
        jButton_down.setPreferredSize(new Dimension(40, 40));
        jButton_down.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton_downActionPerformed(evt);
            }
        });

        jButton_bottom.setIcon(new ImageIcon(getClass().getResource("/down_arrow_double.png"))); // NOI18N
        jButton_bottom.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        jButton_bottom.setEnabled(false);
        jButton_bottom.setMaximumSize(new Dimension(40, 40));
        jButton_bottom.setMinimumSize(new Dimension(40, 40));
        jButton_bottom.setPreferredSize(new Dimension(40, 40));
        jButton_bottom.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton_bottomActionPerformed(evt);
            }
        });

        jTextField_outputName.setFont(new Font("Calibri", Font.PLAIN, 11)); // NOI18N
        jTextField_outputName.setText(TEXT_DESTINATION);
        jTextField_outputName.setToolTipText("");
        // Disabled until enableListButtons runs. The constructor's mouse listener checks isEnabled
        // before it changes the cursor.
        jTextField_outputName.setEnabled(false);
        jTextField_outputName.setMaximumSize(new Dimension(79, 23));
        jTextField_outputName.setMinimumSize(new Dimension(79, 23));
        jTextField_outputName.setPreferredSize(new Dimension(79, 23));

        jButton_delete.setIcon(new ImageIcon(getClass().getResource("/delete.png"))); // NOI18N
        jButton_delete.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        jButton_delete.setEnabled(false);
        jButton_delete.setMaximumSize(new Dimension(40, 40));
        jButton_delete.setMinimumSize(new Dimension(40, 40));
        jButton_delete.setPreferredSize(new Dimension(40, 40));
        jButton_delete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton_deleteActionPerformed(evt);
            }
        });

        jButton_website.setIcon(new ImageIcon(getClass().getResource("/kinomap75.png"))); // NOI18N
        jButton_website.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        jButton_website.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton_websiteActionPerformed(evt);
            }
        });

        jLabel_info.setFont(new Font("Calibri", Font.PLAIN, 11)); // NOI18N
        jLabel_info.setHorizontalAlignment(SwingConstants.LEFT);
        jLabel_info.setText(TEXT_INFO_SELECT_FILES);
        jLabel_info.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        jLabel_info.setHorizontalTextPosition(SwingConstants.CENTER);

        jLabel_willBeTrimmed.setFont(new Font("Calibri", Font.PLAIN, 11)); // NOI18N
        jLabel_willBeTrimmed.setText("Video will be trimmed");

        jScrollPane2.setBorder(null);

        jList_videos.setFont(new Font("Calibri", Font.PLAIN, 11)); // NOI18N
        // With single selection, getSelectedIndex in the move and delete handlers always names the
        // one row being acted on.
        jList_videos.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jList_videos.setName("jlist_videoList");
        jScrollPane1.setViewportView(jList_videos);

        // The list's scroll pane is nested inside a second scroll pane whose border was set to
        // null above.
        jScrollPane2.setViewportView(jScrollPane1);

        jButton_browseDestination.setFont(new Font("Calibri", Font.PLAIN, 11)); // NOI18N
        jButton_browseDestination.setText("...");
        jButton_browseDestination.setEnabled(false);
        jButton_browseDestination.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton_browseDestinationActionPerformed(evt);
            }
        });

        jMenuBar_basicMenu.setPreferredSize(new Dimension(105, 25));

        jMenu_file.setText("File");
        jMenu_file.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        jMenu_file.setPreferredSize(new Dimension(29, 25));

        jMenuItem_reset.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        jMenuItem_reset.setText("Reset");
        jMenuItem_reset.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem_resetActionPerformed(evt);
            }
        });
        jMenu_file.add(jMenuItem_reset);

        jMenuItem_exit.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        jMenuItem_exit.setText("Exit");
        jMenuItem_exit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem_exitActionPerformed(evt);
            }
        });
        jMenu_file.add(jMenuItem_exit);

        jMenuBar_basicMenu.add(jMenu_file);

        jMenu_Advanced.setText("Advanced");
        jMenu_Advanced.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        jMenu_Advanced.setPreferredSize(new Dimension(61, 25));

        jMenuItem_startend.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        jMenuItem_startend.setText("Define start and end...");
        // Stays off until addFiles has at least one path in the list.
        jMenuItem_startend.setEnabled(false);
        jMenuItem_startend.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem_startendActionPerformed(evt);
            }
        });
        jMenu_Advanced.add(jMenuItem_startend);

        jCheckBoxMenuItem_audio.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        // Both checkboxes start selected; keepAudioTrack and keepSubtitles report their current
        // state.
        jCheckBoxMenuItem_audio.setSelected(true);
        jCheckBoxMenuItem_audio.setText("Keep audio track");
        jMenu_Advanced.add(jCheckBoxMenuItem_audio);

        jCheckBoxMenuItem_subtitles.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        jCheckBoxMenuItem_subtitles.setSelected(true);
        jCheckBoxMenuItem_subtitles.setText("Keep subtitles/gps track");
        jMenu_Advanced.add(jCheckBoxMenuItem_subtitles);

        jMenuBar_basicMenu.add(jMenu_Advanced);

        jMenu_help.setText("?");
        jMenu_help.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        jMenu_help.setPreferredSize(new Dimension(15, 25));

        jMenuItem_about.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        jMenuItem_about.setText("About");
        jMenuItem_about.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem_aboutActionPerformed(evt);
            }
        });
        jMenu_help.add(jMenuItem_about);

        jMenuBar_basicMenu.add(jMenu_help);

        setJMenuBar(jMenuBar_basicMenu);

        // Horizontally, the info label spans the full width and the other widgets sit between
        // container gaps. Vertically, from top to bottom: chooser row, arrow and delete row beside
        // the 79x89 website button, the list at a fixed 135 px, the output field with its "..."
        // button, the tape button, the progress bar, then the info label.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jLabel_info, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(jButton_browseDestination, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(jButton_top, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(jButton_up, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(jButton_down, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(jButton_bottom, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(jButton_delete, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(jButton_chooser, GroupLayout.PREFERRED_SIZE, 112, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jLabel_willBeTrimmed)))
                                .addGap(18, 18, 18)
                                .addComponent(jButton_website, GroupLayout.PREFERRED_SIZE, 79, GroupLayout.PREFERRED_SIZE)))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jScrollPane2)
                            .addComponent(jButton_assemble, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jProgressBar_assemblyProgress, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jTextField_outputName, GroupLayout.PREFERRED_SIZE, 305, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, Short.MAX_VALUE)))
                        .addContainerGap())))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jButton_chooser, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel_willBeTrimmed))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jButton_top, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jButton_up, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jButton_delete, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(jButton_bottom, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jButton_down, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))))
                    .addComponent(jButton_website, GroupLayout.PREFERRED_SIZE, 89, GroupLayout.PREFERRED_SIZE))
                .addGap(24, 24, 24)
                .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 135, GroupLayout.PREFERRED_SIZE)
                .addGap(11, 11, 11)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextField_outputName, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButton_browseDestination))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButton_assemble, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jProgressBar_assemblyProgress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel_info))
        );

        // pack() sizes the window to the layout's preferred sizes; since setResizable(false) was
        // called, that size is final.
        pack();
    }

    /**
     * Lets the user pick one or more .mp4/.mov files and passes them to addFiles. The start folder
     * is the saved ChooserPath when one exists.
     */
    private void jButton_chooserActionPerformed(ActionEvent evt) {                                                
        if (m_osName.contains("win")){
            // Each click creates its own SWT Display and Shell on the Swing event thread; both are
            // disposed at the end of this branch. Any other OS, Linux included, gets the AWT
            // dialog below.
            Display display = new Display();
            Shell shell = new Shell(display);
            FileDialog dialog = new FileDialog(shell, SWT.OPEN | SWT.MULTI);
            // Names and extensions pair by index. The first entry uses SWT's semicolon-separated
            // pattern so that both .mp4 and .mov files are shown together.
            String [] filterNames = new String [] {".mp4 or .mov", ".mp4 files", ".mov files"};
            String [] filterExtensions = new String [] {"*.mp4;*.mov", "*.mp4", "*.mov"};
            // "c:\\" is only the fallback; a non-empty ChooserPath from a previous addFiles
            // replaces it.
            String filterPath = "c:\\";
            ConfigManager config = ConfigManager.instance();
            String defaultPath = config.readConfig("ChooserPath");
            if (defaultPath != null && !defaultPath.equals("")){
               filterPath = defaultPath;
            }
            dialog.setFilterNames(filterNames);
            dialog.setFilterExtensions(filterExtensions);
            dialog.setFilterPath(filterPath); /* Windows */

            // open() blocks until the dialog closes, and its return value is ignored; the result
            // comes from getFileNames, so when no names are returned the loop below builds an
            // empty array.
            dialog.open();

            String[] stringFiles = dialog.getFileNames();
            File[] files = new File[stringFiles.length];
            for (int i = 0; i < stringFiles.length; ++ i){
                // getFileNames returns bare names only, so each one is joined to getFilterPath,
                // the folder the dialog ended in, with File.separator.
                files[i] = new File(dialog.getFilterPath() + File.separator + stringFiles[i]);
            }
            addFiles(files);
            // The shell is closed, the event loop is pumped until the shell reports disposed, and
            // then the Display is disposed, so the next click can create a new Display.
            shell.close();
            while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                 display.sleep();
            }
            }
            display.dispose();
        }else{
            // The AWT branch is used for any OS name without "win". The pattern string is passed
            // as the initial file name, and the saved ChooserPath, when present, sets the start
            // directory.
            java.awt.FileDialog fd = new java.awt.FileDialog(this, "Choose a destination", java.awt.FileDialog.LOAD);
            fd.setFile("*.mp4;*.mov");
            ConfigManager config = ConfigManager.instance();
            String defaultPath = config.readConfig("ChooserPath");
            if (defaultPath != null && !defaultPath.equals("")){
                fd.setDirectory(defaultPath);
            }
            fd.setMultipleMode(true);
            fd.setVisible(true);
            // getFiles returns an empty array when the dialog is cancelled, so addFiles then only
            // resets the trim bounds and keeps the selection.
            File[] files = fd.getFiles();
            addFiles(files);
        }
    }
    
    /**
     * Appends each path not already listed and asks the ffmpeg object for its duration. Duplicates
     * are found by exact absolute-path string match, so picking the same file twice lists it once.
     * The parent folder of the first file in the array becomes the new ChooserPath.
     */
    private void addFiles(File[] files){
        for (int i = 0; i < files.length; ++ i){
           // Only index 0 writes the config, so with several files the saved folder is that of the
           // first one. getCanonicalPath may throw IOException, which is logged, and the loop
           // still adds the files.
           if (i == 0){
                try {
                    ConfigManager config = ConfigManager.instance();
                    config.writeConfig("ChooserPath", files[i].getParentFile().getCanonicalPath());
                } catch (IOException ex) {
                    Logger.getLogger(AssemblerFrame.class.getName()).log(Level.SEVERE, null, ex);
                }
           }
           if(!listModel.contains(files[i].getAbsolutePath())){
                String path = files[i].getAbsolutePath();
                listModel.addElement(path);

                try {
                    // No result is kept from this call; filesDurations is filled only through
                    // addDuration. If it throws, the error is logged, the path stays in the list,
                    // and its duration is missing from the total and the count.
                    ffmpeg.readDuration(path);
                } catch (IOException ex) {
                    Logger.getLogger(AssemblerFrame.class.getName()).log(Level.SEVERE, null, ex);
                }
           }
        }
        // Clearing the bounds makes the start/end dialog recompute its end from the new total the
        // next time it opens.
        m_start = null;
        m_end = null;
        if (listModel.size() > 0){
            // getMaxSelectionIndex is -1 when nothing is selected, so the first row is chosen.
            // Otherwise the existing selection is set again, which also fires the selection
            // listener.
            int index = jList_videos.getMaxSelectionIndex();
            if (index < 0) index = 0;
            jList_videos.setSelectedIndex(index);
            jMenuItem_startend.setEnabled(true); 
        }
    }

    /**
     * Ends the JVM at once, with no check for a run in progress.
     */
    private void jMenuItem_exitActionPerformed(ActionEvent evt) {                                               
        System.exit(0);
    }                                              

    /**
     * Moves the selected path to the top. It expects a selected row: with index -1, getElementAt
     * would throw. For example, [A,B,C] with C selected becomes [C,A,B] with row 0 selected.
     */
    private void jButton_topActionPerformed(ActionEvent evt) {                                            
       int selectedIndex = jList_videos.getSelectedIndex();
       String value = listModel.getElementAt(selectedIndex)
                                          .toString();
       // Removing first and then inserting at 0 keeps each path in the list once.
       listModel.remove(selectedIndex);
       listModel.insertElementAt(value, 0);
       jList_videos.setSelectedIndex(0);
       // Focus returns to the button so repeated clicks keep working from the keyboard.
       jButton_top.requestFocus();
       // A move removes one row and re-adds it, so the list cannot be empty here. The start/end
       // item is turned on, and the tape button too when a destination is already set.
       if (!listModel.isEmpty()){
            jMenuItem_startend.setEnabled(true);  
            if (destinationPath != null){
               enableTapeButton();
            }
       } 
    }                                           

    /**
     * Moves the selected path to the end: [A,B,C] with A selected becomes [B,C,A] with row 2
     * selected. It needs a selected row, just as the top handler does.
     */
    private void jButton_bottomActionPerformed(ActionEvent evt) {                                               
        int selectedIndex = jList_videos.getSelectedIndex();
        String value = listModel.getElementAt(selectedIndex)
                                .toString();
        listModel.remove(selectedIndex);
        listModel.addElement(value);
        jList_videos.setSelectedIndex(listModel.size()-1);
        jButton_bottom.requestFocus();
        if (!listModel.isEmpty()){
            jMenuItem_startend.setEnabled(true);  
            if (destinationPath != null){
               enableTapeButton();
            }
        } 
    }                                              

    /**
     * Moves the selected path up one row; on row 0 nothing changes. For example, [A,B,C] with C
     * selected becomes [A,C,B] with row 1 selected.
     */
    private void jButton_upActionPerformed(ActionEvent evt) {                                           
        int selectedIndex = jList_videos.getSelectedIndex();
        String value = listModel.getElementAt(selectedIndex).toString();

        if (selectedIndex > 0) {
            listModel.remove(selectedIndex);
            listModel.insertElementAt(value,selectedIndex-1);
            jList_videos.setSelectedIndex(selectedIndex-1);
        }
        jButton_up.requestFocus();
        if (!listModel.isEmpty()){
            jMenuItem_startend.setEnabled(true);  
            if (destinationPath != null){
               enableTapeButton();
            }
        } 
    }                                          

    /**
     * Moves the selected path down one row. After the removal, a size smaller than index+1 means
     * the row was last, so it is appended back and stays last. [A,B,C] with B selected (index 1):
     * removal leaves [A,C] of size 2, which is not below 2, so B is inserted at 2, giving [A,C,B].
     */
    private void jButton_downActionPerformed(ActionEvent evt) {                                             
        int selectedIndex = jList_videos.getSelectedIndex();
        String value = listModel.getElementAt(selectedIndex).toString();

        listModel.remove(selectedIndex);
        if (listModel.size() < (selectedIndex+1)) {
            listModel.addElement(value);
            jList_videos.setSelectedIndex(listModel.size()-1);
        } else {
            listModel.insertElementAt(value,selectedIndex+1);
            jList_videos.setSelectedIndex(selectedIndex+1);
        }
        jButton_down.requestFocus();
        if (!listModel.isEmpty()){
            jMenuItem_startend.setEnabled(true);  
            if (destinationPath != null){
               enableTapeButton();
            }
        } 
    }                                            

    /**
     * Removes the selected path and its duration, then updates the trim panel, the selection and
     * the buttons. An empty list ends in reset(), which also clears the destination.
     */
    private void jButton_deleteActionPerformed(ActionEvent evt) {                                               
        int selectedIndex = jList_videos.getSelectedIndex();
        String path = listModel.get(selectedIndex).toString();
        // The duration is removed before the row, so setEnd on the next line gets the total
        // without this file. removeDuration also redraws the info label.
        removeDuration(path);
        jp.setEnd(this.getTotalDuration());
        listModel.remove(selectedIndex);
        // The selection moves to the row above, or stays at 0 when the first row was removed.
        if (selectedIndex > 0){
           selectedIndex--;
        }
        // When the last file is gone, the trim label and progress bar are cleared and the trim
        // panel is reset.
        if (listModel.getSize() == 0){
            jMenuItem_startend.setEnabled(false);
            jLabel_willBeTrimmed.setVisible(false);
            jProgressBar_assemblyProgress.setValue(0);
            jp.reset();
        }
        m_start = null;
        m_end = null;
        // On an empty list this index is 0, which is not a valid row; JList ignores indices past
        // the end of its model, so nothing is selected.
        jList_videos.setSelectedIndex(selectedIndex);
        jButton_delete.requestFocus();
        enableListButtons();
        jMenuItem_startend.setEnabled(true);
        // With files left and a destination set, the tape button stays usable. With no files,
        // reset() clears everything and disables the buttons that enableListButtons just turned
        // on.
        if (destinationPath != null && listModel.getSize() > 0){
            enableTapeButton();
        } else if (listModel.getSize() == 0){
            reset();
        }
    }                                            

    /**
     * Opens a fixed address in the default browser through Desktop.browse. A malformed URI shows
     * an error dialog; an IOException from browse is caught and nothing is shown.
     */
    private void jButton_websiteActionPerformed(ActionEvent evt) {                                                
        try {
            URI uri = new URI("http://www.tapehub.example/upload");
            Desktop dt = Desktop.getDesktop();
            dt.browse(uri);
        } catch (URISyntaxException ex) {
            JOptionPane.showInternalMessageDialog(this, "Error browsing to http://www.tapehub.example", "Error", JOptionPane.ERROR_MESSAGE);
        } catch (IOException ex) {
        }
        jButton_website.requestFocus();
    }                                               

    /**
     * JOptionPane renders the html string, so <br> gives line breaks in the About box.
     */
    private void jMenuItem_aboutActionPerformed(ActionEvent evt) {                                                
        JOptionPane.showMessageDialog(this, "<html>VideoTaped beta 0.4.2<br>\u00a9Tapehub all rights reserved<br><br>This software uses libraries from the FFmpeg project under the LGPLv2.1</html>", "About", JOptionPane.INFORMATION_MESSAGE);
    }                                               

    /**
     * The one button both starts and cancels a run. Before a start, the list must be non-empty,
     * every file must share its last-four-character extension, and the output name must not be
     * empty; an existing output file needs confirmation.
     */
    private void jButton_assembleActionPerformed(ActionEvent evt) {                                               
        // The button text doubles as the run state: showStartConversion sets TEXT_CANCEL_TAPING
        // and showEndConversion() restores TEXT_TAPE_NOW, so this comparison picks cancel versus
        // start. Renaming either constant or setting other text on the button breaks the toggle.
        if (jButton_assemble.getText().equals(TEXT_CANCEL_TAPING)){
            //cancel running process
            m_wasCancelled = true;
            // m_wasCancelled is set before cancel(true), so showEndConversion takes the cancel
            // path, calls stopProcess and shows the cancelled text. The progress bar is cleared at
            // once.
            ffmpeg.cancel(true);
            jProgressBar_assemblyProgress.setValue(0);
        }else{
            // Cleared on each start so an earlier cancel does not change how the end of this run
            // is reported.
            m_wasCancelled = false;
            // The checks run in order and each one overwrites canOutput, so the last failing check
            // decides: an empty name beats an empty list, which beats mixed extensions.
            String canOutput = "ALLOWED";
            String lastExtension = "";
            for (int i = 0; i < listModel.size(); ++i){
                // The extension is the last four characters, lower-cased, and every file is
                // compared with the first file's. For example, a.mp4 followed by b.MOV gives
                // ".mp4" against ".mov", which yields EXT_ERROR and stops the loop.
                String currentExtension = listModel.elementAt(i).toString().substring(listModel.elementAt(i).toString().length()-4);
                currentExtension = currentExtension.toLowerCase();
                if (lastExtension.equals("")){
                    lastExtension = currentExtension;
                    continue;
                }
                if (!lastExtension.equals(currentExtension)){
                    canOutput = "EXT_ERROR";
                    break;
                }
            }
            // An empty list skips the loop above, so without this check it would stay ALLOWED.
            if (listModel.size() < 1){
               canOutput = "SIZE_ERROR"; 
            }
            String outputName = jTextField_outputName.getText();
            if(outputName.equals("")){
               canOutput = "EMPTY_OUTPUT_NAME"; 
            }

            switch (canOutput){
                case "ALLOWED":
                   boolean canContinue = true;
                   // outputName is the text of the read-only field, which browseDestination sets
                   // to the chosen full path.
                   File file = new File(outputName);
                   if (file.exists()) {
                      int overrideFile = JOptionPane.showConfirmDialog(this,
                             "The destination file already exists\r\nWould you like to override it?",
                             "Existing file",
                             JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                      // Only OK goes on to the conversion with that name. Cancel, or closing the
                      // dialog, stops here.
                      if (overrideFile != JOptionPane.OK_OPTION) {
                         canContinue = false;
                      }
                   }

                   // showStartConversion runs first so m_isAssembling is true and the button reads
                   // as cancel before any ffmpeg step starts. Then prepareFile, startConversion
                   // with the output name, and execute are called in that order.
                   if (canContinue){
                      showStartConversion();
                      ffmpeg.prepareFile();
                      ffmpeg.startConversion(outputName);
                      ffmpeg.execute();
                   }
                break;

                case "EXT_ERROR":
                    JOptionPane.showMessageDialog(this, "All files must have the same extension !", "File extension error", JOptionPane.ERROR_MESSAGE);
                    // Each error case re-enables the list buttons; enableListButtons does nothing
                    // while a run is in progress.
                    enableListButtons();
                break;

                case "SIZE_ERROR":
                    JOptionPane.showMessageDialog(this, "You must select at least one file !", "Error", JOptionPane.ERROR_MESSAGE);
                    enableListButtons();
                break;

                case "EMPTY_OUTPUT_NAME":
                    JOptionPane.showMessageDialog(this, "You must specify an output file name.", "Error", JOptionPane.ERROR_MESSAGE);
                    enableListButtons();
                break;
            }
        }
    }                                              

    /**
     * Fills missing trim bounds (start 0.0, end the current total) and shows the trim panel jp in
     * a modal OK/Cancel dialog. Only OK redraws the info label so it shows the trimmed total; on
     * Cancel the label keeps its old text.
     */
    private void jMenuItem_startendActionPerformed(ActionEvent evt) {                                                   
        if (m_start == null){
           m_start = 0.0;
        }
        if (m_end == null){
           m_end = this.getTotalDuration();
        }
        int result = JOptionPane.showConfirmDialog(null, jp, "Trim video",
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (result == JOptionPane.OK_OPTION){
            refreshDurationInfo();
        }
    }                                                  

    private void jButton_browseDestinationActionPerformed(ActionEvent evt) {                                                          
        browseDestination();
    }
    
    /**
     * Asks for the output file, prefilled as "output" plus the first listed file's extension. It
     * stores the full path in destinationPath and the output field, saves the folder as
     * DestinationPath, and enables the tape button. getFirstExtension reads row 0, so the list
     * must not be empty.
     */
    private void browseDestination() {
         if (m_osName.contains("win")){
            Display display = new Display();
            Shell shell = new Shell(display);
            FileDialog dialog = new FileDialog(shell, SWT.SAVE);
            String [] filterNames = new String [1];
            String [] filterExtensions = new String [1];
            // The save filter follows the first file's extension, compared without regard to case,
            // so a list of .MOV files offers "*.mov".
            if (getFirstExtension().toLowerCase().equals(".mp4")){
               filterNames = new String [] {".mp4 file"};
               filterExtensions = new String [] {"*.mp4"}; 
            }else if (getFirstExtension().toLowerCase().equals(".mov")){
               filterNames = new String [] {".mov file"};
               filterExtensions = new String [] {"*.mov"}; 
            }

            String filterPath = "c:\\";
            ConfigManager config = ConfigManager.instance();
            String defaultPath = config.readConfig("DestinationPath");
            if (defaultPath != null && !defaultPath.equals("")){
               filterPath = defaultPath;
            }
            dialog.setFilterNames(filterNames);
            dialog.setFilterExtensions(filterExtensions);
            dialog.setFilterPath(filterPath); /* Windows */
            // The suggested name is lower-cased here, so a first file ending ".MP4" suggests
            // "output.mp4".
            dialog.setFileName("output" + getFirstExtension().toLowerCase());

            // open() returns null when the dialog is cancelled; then the destination, the field
            // and the config all stay as they were.
            if (dialog.open() != null) {
                boolean pathSet = false;
                // The path is rebuilt from the folder and the bare file name, just as in the
                // chooser.
                String selectedFileName = dialog.getFilterPath() + File.separator + dialog.getFileName();
                if (selectedFileName != null){
                    destinationPath = selectedFileName;
                    jTextField_outputName.setText(destinationPath);
                    if (!pathSet){
                       // Only the folder is saved as DestinationPath; showEndConversion() later
                       // opens that folder.
                       config.writeConfig("DestinationPath", dialog.getFilterPath());
                       pathSet = true;
                    }
                    enableTapeButton();
                }
             }
             // This is the same close, pump and dispose sequence as the chooser, so the Display is
             // not left alive between clicks.
             shell.close();

             while (!shell.isDisposed()) {
               if (!display.readAndDispatch()) {
                    display.sleep();
               }
             }
            display.dispose();
        }else{
            // On macOS this system property makes the AWT dialog pick folders; it is set back to
            // false after the dialog so later AWT dialogs pick files again.
            System.setProperty("apple.awt.fileDialogForDirectories", "true");
            java.awt.FileDialog fd = new java.awt.FileDialog(this, "Choose a destination", java.awt.FileDialog.SAVE);
            // Unlike the Windows branch, the extension keeps the case of the first file's name
            // here.
            fd.setFile("output" + getFirstExtension());
            ConfigManager config = ConfigManager.instance();

            String defaultPath = config.readConfig("DestinationPath");

            if (defaultPath != null && !defaultPath.equals("")){
               fd.setDirectory(defaultPath);
            }
            fd.setMultipleMode(true);
            fd.setVisible(true);
            boolean pathSet = false;
            boolean canContinue = true;

            // getDirectory is null when the dialog is cancelled, and then nothing changes.
            if (fd.getDirectory() == null){
                   canContinue = false;
            }
            if (canContinue){
               String filename = null;
               File[] files = fd.getFiles();
               for (File file : files) {
                   try {
                      filename = file.getCanonicalPath();
                      // The first file's extension, lower-cased, is appended when the chosen path
                      // contains neither ".mp4" nor ".mov" anywhere in it. For example,
                      // "/home/u/clip" with a first file "a.MOV" becomes "/home/u/clip.mov".
                      if(!filename.toLowerCase().contains(".mp4") && !filename.toLowerCase().contains(".mov")){
                          filename += getFirstExtension().toLowerCase();
                      }
                      if (!pathSet){
                             config.writeConfig("DestinationPath", fd.getDirectory());
                             pathSet = true;
                      }
                   } catch (IOException ex) {
                      Logger.getLogger(AssemblerFrame.class.getName()).log(Level.SEVERE, null, ex);
                   }
               }
               // When getFiles returns several files, the loop keeps overwriting filename, so the
               // last one becomes the destination.
               if (filename != null){
                       destinationPath = filename;
                       jTextField_outputName.setText(destinationPath);
                       enableTapeButton();
               }
            }
            System.setProperty("apple.awt.fileDialogForDirectories", "false");
        }
    }
    
    private void jMenuItem_resetActionPerformed(ActionEvent evt) {      
        reset();
    }
    
    /**
     * Returns the window to its starting state: list, durations, destination, trim panel, progress
     * and info text. disableListButtons also turns off the tape button and the start/end item. It
     * leaves m_start, m_end and the chooser button unchanged.
     */
    public void reset(){
        disableListButtons();
        jTextField_outputName.setText(TEXT_DESTINATION);
        destinationPath = null;
        // listModel is missing when ffmpeg was not found at start.
        if (listModel != null) {
            listModel.removeAllElements();
        }
        filesDurations.clear();
        // A new trim panel drops any offsets from the previous list, so refreshDurationInfo stops
        // treating the total as trimmed.
        jp = new jPanel_dialogStartEnd(0.0 , 0.0);
        jProgressBar_assemblyProgress.setValue(0);
        jLabel_info.setText(TEXT_INFO_SELECT_FILES);
    }
    
    /**
     * Does nothing while a run is in progress, so error paths and list changes cannot unlock
     * editing during a run. It never enables the tape button or the start/end item;
     * enableTapeButton and the callers handle those.
     */
    public void enableListButtons(){
       if (!m_isAssembling){
           jButton_top.setEnabled(true);
           jButton_up.setEnabled(true);
           jButton_down.setEnabled(true);
           jButton_bottom.setEnabled(true);
           jButton_delete.setEnabled(true);
           jTextField_outputName.setEnabled(true);
           jButton_browseDestination.setEnabled(true);
       }
    }
    
    /**
     * The only place in this class that enables the tape button.
     */
    public void enableTapeButton(){
        jButton_assemble.setEnabled(true);
    }
    
    /**
     * Also disables the tape button and the start/end item, which enableListButtons leaves alone;
     * a caller must re-enable those separately.
     */
    public void disableListButtons(){
       jButton_top.setEnabled(false);
       jButton_up.setEnabled(false);
       jButton_down.setEnabled(false);
       jButton_bottom.setEnabled(false);
       jButton_delete.setEnabled(false);
       jButton_assemble.setEnabled(false);
       jButton_browseDestination.setEnabled(false);
       jTextField_outputName.setEnabled(false);
       jMenuItem_startend.setEnabled(false);
    }
    
    /**
     * Locks every control that changes the list or the destination, and sets the flag that makes
     * enableListButtons a no-op. The tape button stays enabled but now reads as cancel, so the
     * same click stops the run.
     */
    public void showStartConversion(){
        jButton_top.setEnabled(false);
        jButton_up.setEnabled(false);
        jButton_down.setEnabled(false);
        jButton_bottom.setEnabled(false);
        jButton_delete.setEnabled(false);
        jTextField_outputName.setEnabled(false);
        jButton_browseDestination.setEnabled(false);
        jButton_assemble.setText(TEXT_CANCEL_TAPING);
        jLabel_info.setText(TEXT_INFO_PREPARING);
        m_isAssembling = true;
        jButton_chooser.setEnabled(false);
    }
    
    /**
     * Ends a run on completion, on failure and on cancel. m_wasCancelled chooses between stopping
     * the process with the cancel text, and failed between the error text and the success text
     * with the destination folder opened.
     */
    public void showEndConversion(boolean failed){
       // The flag is cleared before enableListButtons, otherwise that call would see a run in
       // progress and do nothing.
       m_isAssembling = false;
       enableListButtons();
       jButton_assemble.setText(TEXT_TAPE_NOW);
       jButton_chooser.setEnabled(true);
      if (m_wasCancelled){
          // The process is stopped only after a cancel; completion and failure go straight to
          // replacing the ffmpeg object.
          ffmpeg.stopProcess();
      }
      // Every ending builds a new AssemblerFfmpeg with this frame, so the next start never reuses
      // the object that just ran.
      ffmpeg = new AssemblerFfmpeg(this);
      if (failed && !m_wasCancelled){
        showErrorFfmpeg();
      }else if (!m_wasCancelled){
        jLabel_info.setText(TEXT_INFO_TAPE_COMPLETE);
        try {
            ConfigManager config = ConfigManager.instance();
            String dir = config.readConfig("DestinationPath");
            // Without a saved DestinationPath, the JVM's working directory is opened instead.
            if (dir == null || dir.equals("")){
               dir = System.getProperty("user.dir");
            }
            // Desktop.open shows the folder in the system's file manager; an IOException is only
            // logged, and the success text stays.
            Desktop.getDesktop().open(new File(dir));
        } catch (IOException ex) {
            Logger.getLogger(AssemblerFfmpeg.class.getName()).log(Level.SEVERE, null, ex);
        }
      }else{
          jLabel_info.setText(TEXT_INFO_TAPE_CANCELLED);
      }
    }
    
    /**
     * Sets the bar and the info text from the same int, for example 42 shows "Taping your videos
     * together 42%...".
     */
    public void setProgress(int progress){
       jProgressBar_assemblyProgress.setValue(progress);
       jLabel_info.setText(String.format(TEXT_INFO_TAPING, progress));
    }
    
    /**
     * put replaces any earlier value for the same path, so each path is counted once, and the
     * label is redrawn after every change.
     */
    public void addDuration(String path, Double duration){
       filesDurations.put(path, duration);
       refreshDurationInfo();
    }
    
    /**
     * Remove the duration of a file in the list of files
     * @param path the path to the file
     */
    public void removeDuration(String path){
        // Removing a path that has no entry leaves the map unchanged but still redraws the label.
        filesDurations.remove(path);
        refreshDurationInfo();
    }
    
    /**
     * Calculate the total duration of all the videos in the file list
     * @return the total duration of the videos
     */
    public Double getTotalDuration(){
        // Adds the durations in whatever order the HashMap gives; an empty map gives 0.0.
        double duration = 0;
        for (Double entry : filesDurations.values()){
           duration += entry;
        }
        return duration;
    }
    
    /**
     * Show error info if Ffmpeg finished with error
     */ 
    public void showErrorFfmpeg(){
       // When called from showEndConversion, m_isAssembling is already false, so the list buttons
       // really are re-enabled.
       enableListButtons();
       jProgressBar_assemblyProgress.setValue(0);
       if (!m_wasCancelled){
           jLabel_info.setText(TEXT_INFO_TAPE_ERROR);
       }
    }
    
    /**
     * A dialog only; it changes no run state or buttons.
     */
    public void showPermissionDenied(){
        JOptionPane.showMessageDialog(this, "Permission denied.\r\nPlease add execution rights to ffmpeg.", "Error", JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * Redraws the info label from the summed durations, minus the trim offsets when the trim panel
     * says it is trimmed. Only positive offsets are subtracted. For example, 125.5 s with a start
     * offset of 10 and an end offset of 5 gives 110.5 s, shown as "00:01:50 (trimmed)".
     */
    public void refreshDurationInfo(){
        double total = getTotalDuration();
        String trimmed = "";
        if (jp.isTrimmed()){
           int secondsBefore = jp.getStartOffset();
           int secondsAfter = jp.getEndOffset();
           if (secondsBefore > 0) total -= secondsBefore;
           if (secondsAfter > 0) total -= secondsAfter;
           trimmed = " (trimmed)";
        }
        // Hours and minutes are floored and seconds are truncated by the int cast, so fractions of
        // a second never round up: 3599.9 s shows as 00:59:59.
        int hours = (int) Math.floor(total / 3600);
        int minutes = (int) Math.floor(total / 60 % 60);
        int seconds = (int) (total % 60);
        jLabel_info.setText(
          String.format(TEXT_INFO_ADDED_FILE, filesDurations.size(), (filesDurations.size()!= 1)?"s":"",
                        (hours < 10?"0"+hours:hours) + ":" + (minutes < 10?"0"+minutes:minutes) + ":" + (seconds < 10?"0"+seconds:seconds),
                        trimmed));
    }
    
    /**
     * Returns the last four characters of the first listed path with their case kept, for example
     * ".MOV". The list must not be empty, because getElementAt(0) needs a row 0.
     */
    public String getFirstExtension(){
        String s = listModel.getElementAt(0).toString();
        s = s.substring(s.length()-4);
        return s;
    }
    
    /**
     * Reports the Advanced menu's audio checkbox, which starts selected.
     */
    public boolean keepAudioTrack(){
        return jCheckBoxMenuItem_audio.isSelected();
    }
    
    /**
     * Reports the Advanced menu's subtitles checkbox, which starts selected.
     */
    public boolean keepSubtitles(){
        return jCheckBoxMenuItem_subtitles.isSelected();
    }

    private JButton jButton_assemble;
    private JButton jButton_bottom;
    private JButton jButton_browseDestination;
    private JButton jButton_chooser;
    private JButton jButton_delete;
    private JButton jButton_down;
    private JButton jButton_top;
    private JButton jButton_up;
    private JButton jButton_website;
    private JCheckBoxMenuItem jCheckBoxMenuItem_audio;
    private JCheckBoxMenuItem jCheckBoxMenuItem_subtitles;
    private JLabel jLabel_info;
    private JLabel jLabel_willBeTrimmed;
    /**
     * A raw JList: the constructor gives it listModel, whose elements are path Strings.
     */
    private JList jList_videos;
    private JMenuBar jMenuBar_basicMenu;
    private JMenuItem jMenuItem_about;
    private JMenuItem jMenuItem_exit;
    private JMenuItem jMenuItem_reset;
    private JMenuItem jMenuItem_startend;
    private JMenu jMenu_Advanced;
    private JMenu jMenu_file;
    private JMenu jMenu_help;
    private JProgressBar jProgressBar_assemblyProgress;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JTextField jTextField_outputName;
    private JToolBar jToolBar1;

    /**
     * The frame is built and shown through EventQueue.invokeLater, so all of the Swing setup above
     * runs on the event dispatch thread.
     */
    public static void main(String args[]) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                new AssemblerFrame().setVisible(true);
            }
        });
    }
}
