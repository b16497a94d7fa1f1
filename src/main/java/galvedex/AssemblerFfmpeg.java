/*
 * Runs the bundled ffmpeg binary to join the videos in the frame's list model into one file,
 * optionally trimming its start and end, dropping audio or keeping subtitles. readDuration runs
 * ffmpeg on one path and adds its length to the frame's totals and the trim panel's end. A run
 * needs prepareFile first, which writes the concat list and sums the input sizes, then
 * startConversion for the output name, then the worker's execution, where doInBackground launches
 * ffmpeg and turns its size reports into progress before done reports the result. stopProcess
 * kills the running process.
 */
package galvedex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * A SwingWorker executes only once, so each assembly run needs a new instance.
 */
public class AssemblerFfmpeg extends SwingWorker<Void, Void> {

    private AssemblerFrame m_assemblerFrame;
    /**
     * Working directory at construction; the ffmpeg binary path and the output file to delete are
     * both built from it.
     */
    private String         m_root;           // full root

    private String         m_location;       // ffmpeg full path
    /**
     * Set by doInBackground when ffmpeg starts and null before that, so stopProcess needs a
     * started run.
     */
    private Process        m_process;        // ffmpeg process
    private File           m_file;           // ffmpeg list file
    // commandLine
    private String         m_params;
    private String         m_outputName;
    /**
     * -2 means no exit code was read; it stays so when ffmpeg could not start, and done counts it
     * as a failure.
     */
    private int            m_processExit      = -2;

    final String           OS_SEPARATOR       = File.separator;
    private String         NEW_LINE           = "\n";
    /**
     * Bytes of the listed files that exist, added to by prepareFile; the progress percentage
     * divides by it.
     */
    private long           m_totalSize        = 0;

    // ffmpeg command line PARAMS:
    private final String   PARAM_REPORT            = "-report";
    private final String   PARAM_OVERRIDE_DESTINATION = "-y";

    // start parameters to be able to merge and trim a file
    private final String   PARAM_CONCAT        = "-f";
    private final String   PARAM_CONCAT_VALUE  = "concat";

    /**
     * -safe 0 lets the concat demuxer accept absolute paths in the list file.
     */
    private final String   PARAM_SAFE          = "-safe";
    private final String   PARAM_SAFE_VALUE    = "0";

    private final String   PARAM_INPUT         = "-i";
    /**
     * The list file that prepareFile writes, relative to the working directory.
     */
    private final String   PARAM_INPUT_VALUE   = "ffmpeg" + OS_SEPARATOR + "assembledFile.txt";

    private final String   PARAM_COPY          = "-c";
    private final String   PARAM_COPY_VALUE    = "copy";

    private final String   PARAM_TRIMSTART     = "-ss";
    private final String   PARAM_TRIMEND       = "-t";

    private final String   PARAM_NOAUDIO       = "-an";

    private String         param_quotes        = "";

    private String         m_osName;

    public AssemblerFfmpeg(   AssemblerFrame assemblerFrame)
    {
        m_assemblerFrame = assemblerFrame;

        // get absolute root dir
        m_root = System.getProperty("user.dir");

        // Detect OS
        m_osName = System.getProperty("os.name").toLowerCase();
        // Check which OS it is an assign ffmpeg accordingly
        if (m_osName.contains("win")) {
            // Windows runs ffmpeg.exe; macOS, Linux and any other OS run ffmpeg.
            m_location = m_root + OS_SEPARATOR + "ffmpeg" + OS_SEPARATOR + "ffmpeg.exe";
            NEW_LINE   = "\r\n";
            param_quotes = "";
        } else {
            m_location = m_root + OS_SEPARATOR + "ffmpeg" + OS_SEPARATOR + "ffmpeg";
            NEW_LINE   = "\n";
            param_quotes = "\"";
        }
    }

    public boolean   isFfmpegReady()
    {
        // Only checks that the binary is present at m_location, not that it can run.
        return new File(m_location).exists();
    }

