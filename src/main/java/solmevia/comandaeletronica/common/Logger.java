/*
 * Appends timestamped, level-tagged lines to a daily log file, but only when Global.GravarLog is
 * true. Each helper adds its tag and calls Write, which holds a static lock while it opens the
 * file, appends one line and closes it.
 */
package solmevia.comandaeletronica.common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class Logger
{

    /**
     * Serializes writers within this process so lines from different threads are not interleaved.
     */
    private static Object lock = new Object();

    public static void Error(String strError)
    {
        Write("[ERRO] " + strError);
    }

    public static void i(String text)
    {
        String textFinal = String.format("[INFO] %s", text);
        Write(textFinal);
    }

    public static void e(String text)
    {
        String textFinal = String.format("[ERRO] %s", text);
        Write(textFinal);
    }

    public static void e(Exception e)
    {
        // The stack trace is written as a single bracketed, comma-separated list built with
        // Arrays.toString.
        String textFinal = String.format("[ERRO] %s\n%s", e.getMessage(), Arrays.toString(e.getStackTrace()));
        Write(textFinal);
    }

    public static void w(String text)
    {
        String textFinal = String.format("[WARN] %s", text);
        Write(textFinal);
    }

    /**
     * The file name comes from the yyyy_MM_dd pattern, so each day gets a new file. The file is
     * opened in append mode for every line and closed again. IOExceptions are printed, not thrown,
     * so logging never interrupts the caller.
     */
    public static void Write(String text)
    {
        if (Global.GravarLog)
            synchronized (lock)
            {
                DateFormat df = new SimpleDateFormat("yyyy_MM_dd");
                DateFormat dfh = new SimpleDateFormat("HH:mm:ss");
                Calendar c = Calendar.getInstance();
                Date today = c.getTime();
                String strDt = df.format(today);
                String strHr = dfh.format(today);
                // The path is relative and resolves against the process working directory.
                File logFile = new File("sdcard/ce_log_" + strDt + ".log");
                if (!logFile.exists())
                {
                    try
                    {
                        logFile.createNewFile();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                try
                {
                    //BufferedWriter for performance, true to set append to file flag
                    BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
                    buf.append(String.format("%s %s", strHr, text));
                    buf.newLine();
                    buf.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
    }
}
