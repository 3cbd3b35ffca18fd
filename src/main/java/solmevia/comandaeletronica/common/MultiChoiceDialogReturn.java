package solmevia.comandaeletronica.common;

import java.util.ArrayList;

/**
 * What MultiChoiceDialog hands back: the checked items and the typed text.
 */
public class MultiChoiceDialogReturn {
    public ArrayList<CheckBoxItemBase> SelectedItems;
    public String InputText;

    public MultiChoiceDialogReturn(ArrayList<CheckBoxItemBase> selectedItems, String inputText) {
        SelectedItems = selectedItems;
        InputText = inputText;
    }
}
