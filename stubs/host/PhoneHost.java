/*
 * Stand-in for the phone's own connections (device), loaded by the emulator before the MIDlet
 * (its --impl option): registers the phone's file system as the "file" scheme.
 */
package host;

import java.util.Map;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;

import com.siemens.mp.io.file.PhoneFileSystem;

public class PhoneHost implements ImplementationInitialization {
    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("file", new PhoneFileSystem());
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }
}
