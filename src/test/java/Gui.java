import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.ItemSelectable;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Drives the program as a user would: menu items and buttons fired through
 * their own listeners, and modal dialogs answered from another thread.
 */
class Gui
{
  // The program ends with System.exit, which would end the test JVM too, even
  // from a test that has timed out; an exit from its classes is refused.
  static
  {
    System.setSecurityManager(new SecurityManager()
    {
      public void checkPermission(Permission p) { }
      public void checkExit(int status)
      {
        for (StackTraceElement e : new Throwable().getStackTrace())
          if (e.getClassName().indexOf('.') < 0 && !e.getClassName().equals(getClass().getName()))
            throw new SecurityException("exit " + status);
      }
    });
  }

  /** Text of a .bib file with an article and a book. */
  static final String REFS = "@ARTICLE{smith99,\n   AUTHOR = {John Smith},\n"
    + "   TITLE = {On Things},\n   JOURNAL = {J. Stuff},\n   YEAR = {1999}\n}\n\n"
    + "@BOOK{book1,\n   EDITOR = {Ed One},\n   TITLE = {First Book},\n"
    + "   PUBLISHER = {Pub},\n   YEAR = {2001}\n}\n";

  /** A chapter that refers to book1, before it as BibTeX wants. */
  static final String CHAPTER = "@INBOOK{chap1,\n   CROSSREF = {book1},\n"
    + "   AUTHOR = {Ann Writer},\n   CHAPTER = {3}\n}\n\n";

  static File write(File dir, String name, String text) throws IOException
  {
    File f = new File(dir, name);
    FileWriter fw = new FileWriter(f);
    fw.write(text);
    fw.close();
    return f;
  }

  static String read(File f) throws IOException
  {
    return new String(Files.readAllBytes(f.toPath()));
  }

  /** Start the program on a file, as the command line does. */
  static JavaBib start(File bib)
  {
    JavaBib jb = new JavaBib();
    jb.init(new String[] {bib.getPath()});
    return jb;
  }

  static ListFrame frame(JavaBib jb, File bib)
  {
    for (Object o : jb.m_Lists.values())
      if (((ListFrame)o).getFileName().equals(bib.getAbsolutePath()))
        return (ListFrame)o;
    throw new AssertionError("no window for " + bib);
  }

  /** Hide every window the program left open. */
  static void closeAll()
  {
    for (Window w : Window.getWindows())
      w.dispose();
  }

  /** Choose a menu item, on this thread, through its own listeners. */
  static void menu(Frame f, String menu, String item)
  {
    MenuBar mb = f.getMenuBar();
    for (int i = 0; i < mb.getMenuCount(); i++)
    {
      Menu m = mb.getMenu(i);
      for (int j = 0; m.getLabel().equals(menu) && j < m.getItemCount(); j++)
      {
        MenuItem mi = m.getItem(j);
        if (mi.getLabel().equals(item))
        {
          mi.dispatchEvent(new ActionEvent(mi, ActionEvent.ACTION_PERFORMED, item));
          return;
        }
      }
    }
    throw new AssertionError("no menu item " + menu + "->" + item);
  }

  /** Press a button of a window, on this thread, through its own listeners. */
  static void press(Container c, String label)
  {
    Button b = button(c, label);
    if (b == null)
      throw new AssertionError("no button " + label);
    b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
  }

  static Button button(Container c, String label)
  {
    for (Component k : c.getComponents())
    {
      if (k instanceof Button && ((Button)k).getLabel().equals(label))
        return (Button)k;
      Button inner = k instanceof Container ? button((Container)k, label) : null;
      if (inner != null)
        return inner;
    }
    return null;
  }

  /** The editor's text field beside the field button with this label. */
  static TextField field(Container c, String label)
  {
    Button b = button(c, label);
    Container p = b.getParent();
    for (int i = 0; i < p.getComponentCount() - 1; i++)
      if (p.getComponent(i) == b)
        return (TextField)p.getComponent(i + 1);
    throw new AssertionError("no field " + label);
  }

  /** Choose an item of a List, Choice or Checkbox through its own listeners. */
  static void choose(Component c, Object item)
  {
    ItemEvent evt = new ItemEvent((ItemSelectable)c, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED);
    for (ItemListener l : c.getListeners(ItemListener.class))
      l.itemStateChanged(evt);
  }

