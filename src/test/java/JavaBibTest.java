/*
 * Runs the whole program on files in a temporary folder, with Gui firing menu items and answering
 * modal dialogs from its user thread. Each answer is queued before the step that opens the dialog,
 * because that step blocks until the dialog closes; answers run in the order queued. Windows left
 * open are disposed after each test, and the timeout ends any test that hangs. The exit test
 * relies on Gui's security manager turning System.exit into a SecurityException.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class JavaBibTest
{
  @Rule public TemporaryFolder m_Tmp = new TemporaryFolder();
  @Rule public Timeout m_Timeout = Timeout.seconds(60);
  /**
   * Set by twoWindows, so that a test can reach the master's clipboard.
   */
  JavaBib m_Master;

  @After public void tearDown()
  {
    Gui.closeAll();
  }

  @Test public void startAsksForTheFileAndListsItsKeys() throws Exception
  {
    File bib = Gui.write(m_Tmp.getRoot(), "refs.bib", Gui.REFS);
    // The name typed ends in .bdx, yet the window expected is the one for refs.bib, the file with
    // the same stem.
    Future<Window> a = Gui.answer(StartDialog.class, "Open", new File(m_Tmp.getRoot(), "refs.bdx").getPath());
    JavaBib jb = new JavaBib();
    jb.init(new String[0]);
    Gui.answered(a);
    ListFrame lf = Gui.frame(jb, bib);
    // The keys come sorted, book1 before smith99, though the file holds them the other way round;
    // the opened file heads the recent list.
    assertArrayEquals(new String[] {"book1", "smith99"}, lf.m_Keys.getItems());
    assertEquals(bib.getAbsolutePath(), jb.m_FileList[0]);
  }

  @Test public void openGivesEachFileOneWindowListedInTheWindowMenus() throws Exception
  {
    // started, as from a shell, with a name relative to the working folder
    File a = new File("").getAbsoluteFile().toPath().relativize(
      Gui.write(m_Tmp.getRoot(), "refs.bib", Gui.REFS).toPath()).toFile();
    JavaBib jb = Gui.start(a);
    ListFrame fa = Gui.frame(jb, a);
    // Picking the recent file, which is already open, brings a refusal and then a second
    // StartDialog; all three answers are queued before the menu item that starts the chain.
    Future<Window> recent = Gui.user(() ->
    {
      Window w = Gui.waitFor(StartDialog.class, "Open");
      java.awt.List files = Gui.find(w, java.awt.List.class);
      assertEquals(a.getPath(), files.getItem(0));
      files.select(0);
      Gui.choose(files, 0);
      Gui.post(Gui.button(w, "Open"));
      return w;
    });
    Future<Window> refused = Gui.answer(OKDialog.class, "OK");
    // other has no extension and does not exist, and other.bib is expected to be made for it.
    Future<Window> other = Gui.answer(StartDialog.class, "Open", new File(m_Tmp.getRoot(), "other").getPath());
    Gui.menu(fa, "File", "Open");
    Gui.answered(recent);
    assertEquals("Each BibTeX file may only have one active window.", Gui.message(Gui.answered(refused)));
    Gui.answered(other);
    File b = new File(m_Tmp.getRoot(), "other.bib");
    assertTrue(b.exists());
    ListFrame fb = Gui.frame(jb, b);
    assertEquals(2, jb.m_Lists.size());
    // Each window's Window menu lists both open files.
    assertEquals(2, fa.m_FilesMenu.getItemCount());
    assertEquals(2, fb.m_FilesMenu.getItemCount());
    // the windows lie one on the other: the first key of fa is marked, fb has none
    Point p = fa.m_Keys.getLocationOnScreen();
    Robot robot = new Robot();
    Color back = robot.getPixelColor(p.x + 4, p.y + 4);
    // Choosing fa from fb's menu raises fa over fb, so the pixel changes from fb's empty list to
    // fa's marked first key.
    Gui.menu(fb, "Window", a.getAbsolutePath());
    Gui.settle();
    assertNotEquals(back, robot.getPixelColor(p.x + 4, p.y + 4));
  }

  /** Start on refs.bib, then open a second file with File->Open; both windows. */
  ListFrame[] twoWindows(File second) throws Exception
  {
    File a = Gui.write(m_Tmp.getRoot(), "refs.bib", Gui.REFS);
    m_Master = Gui.start(a);
    ListFrame fa = Gui.frame(m_Master, a);
    Gui.answer(StartDialog.class, "Open", second.getPath());
    Gui.menu(fa, "File", "Open");
    return new ListFrame[] {fa, Gui.frame(m_Master, second)};
  }

  @Test public void copyCutAndPasteMoveRecordsBetweenWindows() throws Exception
  {
    ListFrame[] frames = twoWindows(new File(m_Tmp.getRoot(), "b.bib"));
    ListFrame fa = frames[0];
    ListFrame fb = frames[1];

    // Each focus makes that window the master's active one before its menu is used.
    Gui.focus(fa);
    Gui.choose(fa, "smith99");
    Gui.menu(fa, "Records", "Copy");
    Gui.focus(fb);
    Gui.menu(fb, "Records", "Paste");
    assertArrayEquals(new String[] {"smith99"}, fb.m_Keys.getItems());

    // Cut asks for confirmation, and Continue is queued as the answer.
    Future<Window> cut = Gui.answer(AskDialog.class, "Continue");
    Gui.focus(fa);
    Gui.choose(fa, "smith99");
    Gui.menu(fa, "Records", "Cut");
    Gui.answered(cut);
    assertArrayEquals(new String[] {"book1"}, fa.m_Keys.getItems());
    // smith99 is already in fb, so the paste asks for a new key and smith00 is given.
    Future<Window> key = Gui.answer(InputDialog.class, "Try Replacement", "smith00");
    Gui.focus(fb);
    Gui.menu(fb, "Records", "Paste");
    Gui.answered(key);
    assertArrayEquals(new String[] {"smith00", "smith99"}, fb.m_Keys.getItems());

    // Clipboard text that holds no record adds no key.
    m_Master.m_Clipboard.setContents(new StringSelection("no record here"), null);
    Gui.menu(fb, "Records", "Paste");
    assertEquals(2, fb.m_Keys.getItemCount());
  }

  @Test public void closeWritesTheIndexAndTheLastWindowWritesTheSettingsAndEnds() throws Exception
  {
    File e = new File(m_Tmp.getRoot(), "empty.bib");
    ListFrame[] frames = twoWindows(e);
    ListFrame fa = frames[0];
    ListFrame fe = frames[1];
    assertTrue(e.exists());
    Gui.focus(fe);
    // the close box asks as Close does: a record that can't be saved keeps the window
    fe.m_Edit.m_KeyField.setText("k");
    Future<Window> refused = Gui.answer(OKDialog.class, "OK");
    fe.dispatchEvent(new WindowEvent(fe, WindowEvent.WINDOW_CLOSING));
    Gui.answered(refused);
    assertTrue(fe.isShowing());
    // With the key cleared nothing is left to save; closing the empty file's window deletes that
    // file, as asserted next.
    fe.m_Edit.m_KeyField.setText("");
    Gui.menu(fe, "File", "Close");
    assertFalse(e.exists());
    assertFalse(fe.isShowing());
    assertEquals(1, fa.m_FilesMenu.getItemCount());

    try
    {
      // Exit calls System.exit(0), which Gui's security manager refuses with a SecurityException,
      // so the test goes on.
      Gui.menu(fa, "File", "Exit");
      fail("the program goes on");
    }
    catch (SecurityException x) { assertEquals("exit 0", x.getMessage()); }

    // The settings are written to the working folder, so the file is deleted once loaded to keep
    // runs apart.
    File rc = new File(".JavaBibrc");
    Properties p = new Properties();
    p.load(new FileInputStream(rc));
    rc.delete();
    // The file closed last is first in the recent list, ahead of refs.bib.
    assertEquals(e.getAbsolutePath(), p.getProperty("File0"));
    assertEquals(new File(m_Tmp.getRoot(), "refs.bib").getPath(), p.getProperty("File1"));
    assertEquals(String.valueOf(fa.getWidth()), p.getProperty("width"));
    List<String> bdx = Files.readAllLines(new File(m_Tmp.getRoot(), "refs.bdx").toPath());
    assertEquals("refs.bib", bdx.get(0));
    // The index for refs.bib is written beside it on close and names the .bib file on its first
    // line; smith99's record starts at byte 0 of REFS, matching the 0 after its key.
    assertEquals("smith99 0 null book1", bdx.get(5));
  }

  @Test public void recentFilesMoveToTheFrontKeepTenAndAreReadBack() throws Exception
  {
    JavaBib jb = new JavaBib();
    jb.m_FileList = new String[10];
    // f0 to f10 are eleven names for ten slots, so f0 drops out; adding f5 again moves it to the
    // front and closes its gap, giving f10 down to f6, then f4 down to f1.
    for (int i = 0; i <= 10; i++)
      jb.addFileHistory("f" + i);
    jb.addFileHistory("f5");
    assertArrayEquals(new String[] {"f5", "f10", "f9", "f8", "f7", "f6", "f4", "f3", "f2", "f1"}, jb.m_FileList);
    // init is never called here, so the properties and bounds that writeProperties uses are set by
    // hand.
    jb.m_Props = new Properties();
    jb.m_Bounds = new Rectangle(1, 2, 300, 400);
    File rc = new File(m_Tmp.getRoot(), "rc");
    jb.writeProperties(rc.getPath());
    JavaBib back = new JavaBib();
    back.m_FileList = new String[10];
    back.readProperties(rc.getPath());
    assertArrayEquals(jb.m_FileList, back.m_FileList);
    assertEquals(jb.m_Bounds, back.m_Bounds);
    back.readProperties(new File(m_Tmp.getRoot(), "none").getPath());
    // With no settings file, the bounds fall back to 0, 0 and 680 by 450.
    assertEquals(new Rectangle(0, 0, 680, 450), back.m_Bounds);
  }
}
