/*
 * Prepares an IDTech uniMag magnetic card reader on a background thread. Each run first copies the
 * bundled default XML configuration from the raw resources into the app's private files directory.
 * Then it either starts auto-configuration with that file, connects with the supplied profile
 * after a one-second pause, or loads the XML file into the reader and queries its information.
 * Errors from the reader calls are kept and reported through the listener on the UI thread after
 * the work ends.
 */
package solmevia.comandaeletronica.asynctasks;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.Common;
import IDTech.MSR.uniMag.uniMagReader;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.listeners.HandlerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MagneticReaderTask extends AsyncTask<Void, String, Void> {

    private Exception error;
    private uniMagReader reader;
    /**
     * Read in doInBackground, so setAutoConfig must be called before execute for it to take
     * effect.
     */
    private boolean autoConfig;
    private boolean isUseAutoConfigProfileChecked;
    private StructConfigParameters profile;
    private Context context;
    private HandlerListener listener;

    public MagneticReaderTask(Context context, uniMagReader reader, StructConfigParameters profileConfig, HandlerListener listener) {
        this.reader = reader;
        this.profile = profileConfig;
        this.listener = listener;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onPreExecute();
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (listener != null) {
            listener.onProgress(values[0]);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        publishProgress("Inicializando leitor magnético...");
        reader.setVerboseLoggingEnable(true);

        // The copy runs on every execution and overwrites any earlier copy, so the reader always
        // gets the bundled defaults.
        String fileNameWithPath = getAutoConfigProfileFileFromRaw();
        boolean fileExist = Common.isFileExist(fileNameWithPath);

        try {
            // When the copy is missing, the reader calls below receive a null path instead of a
            // path to a missing file.
            if (!fileExist) {
                fileNameWithPath = null;
            }

            if (this.autoConfig) {
                reader.startAutoConfig(fileNameWithPath, true);
            } else {
                if (profile != null) {


                    try {
                        // Pauses one second before connecting with the profile; an interruption is
                        // only logged and the connection still goes ahead.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    reader.connectWithProfile(profile);


                } else {
                    // Without a profile, the reader is pointed at the copied XML file (or null)
                    // and told to load it before its information is queried.
                    reader.setXMLFileNameWithPath(fileNameWithPath);
                    reader.loadingConfigurationXMLFile(true);

                    reader.getInfoManufacture();
                    reader.getInfoModel();
                    String device = Build.DEVICE;

                    reader.getSDKVersionInfo();
                    reader.getXMLVersionInfo();
                }
            }
        } catch (Exception e) {
            // Only failures from the reader calls land here; the file copy catches its own errors
            // and returns null instead.
            error = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (listener != null) {
            if (error != null) {
                listener.onError(error);
            } else {
                listener.onSuccess();
            }

            listener.onPostExecute();
        }
    }

    private String getAutoConfigProfileFileFromRaw() {
        return this.getXMLFileFromRaw("idt_unimagcfg_default.xml");
    }

    /**
     * Reads the whole idt_unimagcfg_default raw resource, deletes any old copy, and writes it
     * under fileName in private mode. The returned path is the files directory's parent, plus its
     * name, plus the fixed file name, which is the same location getFilesDir gives. For example, a
     * files directory /data/x/files yields /data/x/files/idt_unimagcfg_default.xml.
     */
    private String getXMLFileFromRaw(String fileName) {
        String fileNameWithPath = fileName;
        try {
            InputStream in = context.getResources().openRawResource(R.raw.idt_unimagcfg_default);
            int length = in.available();
            byte[] buffer = new byte[length];
            in.read(buffer);
            in.close();

            context.deleteFile(fileNameWithPath);

            FileOutputStream fout = context.openFileOutput(fileNameWithPath, Context.MODE_PRIVATE);
            fout.write(buffer);
            fout.close();

            File fileDir = context.getFilesDir();
            fileNameWithPath = fileDir.getParent() + File.separator + fileDir.getName();
            return fileNameWithPath + File.separator + "idt_unimagcfg_default.xml";

        } catch (Exception e) {
            e.printStackTrace();
            // Any read or write failure makes the method return null, which doInBackground then
            // checks with Common.isFileExist.
            return null;
        }
    }

    /**
     * Chooses between auto-configuration and the profile or XML path; it must be set before the
     * task starts.
     */
    public void setAutoConfig(boolean autoConfig) {
        this.autoConfig = autoConfig;
    }
}
