/*
 * Drives ListFrame, the window over a BibTeX file, through its buttons, menus and dialogs, and
 * checks both the on-screen state and the file text. Each test writes a fresh refs.bib holding
 * Gui.CHAPTER followed by Gui.REFS into a temporary folder, opens it in a frame, and closes every
 * window afterwards. A dialog reply is arranged with Gui.answer before the call that raises that
 * dialog. The returned future then goes to Gui.answered, whose window's message is asserted.
 * Beyond the file text, the assertions read the sorted key list and the m_Index entries with their
 * FILE_POS, LAST_POS and NEXT_POS slots.
 */
import static org.junit.Assert.*;

import java.awt.Checkbox;
import java.awt.FileDialog;
import java.awt.MenuBar;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class ListFrameTest
{
  /**
   * Gives every test its own directory, so refs.bib, the refs.bdx index that sits beside it, and
   * the import and export files never carry over between tests.
   */
  @Rule public TemporaryFolder m_Tmp = new TemporaryFolder();
  /**
   * Bounds each test to 60 seconds, so a wait on a dialog that never appears fails that test
   * instead of stalling the whole run.
   */
  @Rule public Timeout m_Timeout = Timeout.seconds(60);
  File m_Bib;
  ListFrame m_Frame;

  @Before public void setUp() throws Exception
  {
    // The file order is chap1, smith99, book1, while the key list is sorted. Navigation assertions
    // rely on this difference.
    m_Bib = Gui.write(m_Tmp.getRoot(), "refs.bib", Gui.CHAPTER + Gui.REFS);
    m_Frame = Gui.frame(Gui.start(m_Bib), m_Bib);
  }

  @After public void tearDown()
  {
    Gui.closeAll();
  }

  String clipboard() throws Exception
  {
    // Reads the frame's own clipboard as text, so the cite tests can compare it with what
    // m_CiteText shows.
    return (String)m_Frame.m_Clipboard.getContents(null).getTransferData(DataFlavor.stringFlavor);
  }

  /**
   * The list is sorted but the arrow buttons follow file order. From smith99, ">>" reaches book1
   * and "<<" goes back. "|<" jumps to chap1, first in the file, and ">|" jumps to book1, which is
   * last.
   */
  @Test public void browseMovesInFileOrderAndSetsTheSelectionMode() throws Exception
  {
    assertArrayEquals(new String[] {"book1", "chap1", "smith99"}, m_Frame.m_Keys.getItems());
    assertEquals("book1", m_Frame.m_Key.getText());
    Gui.choose(m_Frame, "smith99");
    assertEquals("J. Stuff", Gui.field(m_Frame, "JOURNAL").getText());
    Gui.press(m_Frame, ">>");
    assertEquals("book1", m_Frame.m_Key.getText());
    Gui.press(m_Frame, "<<");
    assertEquals("smith99", m_Frame.m_Key.getText());
    Gui.press(m_Frame, "|<");
    assertEquals("chap1", m_Frame.m_Key.getText());
    Gui.press(m_Frame, ">|");
    assertEquals("book1", m_Frame.m_Key.getText());
    // setState alone fires no item event in AWT, so the next line delivers the "multiple" event
    // that switches the list mode.
    m_Frame.m_Multiple.setState(true);
    Gui.choose(m_Frame.m_Multiple, "multiple");
    assertTrue(m_Frame.m_Keys.isMultipleMode());
  }

  @Test public void editAndSaveChecksTheEntryAndAsksBeforeLeavingAChange() throws Exception
  {
    Gui.press(m_Frame, "New");
    Gui.field(m_Frame, "AUTHOR").setText("Ann");
    Future<Window> ok = Gui.answer(OKDialog.class, "OK");
    Gui.press(m_Frame, "Record");
    // A record without a key is refused and nothing is written.
    assertEquals("Each record must contain a key.", Gui.message(Gui.answered(ok)));
    m_Frame.m_Edit.m_KeyField.setText("ann01");
    Gui.field(m_Frame, "TITLE").setText("Notes");
    Gui.field(m_Frame, "JOURNAL").setText("J");
    Gui.field(m_Frame, "YEAR").setText("2003");
    Gui.press(m_Frame, "Record");
    // Records saved by the frame use parentheses and three-space indentation, unlike the brace
    // form of the seeded file.
    assertTrue(Gui.read(m_Bib).contains("@ARTICLE(ann01,\n   AUTHOR = {Ann},\n   TITLE = {Notes},"));
    assertEquals("ann01", m_Frame.m_Keys.getSelectedItem());

    Gui.choose(m_Frame, "book1");
    Gui.field(m_Frame, "TITLE").setText("Changed");
    // Clear empties the fields. Reset reloads the stored values, and Cancel also drops the edit.
    Gui.press(m_Frame, "Clear");
    assertEquals("", Gui.field(m_Frame, "TITLE").getText());
    Gui.menu(m_Frame, "Edit", "Reset");
    assertEquals("First Book", Gui.field(m_Frame, "TITLE").getText());
    Gui.field(m_Frame, "TITLE").setText("Changed");
    Gui.press(m_Frame, "Cancel");
    assertEquals("First Book", Gui.field(m_Frame, "TITLE").getText());

    Gui.field(m_Frame, "TITLE").setText("Changed");
    // Trash discards the change when another record is chosen, so the file never receives
    // "Changed".
    Future<Window> trash = Gui.answer(AskDialog.class, "Trash");
    Gui.choose(m_Frame, "smith99");
    assertEquals("Active record is modified, save changes?", Gui.message(Gui.answered(trash)));
    assertFalse(Gui.read(m_Bib).contains("Changed"));
    Gui.choose(m_Frame, "book1");
    Gui.field(m_Frame, "TITLE").setText("Changed");
    // Save writes the change before the frame moves to smith99.
    Future<Window> save = Gui.answer(AskDialog.class, "Save");
    Gui.choose(m_Frame, "smith99");
    Gui.answered(save);
    assertTrue(Gui.read(m_Bib).contains("TITLE = {Changed}"));
    assertEquals("J. Stuff", Gui.field(m_Frame, "JOURNAL").getText());

    // a refused save keeps the record, and the edit, and asks again
    Gui.field(m_Frame, "TITLE").setText("");
    // This reply's result is never checked. The refusal shows up in the OK dialog that follows it.
    Gui.answer(AskDialog.class, "Save");
    Future<Window> refused = Gui.answer(OKDialog.class, "OK");
    Gui.choose(m_Frame, "chap1");
    assertEquals("The field TITLE must contain an entry.", Gui.message(Gui.answered(refused)));
    // After the refusal, smith99 keeps its original brace form in the file and stays in the index.
    // The list still holds four keys, the three seeded ones plus ann01, and the frame stays on
    // smith99.
    assertTrue(Gui.read(m_Bib).contains("@ARTICLE{smith99,"));
    assertTrue(m_Frame.m_Index.containsKey("smith99"));
    assertEquals(4, m_Frame.m_Keys.getItemCount());
    assertEquals("J. Stuff", Gui.field(m_Frame, "JOURNAL").getText());
    Gui.field(m_Frame, "TITLE").setText("Filled");
    Future<Window> again = Gui.answer(AskDialog.class, "Save");
    Gui.choose(m_Frame, "chap1");
    Gui.answered(again);
    // Once TITLE is filled, the same save succeeds and rewrites smith99 in parenthesis form.
    assertTrue(Gui.read(m_Bib).contains("@ARTICLE(smith99,\n   AUTHOR = {John Smith},\n   TITLE = {Filled},"));
  }

  @Test public void crossReferenceFillsEmptyFieldsAndIsSavedAfterItsReferrer() throws Exception
  {
    Gui.press(m_Frame, "New");
    m_Frame.m_Edit.m_TypeChoice.select("INBOOK(Xref)");
    Gui.choose(m_Frame.m_Edit.m_TypeChoice, "INBOOK(Xref)");
    m_Frame.m_Edit.m_CrossRefField.setText("nobook");
    Future<Window> unknown = Gui.answer(OKDialog.class, "OK");
    // The cross-reference is checked when focus leaves the field. An unknown key is rejected with
    // a message.
    Gui.leave(m_Frame.m_Edit.m_CrossRefField);
    assertEquals("Cross reference key not found.  Enter another or leave field blank.",
      Gui.message(Gui.answered(unknown)));
    m_Frame.m_Edit.m_CrossRefField.setText("book1");
    Gui.leave(m_Frame.m_Edit.m_CrossRefField);
    // The empty "or EDITOR" field is filled from book1's editor.
    assertEquals("Ed One", Gui.field(m_Frame, "or EDITOR").getText());
    // chap1 itself refers to book1. Nested references are refused, and the borrowed editor is
    // removed again.
    m_Frame.m_Edit.m_CrossRefField.setText("chap1");
    Future<Window> nested = Gui.answer(OKDialog.class, "OK");
    Gui.leave(m_Frame.m_Edit.m_CrossRefField);
    assertEquals("Record chap1 contains a cross reference.  Cross references may not be nested.",
      Gui.message(Gui.answered(nested)));
    assertEquals("", Gui.field(m_Frame, "or EDITOR").getText());
    Gui.field(m_Frame, "CHAPTER").setText("4");

    m_Frame.m_Edit.m_CrossRefField.setText("book1");
    Gui.leave(m_Frame.m_Edit.m_CrossRefField);
    // TITLE is taken from book1 because it was left empty.
    assertEquals("First Book", Gui.field(m_Frame, "TITLE").getText());
    m_Frame.m_Edit.m_KeyField.setText("chap2");
    Gui.press(m_Frame, "Record");
    String text = Gui.read(m_Bib);
    // Only CROSSREF and the typed CHAPTER are saved, so the borrowed fields stay out of chap2's
    // record.
    assertTrue(text.contains("@INBOOK(chap2,\n   CROSSREF = {book1},\n   CHAPTER = {4})"));
    // book1 loses its brace form, which means it was rewritten, and it now follows its referrer
    // chap2 in the file.
    assertFalse(text.contains("@BOOK{book1"));
    assertTrue(text.indexOf("@INBOOK(chap2") < text.indexOf("@BOOK(book1"));
    assertTrue(text.contains("BOOKTITLE = {First Book}"));
  }

  @Test public void deleteAsksThenBlanksTheSelectedRecordsInPlace() throws Exception
  {
    Gui.menu(m_Frame, "Records", "Select All");
    assertEquals(3, m_Frame.m_Keys.getSelectedItems().length);
    Gui.menu(m_Frame, "Records", "Deselect All");
    assertEquals(0, m_Frame.m_Keys.getSelectedItems().length);
    Gui.choose(m_Frame, "smith99");
    Future<Window> cancel = Gui.answer(AskDialog.class, "Cancel");
    Gui.menu(m_Frame, "Records", "Delete");
    Gui.answered(cancel);
    // Cancelling leaves the file byte for byte as it was seeded.
    assertEquals(Gui.CHAPTER + Gui.REFS, Gui.read(m_Bib));

    Future<Window> go = Gui.answer(AskDialog.class, "Continue");
    Gui.menu(m_Frame, "Records", "Delete");
    assertEquals("Selected records will be permanently deleted.", Gui.message(Gui.answered(go)));
    String text = Gui.read(m_Bib);
    // The deleted record is blanked in place with lines of % signs. The file length is unchanged
    // and the other records keep their offsets.
    assertEquals((Gui.CHAPTER + Gui.REFS).length(), text.length());
    assertFalse(text.contains("smith99"));
    assertTrue(text.contains("\n%%%%%%%%%%"));
    assertArrayEquals(new String[] {"book1", "chap1"}, m_Frame.m_Keys.getItems());
  }

  @Test public void deleteLinksTheNeighboursAndTheNextRecordTakesTheBlankedSpace() throws Exception
  {
    Gui.choose(m_Frame, "smith99");
    // smith99's file position is saved so it can be compared with book1's position after the
    // delete.
    String pos = ((String[])m_Frame.m_Index.get("smith99"))[ListFrame.FILE_POS];
    Gui.answer(AskDialog.class, "Continue");
    Gui.menu(m_Frame, "Records", "Delete");
    Gui.press(m_Frame, ">>");
    // After the delete no record is active, so ">>" shows an empty key.
    assertEquals("", m_Frame.m_Key.getText());
    String[] chap = (String[])m_Frame.m_Index.get("chap1");
    String[] book = (String[])m_Frame.m_Index.get("book1");
    // In file order chap1, smith99, book1, removing smith99 links chap1 forward to book1 and book1
    // back to chap1.
    assertEquals("book1", chap[ListFrame.NEXT_POS]);
    assertEquals("chap1", book[ListFrame.LAST_POS]);
    // book1 now starts at smith99's old offset, taking over the blanked space.
    assertEquals(pos, book[ListFrame.FILE_POS]);
    Gui.choose(m_Frame, "chap1");
    Gui.press(m_Frame, ">>");
    assertEquals("Ed One", Gui.field(m_Frame, "or EDITOR").getText());
  }

  @Test public void reopeningReadsTheIndexOrScansAChangedFileAnew() throws Exception
  {
    m_Frame.closeFile();
    File bdx = new File(m_Tmp.getRoot(), "refs.bdx");
    List<String> lines = Files.readAllLines(bdx.toPath());
    lines.set(3, " MARK ");
    Files.write(bdx.toPath(), lines);
    // closeFile wrote refs.bdx. Its entry at index 3 was replaced, and the value reappearing in
    // m_Fields shows that the unchanged bib was read through that index.
    ListFrame again = new ListFrame(m_Frame.m_Master);
    again.openFile(m_Bib.getPath());
    assertEquals(" MARK ", again.m_Fields);
    assertEquals(3, again.m_Index.size());

    // Prepending misc1 changes the bib, so the index is rebuilt from a scan. misc1 sits at offset
    // 0 and becomes chap1's previous record.
    Gui.write(m_Tmp.getRoot(), "refs.bib", "@MISC{misc1,\n   NOTE = {n}\n}\n" + Gui.CHAPTER + Gui.REFS);
    ListFrame third = new ListFrame(m_Frame.m_Master);
    third.openFile(m_Bib.getPath());
    assertEquals("0", ((String[])third.m_Index.get("misc1"))[ListFrame.FILE_POS]);
    assertEquals("misc1", ((String[])third.m_Index.get("chap1"))[ListFrame.LAST_POS]);
  }

  @Test public void importAddsTheRecordsAsksForANewKeyAndRewritesCrossReferences() throws Exception
  {
    // in.bib holds chap3, which refers to book2 listed after it, a smith99 clashing with the open
    // file, and a second smith99.
    File in = Gui.write(m_Tmp.getRoot(), "in.bib", "@INBOOK{chap3,\n  AUTHOR = {Ann Writer},\n"
      + "  TITLE = {Chapter Three},\n  CHAPTER = {3},\n  CROSSREF = {book2}\n}\n\n"
      + "@BOOK{book2,\n  EDITOR = {Ed Two},\n  TITLE = {Second Book},\n  PUBLISHER = {Pub},\n"
      + "  YEAR = {2002}\n}\n\n@ARTICLE{smith99,\n  AUTHOR = {Other Smith},\n  TITLE = {Clash},\n"
      + "  JOURNAL = {J},\n  YEAR = {2000}\n}\n\n@ARTICLE{smith99,\n  AUTHOR = {Third Smith}\n}\n");
    Future<Window> file = Gui.answer(FileDialog.class, null, in.getPath());
    // Each clash asks for a new key. The leading space in " smith01" is gone from the resulting
    // key smith01.
    Future<Window> key = Gui.answer(InputDialog.class, "Try Replacement", "smith00");
    Future<Window> again = Gui.answer(InputDialog.class, "Try Replacement", " smith01");
    Gui.menu(m_Frame, "File", "Import");
    Gui.answered(file);
    Gui.answered(key);
    Gui.answered(again);
    assertArrayEquals(new String[] {"book1", "book2", "chap1", "chap3", "smith00", "smith01", "smith99"},
      m_Frame.m_Keys.getItems());
    String text = Gui.read(m_Bib);
    // Imported records are appended after the existing text, which is left untouched.
    assertTrue(text.startsWith(Gui.CHAPTER + Gui.REFS));
    assertTrue(text.contains("@INBOOK(chap3,\n   CROSSREF = {book2},\n"));
    assertTrue(text.contains("@ARTICLE(smith00,\n   AUTHOR = {Other Smith},"));
    assertTrue(text.contains("@ARTICLE(smith01,\n   AUTHOR = {Third Smith})"));
    assertTrue(text.contains("   YEAR = {2002})"));
    // Importing does not change the active record.
    assertEquals("book1", m_Frame.m_Key.getText());
  }

  @Test public void exportWritesTheSelectedRecordsReferredOnesAfterTheirReferrers() throws Exception
  {
    // two.bib holds chap1 and chap2, each referring to book1 or book2, plus smith99. Its sorted
    // keys are book1, book2, chap1, chap2, smith99.
    File two = Gui.write(m_Tmp.getRoot(), "two.bib", Gui.CHAPTER + Gui.CHAPTER.replace("chap1", "chap2")
      .replace("book1", "book2") + Gui.REFS + Gui.REFS.substring(Gui.REFS.indexOf("@BOOK")).replace("book1", "book2"));
    ListFrame lf = Gui.frame(Gui.start(two), two);
    Gui.menu(lf, "Records", "Select All");
    // Deselecting entries 0 and 1 drops both books from the selection. They are still exported,
    // after their referrers, because chap1 and chap2 refer to them.
    lf.m_Keys.deselect(0);
    lf.m_Keys.deselect(1);
    File out = new File(m_Tmp.getRoot(), "out.bib");
    Future<Window> file = Gui.answer(FileDialog.class, null, out.getPath());
    Gui.menu(lf, "File", "Export");
    Gui.answered(file);
    String text = Gui.read(out);
    assertTrue(text.indexOf("@INBOOK(chap1") < text.indexOf("@BOOK(book1"));
    assertTrue(text.indexOf("@INBOOK(chap2") < text.indexOf("@BOOK(book2"));
    assertTrue(text.contains("@ARTICLE(smith99"));

    // with no record selected nothing is written
    Gui.menu(lf, "Records", "Deselect All");
    File none = new File(m_Tmp.getRoot(), "none.bib");
    file = Gui.answer(FileDialog.class, null, none.getPath());
    Gui.menu(lf, "File", "Export");
    Gui.answered(file);
    // An export with an empty selection creates no file at all.
    assertFalse(none.exists());
  }

  @Test public void compactDropsBlankedEntriesAndRebuildsTheIndex() throws Exception
  {
    Gui.choose(m_Frame, "chap1");
    Gui.answer(AskDialog.class, "Continue");
    Gui.menu(m_Frame, "Records", "Delete");
    // chap1 was first in the file, so compacting leaves smith99 at offset 0. It is rewritten in
    // parenthesis form, and no % blanking remains.
    Gui.menu(m_Frame, "File", "Compact");
    String text = Gui.read(m_Bib);
    assertFalse(text.contains("%"));
    assertTrue(text.startsWith("\n\n@ARTICLE(smith99,"));
    assertEquals("0", ((String[])m_Frame.m_Index.get("smith99"))[ListFrame.FILE_POS]);
    Gui.choose(m_Frame, "book1");
    // book1 still resolves its editor after the index is rebuilt.
    assertEquals("Ed One", Gui.field(m_Frame, "or EDITOR").getText());
  }

  @Test public void citePutsTheCommandWithTheSelectedKeysOnTheClipboard() throws Exception
  {
    Gui.menu(m_Frame, "Records", "Select All");
    Gui.menu(m_Frame, "Cite", "\\citep");
    // The command wraps every selected key, comma-joined in list order.
    assertEquals("\\citep{book1,chap1,smith99}", m_Frame.m_CiteText.getText());
    assertEquals("\\citep{book1,chap1,smith99}", clipboard());
  }

  @Test public void optionsSetTheCiteCommands() throws Exception
  {
    // Cancelling Options keeps all four cite commands.
    Gui.answer(InputDialog.class, "Cancel", "x y");
    Gui.menu(m_Frame, "Edit", "Options");
    assertEquals(4, m_Frame.m_CiteMenu.getItemCount());
    Future<Window> ok = Gui.answer(InputDialog.class, "OK", "cite nocite");
    Gui.menu(m_Frame, "Edit", "Options");
    Gui.answered(ok);
    // Each word typed becomes one command with a leading backslash. "cite nocite" yields \cite and
    // \nocite.
    assertEquals(2, m_Frame.m_CiteMenu.getItemCount());
    assertEquals("\\nocite", m_Frame.m_CiteMenu.getItem(1).getLabel());
    MenuBar mb = m_Frame.getMenuBar();
    String menus = "";
    for (int i = 0; i < mb.getMenuCount(); i++)
      menus += mb.getMenu(i).getLabel() + " ";
    // The Cite menu is rebuilt in its old place, between Help and Window.
    assertEquals("File Edit Records Search Help Cite Window ", menus);
    Gui.menu(m_Frame, "Cite", "\\nocite");
    // Only the current record, book1, is selected, so only its key is cited.
    assertEquals("\\nocite{book1}", m_Frame.m_CiteText.getText());
    assertEquals("\\nocite{book1}", clipboard());
  }

  @Test public void findGoesToTheNextRecordHoldingThePhrase() throws Exception
  {
    // Searching from book1 for "THINGS" reaches smith99 and loads it.
    Future<Window> a = Gui.answer(FindDialog.class, "Find Next", "THINGS");
    Future<Window> b = Gui.answer(FindDialog.class, "Close");
    Gui.menu(m_Frame, "Search", "Find");
    Gui.answered(a);
    Gui.answered(b);
    assertEquals("smith99", m_Frame.m_Key.getText());
    assertEquals("smith99", m_Frame.m_Keys.getSelectedItem());
    assertEquals("John Smith", Gui.field(m_Frame, "AUTHOR").getText());

    Gui.user(() ->
    {
      // With the dialog's checkbox ticked, the lowercase "things" is not found, although "THINGS"
      // matched before. The active record stays smith99.
      Gui.find(Gui.waitFor(FindDialog.class, "Find Next"), Checkbox.class).setState(true);
      return null;
    });
    Gui.answer(FindDialog.class, "Find Next", "things");
    Future<Window> none = Gui.answer(OKDialog.class, "OK");
    Gui.answer(FindDialog.class, "Close");
    Gui.menu(m_Frame, "Search", "Find");
    assertEquals("The phrase \"things\" was not found.", Gui.message(Gui.answered(none)));
    assertEquals("smith99", m_Frame.m_Key.getText());
  }

  @Test public void searchNarrowsByLevelsAndCloseKeepsTheResult() throws Exception
  {
    Gui.answer(SearchDialog.class, "Search", "on");
    Gui.answer(SearchDialog.class, "Search", "smith");
    Future<Window> levels = Gui.user(() ->
    {
      java.awt.Choice level = Gui.find(Gui.waitFor(SearchDialog.class, "Close"), java.awt.Choice.class);
      // After two searches the level choice sits at 2. Picking level 1 leaves two entries, and
      // picking 0 leaves one, so deeper levels are dropped.
      assertEquals("2", level.getSelectedItem());
      level.select(1);
      Gui.choose(level, "1");
      assertEquals(2, level.getItemCount());
      level.select(0);
      Gui.choose(level, "0");
      assertEquals(1, level.getItemCount());
      return null;
    });
    Gui.answer(SearchDialog.class, "Search", "on");
    Gui.answer(SearchDialog.class, "Close");
    Gui.menu(m_Frame, "Search", "Search");
    Gui.answered(levels);
    // Close keeps the narrowed list. Search > Exit restores all three keys.
    assertArrayEquals(new String[] {"book1", "smith99"}, m_Frame.m_Keys.getItems());
    Gui.menu(m_Frame, "Search", "Exit");
    assertEquals(3, m_Frame.m_Keys.getItemCount());

    Gui.answer(SearchDialog.class, "Search", "smith");
    Future<Window> cancel = Gui.answer(SearchDialog.class, "Cancel");
    Gui.menu(m_Frame, "Search", "Search");
    Gui.answered(cancel);
    // Cancel leaves the full list in place.
    assertEquals(3, m_Frame.m_Keys.getItemCount());
  }

  @Test public void aboutShowsTheProgramsSevenLines() throws Exception
  {
    Future<Window> ok = Gui.answer(OKDialog.class, "OK");
    Gui.menu(m_Frame, "Help", "About");
    // The About message is split on newlines and must come to seven lines.
    assertEquals(7, Gui.message(Gui.answered(ok)).split("\n").length);
  }
}
