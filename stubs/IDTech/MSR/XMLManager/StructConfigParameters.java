// Stand-in for the IDTech uniMag SDK's StructConfigParameters (IDTech.MSR.XMLManager): a reader profile, one entry of the config XML.
package IDTech.MSR.XMLManager;

/**
 * A reader profile: the phone it was made for ("*" serves any) and the link speed. Read from the
 * config XML by uniMagReader and kept by the app in UniMagProfileDatabase.
 */
public class StructConfigParameters {

    private String manufacture;
    private String model;
    private int baudRate;

    public String getManufacture() {
        return manufacture;
    }

    public void setManufacture(String manufacture) {
        this.manufacture = manufacture;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }
}
