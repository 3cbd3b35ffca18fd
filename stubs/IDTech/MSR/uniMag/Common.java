// Stand-in for the IDTech uniMag SDK's Common helpers (IDTech.MSR.uniMag.Common): only the file check the app calls.
package IDTech.MSR.uniMag;

import java.io.File;

public class Common {

    /**
     * False for a null path.
     */
    public static boolean isFileExist(String fileNameWithPath) {
        return fileNameWithPath != null && new File(fileNameWithPath).isFile();
    }
}
