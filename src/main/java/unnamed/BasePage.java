package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public class BasePage  {
    public BasePage(AppContext p0, Window p1) {}
    public AppContext app;
    public Command backCommand;
    public Command confirmCommand;
    public short currentId;
    public String currentPath;
    public int focusKey;
    public Form form;
    public Menu localMenu;
    public Menu menu;
    public AppContext navigator;
    public Command okCommand;
    public Window page;
    public int scrollPos;
    public Command upCommand;
    public void setSoftKeys(Command p0, Command p1) {}
}
