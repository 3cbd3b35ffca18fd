/*
 * Three keyboard input modes, each with an int code from 0 to 2 that getValue returns.
 */
package solmevia.comandaeletronica.ui.components;

public enum KeyboardInputType {
    Numeric(0),
    Decimal(1),
    Numeric_Confirm(2);

    private int value;

    KeyboardInputType(int v) {
        value = v;
    }

    public int getValue() {
        return value;
    }
}