  /** Choose a key in the window's key list, as a click does. */
  static void choose(ListFrame lf, String key)
  {
    for (int i = 0; i < lf.m_Keys.getItemCount(); i++)
      if (lf.m_Keys.getItem(i).equals(key))
      {
        lf.m_Keys.select(i);
        choose(lf.m_Keys, Integer.valueOf(i));
        return;
      }
    throw new AssertionError("no key " + key);
  }

  /** Leave a text field, as moving the focus away does. */
  static void leave(TextField tf)
  {
    FocusEvent evt = new FocusEvent(tf, FocusEvent.FOCUS_LOST);
    for (FocusListener l : tf.getFocusListeners())
      l.focusLost(evt);
  }

  /** The first component of a class in a container. */
  static <T> T find(Container c, Class<T> type)
  {
    for (Component k : c.getComponents())
    {
      if (type.isInstance(k))
        return type.cast(k);
      T inner = k instanceof Container ? find((Container)k, type) : null;
      if (inner != null)
        return inner;
    }
    return null;
  }

  /** The text of a message dialog. */
  static String message(Window w)
  {
    StringBuilder sb = new StringBuilder();
    for (Component k : ((Container)w.getComponent(0)).getComponents())
      sb.append(((Label)k).getText().trim()).append("\n");
    return sb.toString().trim();
  }

  /** Make a window the master's active one, as the window system does. */
  static void focus(ListFrame lf) throws Exception
  {
    settle();
    WindowEvent evt = new WindowEvent(lf, WindowEvent.WINDOW_ACTIVATED);
    for (WindowListener l : lf.getWindowListeners())
      l.windowActivated(evt);
  }

  static void fill(Container c, String[] texts, int[] next)
  {
    for (Component k : c.getComponents())
    {
      if (k instanceof TextField && next[0] < texts.length)
        ((TextField)k).setText(texts[next[0]++]);
      if (k instanceof Container)
        fill((Container)k, texts, next);
    }
  }

  // the user: one thread that answers the dialogs in the order asked
  static ExecutorService s_User = Executors.newSingleThreadExecutor(r ->
  {
    Thread t = new Thread(r);
    t.setDaemon(true);
    return t;
  });

  /** Run a step on the user's thread, after the steps asked before. */
  static <T> Future<T> user(Callable<T> step)
  {
    return s_User.submit(step);
  }

  /**
   * Wait for a showing window of exactly this class with this button, if one
   * is named. A modal dialog shown off the event thread is showing before its
   * modal loop is set up, and closed before that, it never returns; so it is
   * taken only once the loop is there.
   */
  static Window waitFor(Class<?> type, String label) throws Exception
  {
    Field loop = Dialog.class.getDeclaredField("secondaryLoop");
    loop.setAccessible(true);
    for (int i = 0; i < 200; i++)
    {
      Thread.sleep(50);
      for (Window w : Window.getWindows())
        if (w.getClass() == type && w.isShowing() && (label == null || button(w, label) != null)
          && (!((Dialog)w).isModal() || loop.get(w) != null))
          return w;
    }
    throw new AssertionError("no " + type.getName() + " with " + label);
  }

  /** Press a button as the window system does, and let the press be handled. */
  static void post(Button b) throws Exception
  {
    Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
      new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand()));
    settle();
  }

  /**
   * From the user's thread: wait for a dialog of exactly this class, type
   * the texts into its fields and press its button. A FileDialog is given
   * the path. The future gives the window answered.
   */
  static Future<Window> answer(final Class<?> type, final String label, final String... texts)
  {
    return user(() ->
    {
      Window w = waitFor(type, label);
      settle();
      if (w instanceof FileDialog)
      {
        File f = new File(texts[0]);
        ((FileDialog)w).setDirectory(f.getParent() + File.separator);
        ((FileDialog)w).setFile(f.getName());
        // X's own dialog has buttons, the first Open or Save; GTK's is closed
        if (find(w, Button.class) != null)
          post(find(w, Button.class));
        else
          w.setVisible(false);
        return w;
      }
      fill(w, texts, new int[1]);
      post(button(w, label));
      return w;
    });
  }

  /** The window that the answer went to. */
  static Window answered(Future<Window> answer) throws Exception
  {
    return answer.get(20, TimeUnit.SECONDS);
  }

  /** Let the event thread finish what is queued. */
  static void settle() throws Exception
  {
    Thread.sleep(100);
    EventQueue.invokeAndWait(new Runnable() { public void run() { } });
  }
}
