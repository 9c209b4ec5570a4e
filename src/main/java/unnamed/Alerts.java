package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public class Alerts  {
    public static void goBack() {}
    public static void showGenericError() {}
    public static void showMessage(String p0) {}
    public static void showSuccess() {}
}