    public void   readDuration(String path) throws IOException
    {
        // With an input and no output, ffmpeg prints the stream details, including the Duration
        // line, to stderr and exits.
        ProcessBuilder pb = new ProcessBuilder(m_location, "-i", path);
           Process p = pb.start();
        // Parsing runs on its own thread so the caller is not held up; a missing Duration ends
        // only this thread, through the RuntimeException.
        new Thread()
        {
          @Override
          public void run()
          {
            Scanner sc = new Scanner(p.getErrorStream());
            // Find duration
            Pattern durPattern = Pattern.compile("(?<=Duration: )[^,]*");
            // The lookbehind takes the text after "Duration: " up to the next comma; horizon 0
            // lets the scanner search the whole stream.
            String dur = sc.findWithinHorizon(durPattern, 0);
            sc.close();
            if (dur == null)
              throw new RuntimeException("Could not parse duration.");
            else {
                System.out.println("duration " + dur);
            }
            String[] hms = dur.split(":");
            // "00:01:30.50" gives 0*3600 + 1*60 + 30.5 = 90.5 seconds; the seconds part is parsed
            // as a double to keep its fraction.
            double totalSecs = Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Double.parseDouble(hms[2]);
            System.out.println("adding " + totalSecs + "s");
            // The totals and the trim panel are changed on the event thread, as everywhere else.
            SwingUtilities.invokeLater(() -> {
                m_assemblerFrame.addDuration(path, totalSecs);
                m_assemblerFrame.jp.setEnd(m_assemblerFrame.getTotalDuration());
            });
          }

        }.start();

    }

    /**
     * Writes one concat line per list entry, such as file '/videos/a.mp4', to the list that ffmpeg
     * reads through -i. It must run before the worker starts, because the progress math divides by
     * the m_totalSize it fills.
     */
    public void    prepareFile()
    {
        // open file
        m_file = new File(PARAM_INPUT_VALUE);

        if (!m_file.exists()) {
            try {
                m_file.createNewFile();
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(m_assemblerFrame, "Error creating file", "Error", JOptionPane.ERROR_MESSAGE);
            }
        }

        try {
            // Assume default encoding.
            FileWriter fw = new FileWriter(m_file.getAbsoluteFile());
            // Always wrap FileWriter in BufferedWriter.
            BufferedWriter bw = new BufferedWriter(fw);
            // write file list
            for(int i = 0; i<m_assemblerFrame.listModel.size(); i++)
            {
                File videoFile = new File(m_assemblerFrame.listModel.getElementAt(i).toString());
                // A missing file still gets a list line but adds nothing to the size total.
                if (videoFile.exists()){
                    m_totalSize += videoFile.length();
                }

                // A quote in the path closes the quoted string, so it is written as '\''.
                bw.write("file '"+ m_assemblerFrame.listModel.getElementAt(i).toString().replace("'", "'\\''")+"'\r\n");
            }
            // Always close files.
            bw.close();
        } catch (IOException ex) {
        }
    }


    /**
     * Only records the output name, relative to the working directory, and zeroes progress; ffmpeg
     * starts when the worker is executed.
     */
    public void startConversion(String outputName)
    {

        m_outputName = outputName;
        m_assemblerFrame.setProgress(0);
    }

    /**
     * SwingWorker runs this on the event thread after doInBackground returns, including when it
     * threw or was cancelled. The run failed when ffmpeg exited with 1 or no exit code was read.
     */
    @Override
    public void done() {
        m_assemblerFrame.setProgress(100);
        m_assemblerFrame.showEndConversion(m_processExit == 1 || m_processExit == -2);
    }

