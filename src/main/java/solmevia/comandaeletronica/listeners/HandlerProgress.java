/*
 * Mutable progress snapshot that pairs a message with a percentage.
 */
package solmevia.comandaeletronica.listeners;

public class HandlerProgress {

    public String Message;
    public double Percent;

}
