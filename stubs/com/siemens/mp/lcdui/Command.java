/*
 * Stand-in for the phone maker's Command with a key icon (device UI): a plain MIDP Command;
 * the icon character is not shown.
 */
package com.siemens.mp.lcdui;

public class Command extends javax.microedition.lcdui.Command {
    public Command(String label, int commandType, int priority, char icon) {
        super(label, commandType, priority);
    }
}
