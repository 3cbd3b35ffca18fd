// Stand-in for the IDTech uniMag magnetic stripe reader SDK (IDTech.MSR.uniMag.uniMagReader): a plain device stand-in with the members the app calls; a test hands in a swipe with simulateSwipe.
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A reader that is always plugged in. Callbacks reach the uniMagReaderMsg only while listening
 * (registerListen), on the main thread: directly when called from it, otherwise posted to it.
 *
 * The config XML (res/raw/idt_unimagcfg_default.xml) is a root element with a "version" attribute
 * holding "profile" elements with the attributes manufacturer, model ("*" matches any phone) and
 * baudrate. The profile for this phone is the first entry that matches Build.MANUFACTURER and
 * Build.MODEL.
 */
public class uniMagReader {

    public enum ReaderType {
        SHUTTLE
    }

    private static final String TAG = "uniMagReader";

    // The reader the app created last and has not released: the one simulateSwipe reaches.
    private static uniMagReader current;

    private final uniMagReaderMsg msg;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean verbose = false;
    private boolean listening = false;
    private boolean connected = false;
    private boolean swiping = false;
    private String xmlFileNameWithPath;

    /**
     * The context and reader type are ignored here, while the SDK's reader uses them to reach the
     * audio-jack device.
     */
    public uniMagReader(uniMagReaderMsg msg, Context context, ReaderType type) {
        this.msg = msg;
        current = this;
    }

    public void setVerboseLoggingEnable(boolean enable) {
        this.verbose = enable;
    }

    public void registerListen() {
        listening = true;
    }

    public void unregisterListen() {
        listening = false;
    }

    public void release() {
        if (current == this)
            current = null;
        listening = false;
        connected = false;
        swiping = false;
    }

    /**
     * Goes through the file's entries, reporting progress, and completes with the one that fits
     * this phone; with no file or no fitting entry it times out. The second argument is not used
     * by the stand-in.
     */
    public boolean startAutoConfig(String xmlFileNameWithPath, boolean flag) {
        log("startAutoConfig " + xmlFileNameWithPath);
        connected = false;
        swiping = false;
        deliver(new Runnable() {
            public void run() {
                msg.onReceiveMsgAutoConfigProgress(0);
            }
        });
        List<StructConfigParameters> profiles = readProfiles(xmlFileNameWithPath);
        for (int i = 0; i < profiles.size(); i++) {
            final StructConfigParameters p = profiles.get(i);
            final int percent = (i + 1) * 100 / profiles.size();
            deliver(new Runnable() {
                public void run() {
                    msg.onReceiveMsgAutoConfigProgress(percent);
                }
            });
            if (fitsThisPhone(p)) {
                deliver(new Runnable() {
                    public void run() {
                        msg.onReceiveMsgAutoConfigCompleted(p);
                    }
                });
                return true;
            }
        }
        deliver(new Runnable() {
            public void run() {
                msg.onReceiveMsgTimeout("Nenhum perfil do leitor serve para este aparelho.");
            }
        });
        return false;
    }

    public boolean connectWithProfile(StructConfigParameters profile) {
        if (profile == null)
            return false;
        return connect(profile);
    }

    public void setXMLFileNameWithPath(String xmlFileNameWithPath) {
        this.xmlFileNameWithPath = xmlFileNameWithPath;
    }

    /**
     * Loads the file set by setXMLFileNameWithPath and, when connectNow is true, connects with the
     * entry for this phone. False when the file has no such entry.
     */
    public boolean loadingConfigurationXMLFile(boolean connectNow) {
        for (StructConfigParameters p : readProfiles(xmlFileNameWithPath)) {
            if (fitsThisPhone(p)) {
                return !connectNow || connect(p);
            }
        }
        deliver(new Runnable() {
            public void run() {
                msg.onReceiveMsgFailureInfo(0, "Nenhum perfil do leitor serve para este aparelho.");
            }
        });
        return false;
    }

    public String getInfoManufacture() {
        return Build.MANUFACTURER;
    }

    public String getInfoModel() {
        return Build.MODEL;
    }

    /**
     * A fixed text here, where the SDK reports its own version string.
     */
    public String getSDKVersionInfo() {
        return "stand-in";
    }

    /**
     * The "version" attribute of the file set by setXMLFileNameWithPath, or null.
     */
    public String getXMLVersionInfo() {
        Element root = readRoot(xmlFileNameWithPath);
        return root == null ? null : root.getAttribute("version");
    }

    /**
     * Recorded only: a stand-in swipe never times out.
     */
    public void setTimeoutOfSwipeCard(int seconds) {
        log("setTimeoutOfSwipeCard " + seconds);
    }

    public boolean startSwipeCard() {
        if (!connected)
            return false;
        swiping = true;
        deliver(new Runnable() {
            public void run() {
                msg.onReceiveMsgToSwipeCard();
            }
        });
        return true;
    }

    public void stopSwipeCard() {
        swiping = false;
    }

    /**
     * For tests: hands in a card swipe on the reader the app created last, as the device would.
     * While that reader is connected, listening and after startSwipeCard, the data goes to
     * onReceiveMsgCardData (flag 0). Returns false when it was not delivered. Swiping stays on for
     * the next card.
     */
    public static boolean simulateSwipe(byte[] cardData) {
        uniMagReader r = current;
        return r != null && r.swipe(cardData);
    }

    private boolean swipe(byte[] cardData) {
        if (!listening || !connected || !swiping || cardData == null)
            return false;
        final byte[] data = cardData.clone();
        deliver(new Runnable() {
            public void run() {
                msg.onReceiveMsgProcessingCardData();
                msg.onReceiveMsgCardData((byte) 0, data);
            }
        });
        return true;
    }

    private boolean connect(StructConfigParameters profile) {
        if (!listening)
            return false;
        log("connect " + profile.getManufacture() + "/" + profile.getModel() + " " + profile.getBaudRate());
        connected = true;
        deliver(new Runnable() {
            public void run() {
                msg.onReceiveMsgToConnect();
                msg.onReceiveMsgConnected();
            }
        });
        return true;
    }

    private void deliver(Runnable r) {
        if (!listening || msg == null)
            return;
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            mainHandler.post(r);
    }

    private static boolean fitsThisPhone(StructConfigParameters p) {
        return ("*".equals(p.getManufacture()) || Build.MANUFACTURER.equalsIgnoreCase(p.getManufacture()))
                && ("*".equals(p.getModel()) || Build.MODEL.equalsIgnoreCase(p.getModel()));
    }

    private List<StructConfigParameters> readProfiles(String path) {
        List<StructConfigParameters> profiles = new ArrayList<StructConfigParameters>();
        Element root = readRoot(path);
        if (root == null)
            return profiles;
        NodeList nodes = root.getElementsByTagName("profile");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            StructConfigParameters p = new StructConfigParameters();
            p.setManufacture(e.getAttribute("manufacturer"));
            p.setModel(e.getAttribute("model"));
            try {
                p.setBaudRate(Integer.parseInt(e.getAttribute("baudrate").trim()));
            } catch (NumberFormatException ex) {
                p.setBaudRate(0);
            }
            profiles.add(p);
        }
        return profiles;
    }

    private Element readRoot(String path) {
        if (!Common.isFileExist(path))
            return null;
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement();
        } catch (Exception e) {
            Log.e(TAG, "Arquivo de configuração inválido: " + path, e);
            return null;
        }
    }

    private void log(String text) {
        if (verbose)
            Log.d(TAG, text);
    }
}
