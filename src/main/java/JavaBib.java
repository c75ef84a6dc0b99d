/*
 * Coordinates a set of ListFrame windows, one per BibTeX file, held in a Hashtable keyed by frame
 * number. Menu actions reach actionPerformed as "Menu->Item" labels and go to the focused frame,
 * which windowActivated keeps current. Opening and closing windows keeps the shared Window menu, a
 * ten-entry recent-file history and the last window bounds up to date. Settings are read from
 * .JavaBibrc in init and written back when the last window closes, just before the process exits.
 * init must run before any handler, because it creates the table, the properties and the history
 * array.
 */
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class JavaBib implements ActionListener, WindowListener
{
  private static boolean m_Debug;

  /**
   * Maps Integer frame numbers to ListFrame objects; when this table becomes empty, closeWindow
   * ends the program.
   */
  Hashtable m_Lists;
  int m_Untitled;
  /**
   * Key of the frame that was last activated; copy, cut, paste and close all act on this frame.
   */
  Integer m_Focus;
  /**
   * System clipboard, fetched once in init from the first frame's toolkit.
   */
  Clipboard m_Clipboard;
  Properties m_Props;
  /**
   * Bounds for the next window opened; loaded from properties, then replaced by the bounds of each
   * window as it closes.
   */
  Rectangle m_Bounds;
  /**
   * Recent files, most recent first, padded with nulls up to HISTORY_SIZE slots.
   */
  String[] m_FileList;
  private static final int HISTORY_SIZE = 10;

  public JavaBib()
  {

  }

  public void actionPerformed(ActionEvent evt)
  {
    Object src = evt.getSource();
    if(src instanceof MenuItem) {
      // Joins the parent menu label to the item label, so item "Close" under menu "File" becomes
      // "File->Close".
      String label = ((Menu)((MenuItem)src).getParent()).getLabel()  + "->" +
                       ((MenuItem)src).getLabel(); 
                       
      if(label.equals("File->Close")) {
        // A false result from processEntryUpdate leaves the window open and cancels the close.
        if(!((ListFrame)m_Lists.get(m_Focus)).processEntryUpdate(null)) {
          return;
        }
        closeWindow(m_Focus);
      }

      if(label.equals("File->Exit")) {

        // Closes frames one by one and stops at the first frame that refuses; the last successful
        // close empties the table and exits.
        Enumeration enumeration = m_Lists.keys();      
        while(enumeration.hasMoreElements()) {
          Integer key = (Integer)enumeration.nextElement();
          if(!((ListFrame)m_Lists.get(key)).processEntryUpdate(null)) {
            return;
          }
          closeWindow(key);
        }
      }

      if(label.equals("File->Open")) {
      
        // The frame is registered before a name is chosen and removed again if the dialog is
        // cancelled.
        ListFrame lf = new ListFrame(this);
        lf.addWindowListener(this);
        Integer num = new Integer(lf.getFrameNumber());
        m_Lists.put(num, lf);
        String fName = requestFileName();
        if(fName!=null) {

          lf.openFile(fName);
          lf.setBounds(m_Bounds);
          addFileHistory(fName);
          lf.setVisible(true);
          updateWindowList();
        } else {

          m_Lists.remove(num);
          lf.setVisible(false);
        }
      }

      if(label.startsWith("Window")) {

        // Skips the 8 characters of "Window->", leaving the file name that updateWindowList used
        // as the item label.
        String wName = label.substring(8);
        Enumeration enumeration = m_Lists.keys();
        while(enumeration.hasMoreElements()) {

          Integer num = (Integer)enumeration.nextElement();
          if(wName.equals(((ListFrame)m_Lists.get(num)).getFileName())) {

            ((ListFrame)m_Lists.get(num)).toFront();
          }
        }
      }

      if(label.equals("Records->Copy")) {

        String recs = ((ListFrame)m_Lists.get(m_Focus)).getSelectedRecords();
        if(recs!=null) {
          // The focused frame is passed as the clipboard owner.
          m_Clipboard.setContents(new StringSelection(recs), (ListFrame)m_Lists.get(m_Focus));
        }
      }

      if(label.equals("Records->Cut")) {
        // Asks for confirmation first; records are deleted only if a selection was also copied.
        if(!AskDialog.createAskDialog("Selected records will be "+
          "permanently deleted.", "Continue", "Cancel", (ListFrame)m_Lists.get(m_Focus))) {
            return;
        }
        String recs = ((ListFrame)m_Lists.get(m_Focus)).getSelectedRecords();
        if(recs!=null) {
          m_Clipboard.setContents(new StringSelection(recs), (ListFrame)m_Lists.get(m_Focus));
          ((ListFrame)m_Lists.get(m_Focus)).deleteSelected();
        }
      }

      if(label.equals("Records->Paste")) {
        if(!((ListFrame)m_Lists.get(m_Focus)).processEntryUpdate(null)) {
          return;
        }
        // Only string data is pasted; transfer errors are logged through debug, and nothing is
        // added.
        Transferable contents = m_Clipboard.getContents(m_Lists.get(m_Focus));
        if(contents==null) {

        } else if(contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {

          String data = null;
          try {
            data = (String)contents.getTransferData(DataFlavor.stringFlavor);
          } catch (UnsupportedFlavorException e) {
            debug(e.toString());
          } catch (IOException e) {
            debug(e.toString());
          }
          if(data!=null) {
            ((ListFrame)m_Lists.get(m_Focus)).addRecords(new StringReader(data));
          }
        }
      }
    }
  }

  public void addFileHistory(String name) 
  {
    // Copies the history, removes an earlier copy of the name and puts the name in front. The null
    // padding is copied too, so [a, null×9] plus c gives [c, a, null×8] after truncation to ten
    // slots.
    Vector temp = new Vector();
    for(int i=0; i<m_FileList.length; i++) 
      temp.addElement(m_FileList[i]);
    temp.remove(name);
    temp.insertElementAt(name, 0);
    m_FileList = new String[HISTORY_SIZE];
    for(int i=0; i<Math.min(m_FileList.length, temp.size()); i++) 
      m_FileList[i] = (String)temp.elementAt(i);
  }

  /**
   * Saves the frame's bounds before hiding it, so the next opened window takes the same place.
   */
  public void closeWindow(Integer num)
  {
    ((ListFrame)m_Lists.get(num)).closeFile();
    m_Bounds = ((ListFrame)m_Lists.get(num)).getBounds();
    ((ListFrame)m_Lists.get(num)).setVisible(false);
    m_Lists.remove(num);
    updateWindowList();
    if(m_Lists.isEmpty()) {
      // Properties are written only here, when the last window closes.
      writeProperties(".JavaBibrc");
      System.exit(0);
    }
  }

  public static void debug(String message)
  {
    if(m_Debug) System.out.println("JavaBib:" + message);
  }

  /**
   * readProperties needs m_FileList to exist, and the frame must be visible and focused before
   * requestFileName uses it as the dialog owner.
   */
  public void init(String[] args)
  {
    m_Lists = new Hashtable();
    m_Props = new Properties();
    m_Bounds = new Rectangle();
    m_FileList = new String[HISTORY_SIZE];
    readProperties(".JavaBibrc");
    m_Untitled = 0;

    String fname = null;
    ListFrame lf = new ListFrame(this);
    lf.addWindowListener(this);
    lf.setBounds(m_Bounds);
    Integer num = new Integer(lf.getFrameNumber());
    m_Lists.put(num, lf);
    m_Focus = num;
    lf.setVisible(true);

    // A command-line name skips the dialog and its .bib normalisation.
    if(args.length>0) {
      fname = args[0];
    } else {
      fname = requestFileName();
    }

    // Cancelling at startup exits without writing properties.
    if(fname==null) {
      lf.setVisible(false);
      m_Lists.remove(num);
      System.exit(0);
    }
    lf.openFile(fname);
    addFileHistory(fname);
    updateWindowList();
    if(m_Clipboard == null) {

      m_Clipboard = lf.getToolkit().getSystemClipboard();
    }
  }

  public static void main(String[] args)
  {
    m_Debug = false;
    JavaBib jb = new JavaBib();
    jb.init(args);
  }

  /**
   * A missing or unreadable file is only logged, and the defaults give a 680×450 window at 0,0.
   */
  public void readProperties(String fileName)
  {
    m_Props = new Properties();
    try {

      FileInputStream in = new FileInputStream(fileName);
      m_Props.load(in);
      in.close();

    } catch (FileNotFoundException e) {

      debug(e.toString());

    } catch (IOException e) {

      debug(e.toString());
    }

    m_Bounds = new Rectangle();
    m_Bounds.x = Integer.valueOf(m_Props.getProperty("x", "0")).intValue();
    m_Bounds.y = Integer.valueOf(m_Props.getProperty("y", "0")).intValue();
    m_Bounds.height = Integer.valueOf(m_Props.getProperty("height", "450")).intValue();
    m_Bounds.width = Integer.valueOf(m_Props.getProperty("width", "680")).intValue();
    // History entries are read from File0 upward and stop at the first missing key.
    for(int i=0; i<m_FileList.length; i++) {
    
      String propName = "File" + String.valueOf(i);
      if(m_Props.getProperty(propName)==null) break;
      m_FileList[i] = m_Props.getProperty(propName);
    }
  }

  /**
   * Repeats the dialog until the chosen name is not already open in a window; cancelling returns
   * null.
   */
  public String requestFileName()
  {
    String fileName = null;
    boolean flag = true;

    while(flag) {
      flag = false;

      StartDialog sd = new StartDialog((ListFrame)m_Lists.get(m_Focus), "Access BibTeX File");
      sd.setFileOptions(m_FileList);
      sd.setVisible(true);
      if(sd.getFileName()==null) {
        return null;
      }
      fileName = sd.getFileName();

      // "refs.bdx" becomes "refs.bib", and "refs" becomes "refs.bib".
      if(fileName.endsWith(".bdx")) {
        fileName = fileName.substring(0, fileName.length()-4)+".bib";
      }

      if(!fileName.endsWith(".bib")) {
        fileName = fileName + ".bib";
      }
  
      Enumeration enumeration = m_Lists.keys();
      while(enumeration.hasMoreElements()) {
        ListFrame lf = (ListFrame)m_Lists.get(enumeration.nextElement());
        debug(lf.getFileName() + ", " + fileName);
        if(fileName.equals(lf.getFileName())) {
          // A name that is already open sets the flag again, so the dialog reappears after the
          // warning.
          flag = true;
          OKDialog.createOKDialog("Each BibTeX file may only have one active window.",
            (ListFrame)m_Lists.get(m_Focus));
        }
      }
    }
    return fileName;
  }

  public static void setDebug(boolean flag)
  {
    m_Debug = flag;
  }

  public void updateWindowList()
  {
    // Collects every frame's file name first, so each frame's menu lists all windows.
    Vector names = new Vector();
    Enumeration enumeration = m_Lists.keys();
    while(enumeration.hasMoreElements()) {
      ListFrame lf = (ListFrame)m_Lists.get(enumeration.nextElement());
      names.addElement(lf.getFileName());
    }
    enumeration = m_Lists.keys();
    while(enumeration.hasMoreElements()) {

      // Builds a new Menu for each frame, because an AWT menu item can belong to only one menu.
      Menu m = new Menu("Window");
      Enumeration e2 = names.elements();
      while(e2.hasMoreElements()) {
        MenuItem mi = new MenuItem((String)e2.nextElement());
        mi.addActionListener(this);
        m.add(mi);
      }
      ((ListFrame)m_Lists.get(enumeration.nextElement())).setWindowMenu(m);
    }
  }

  public void windowActivated(WindowEvent evt)
  {  
    // Focus follows window activation, which is how menu commands find their target frame.
    m_Focus = new Integer(((ListFrame)evt.getSource()).getFrameNumber());
    debug("focus = " + m_Focus.toString());
  }

  public void windowClosed(WindowEvent evt)
  {

  }

  public void windowClosing(WindowEvent evt)
  {
    Integer num = new Integer(((ListFrame)evt.getSource()).getFrameNumber());
    debug("closing " + m_Focus.toString());
    // Pending edits are saved or refused as with File->Close.
    if(!((ListFrame)evt.getSource()).processEntryUpdate(null)) {
      return;
    }
    closeWindow(num);
  }

  public void windowDeactivated(WindowEvent evt)
  { 

  }

  public void windowDeiconified(WindowEvent evt)
  {

  }

  public void windowIconified(WindowEvent evt)
  {

  }

  public void windowOpened(WindowEvent evt)
  {

  }

  public void writeProperties(String fileName)
  {
    m_Props.put("x", String.valueOf(m_Bounds.x));
    m_Props.put("y", String.valueOf(m_Bounds.y));
    m_Props.put("height", String.valueOf(m_Bounds.height));
    m_Props.put("width", String.valueOf(m_Bounds.width));
    // Entries are saved as File0, File1 and so on, stopping at the first empty slot;
    // readProperties reads them back in the same way.
    for(int i=0; i<m_FileList.length; i++) {

      String propName = "File" + String.valueOf(i);
      if(m_FileList[i]==null) break;
      m_Props.put(propName, m_FileList[i]);
    }
    
    // Write failures are only logged, so the program still exits without saved settings.
    try {

      FileOutputStream out = new FileOutputStream(fileName);
      m_Props.save(out, "JavaBib Properties");
      out.close();

    } catch (FileNotFoundException e) {

      debug(e.toString());

    } catch (IOException e) {

      debug(e.toString());
    }
  }
}
