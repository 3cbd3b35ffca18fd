package solmevia.comandaeletronica.common;

/**
 * An item of a multiple-choice list: its text and whether it is checked.
 */
public class CheckBoxItemBase {
    private String text = "";
    private boolean checked = false;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