    @Override
    protected Void doInBackground() throws Exception
    {
        try {

             // delete file
            File foutput = new File(m_root + OS_SEPARATOR + m_outputName);
            if (foutput.exists()) {
                foutput.delete();
            }

            String ssParam= "";
            String tParam = "";
            String ssParamValue= "";
            String tParamValue ="";

            // Offsets are whole seconds. With a total of 600.4 s, 10 removed at the start and 30
            // at the end, this gives -ss 10 and -t floor(600.4) - 40 = 560, so the output keeps
            // seconds 10 to 570.
            if (m_assemblerFrame.jp.isTrimmed()) {
                // option to trim the start
                int startOffset = m_assemblerFrame.jp.getStartOffset();
                if (startOffset > 0) {
                   ssParam       = "-ss " + startOffset + " ";
                   ssParamValue  = Integer.toString(startOffset);
                }
                // check for end offset
                int endOffset = m_assemblerFrame.jp.getEndOffset() + startOffset;
                // endOffset includes the start offset, so -t is also set when only the start is
                // trimmed, and then equals the total minus the start.
                if (endOffset > 0) {
                    endOffset = (int) Math.floor(m_assemblerFrame.getTotalDuration()) - endOffset;
                    tParam    = "-t " + endOffset + " ";
                    tParamValue = Integer.toString(endOffset);
                }
            }

            /*
            ffmpeg [global_options] {[input_file_options] -i input_url} ... {[output_file_
            options] output_url} ...
            */

            // command line text, only used for logging
            m_params = PARAM_REPORT + PARAM_OVERRIDE_DESTINATION + PARAM_CONCAT + PARAM_SAFE + PARAM_INPUT + ssParam + tParam + PARAM_COPY;
            // scodec is a subtitle codec
            String param_subtitles= "";
            String param_subtitles_value= "";
            if (m_assemblerFrame!=null) {
                if (m_assemblerFrame.keepSubtitles()) {
                    m_params += "-scodec copy ";
                    param_subtitles= "-scodec";
                    param_subtitles_value= "copy";
                }
            }
            String param_noaudio= "";
            if (m_assemblerFrame!=null) {
                if (!m_assemblerFrame.keepAudioTrack()) {
                    m_params += PARAM_NOAUDIO;
                    param_noaudio= PARAM_NOAUDIO;
                }
            }

            String commandLine = m_location+" "+m_params+m_outputName;

            Log.d(commandLine);
            // Each element is one argument and no shell runs, so paths with spaces need no quotes;
            // -ss and -t come after the input, so they apply to the output.
            List<String> options = new ArrayList<String>();
            options.add(m_location);
            options.add(PARAM_REPORT);
            options.add(PARAM_OVERRIDE_DESTINATION);
            options.add(PARAM_CONCAT);
            options.add(PARAM_CONCAT_VALUE);
            options.add(PARAM_SAFE);
            options.add(PARAM_SAFE_VALUE);
            options.add(PARAM_INPUT);
            options.add(PARAM_INPUT_VALUE);
            if (!ssParamValue.equals("")) {
                options.add(PARAM_TRIMSTART);
                options.add(ssParamValue);
            }
            if (!tParamValue.equals("")) {
                options.add(PARAM_TRIMEND);
                options.add(tParamValue);
            }
            options.add(PARAM_COPY);
            options.add(PARAM_COPY_VALUE);
            if (!param_subtitles_value.equals("")) {
                options.add(param_subtitles);
                options.add(param_subtitles_value);
            }
            if (!param_noaudio.equals("")) {
                options.add(param_noaudio);
            }
            options.add(m_outputName);

            // ffmpeg inherits the JVM working directory, where the relative list path and the
            // output name resolve.
            m_process = Runtime.getRuntime().exec(options.toArray(new String[0]));


        } catch(IOException ex) {
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(m_assemblerFrame, "Error finding ffmpeg", "Error", JOptionPane.ERROR_MESSAGE));
            System.out.println("Could not start "+ m_location);
            // No exit code is read, so done() shows the run as failed.
            return null;
        }

       // After a cancel before this point, stderr is not read, but the exit code is still awaited
       // below.
       if(!isCancelled()) {

         // read
        BufferedReader err    = new BufferedReader( new InputStreamReader(m_process.getErrorStream()));

        String line;
        // Reading stderr to its end keeps ffmpeg from stalling on a full pipe; the loop ends when
        // ffmpeg closes it.
        while ((line = err.readLine()) != null)
        {
            // Progress lines look like frame= ... size=    1234kB; indexOf gives -1 for a missing
            // marker, and 5 skips the length of "size=".
            if (line.startsWith("frame")) {
                int start = line.indexOf("size=");
                int end   = line.indexOf ("kB");

                if (start>0 && end>0) {
                    String size = line.substring(start+5, end);
                    size = size.trim();
                    try {
                      int sizeInt = Integer.parseInt(size);
                      // sizeInt is in kB and m_totalSize in bytes, hence the factor 1000: 5000 kB
                      // written of 10,000,000 bytes gives 100*5000/10,000,000*1000 = 50 percent.
                      float currentPercent = ((100 * sizeInt));
                      currentPercent = (currentPercent / m_totalSize);
                      currentPercent = (currentPercent*1000);

                      m_assemblerFrame.setProgress((int)currentPercent);

                    } catch (NumberFormatException e) {
                      System.err.println("String is not an int");
                    }

                }
            }

            if (line.toLowerCase().contains("permission denied") )
            {
                m_assemblerFrame.showPermissionDenied();
            }

        }
        err.close();
        } // end if not cancelled

        // done() reads the exit code and shows the error text on a failed run.
        m_processExit = m_process.waitFor();

        return null;
    } // end background


    /**
     * Once ffmpeg is killed, its stderr reaches end of stream and waitFor returns, so
     * doInBackground finishes and done runs.
     */
    public void stopProcess()
    {
        m_process.destroy();
    }

}
