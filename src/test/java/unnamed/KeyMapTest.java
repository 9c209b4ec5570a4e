package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;

public class KeyMapTest {
    /**
     * On a QWERTY phone the letter keys that carry digits act as digits: with the main menu open,
     * 'r' (the phone's 1) picks its first item, which asks for an address.
     */
    @Test
    public void qwertyLetterActsAsDigit() throws InterruptedException {
        AppContext app = Emulator.start();
        ResourceFetcher.detectDevice("nokiae71-1/100.07.76");
        Emulator.key(-6);
        assertEquals(1, app.mainView.popup.state);
        Emulator.key('r');
        Display display = Display.getDisplay(WebClient.instance);
        for (int i = 0; i < 100 && !(display.getCurrent() instanceof TextBox); i++) {
            Thread.sleep(20);
        }
        assertTrue(display.getCurrent() instanceof TextBox);
    }
}
