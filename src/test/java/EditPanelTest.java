/*
 * Drives an EditPanel directly, setting its fields and firing its listeners by hand through Gui.
 * It checks the messages of checkEntry and what a change of record type does to text already
 * typed. checkEntry reports only the first rule broken, so each step mends one fault to reach the
 * next message.
 */
import static org.junit.Assert.*;

import java.awt.event.TextEvent;
import java.util.Arrays;

import org.junit.Test;

public class EditPanelTest
{
  /**
   * JUnit makes a new instance for each test, so each test starts with an empty panel.
   */
  EditPanel m_Edit = new EditPanel();

  void type(String type)
  {
    // Choice.select fires no item event, so the listeners are called next to rebuild the fields
    // for the type.
    m_Edit.m_TypeChoice.select(type);
    Gui.choose(m_Edit.m_TypeChoice, type);
  }

  void extra(String name)
  {
    m_Edit.m_ExtraField.setText(name);
    // Sends the text event that typing would send, so the extra list follows each name typed.
    m_Edit.textValueChanged(new TextEvent(m_Edit.m_ExtraField, TextEvent.TEXT_VALUE_CHANGED));
  }

  @Test public void checkEntryNamesTheFirstRuleBroken()
  {
    assertEquals("Each record must contain a key.", m_Edit.checkEntry());
    m_Edit.m_KeyField.setText("k");
    type("BOOK");
    assertEquals("Either AUTHOR or EDITOR must contain text.", m_Edit.checkEntry());
    Gui.field(m_Edit, "AUTHOR").setText("a");
    // The second of two alternative fields is found by the label of its button, here or EDITOR.
    Gui.field(m_Edit, "or EDITOR").setText("e");
    assertEquals("Only one of AUTHOR or EDITOR may contain text.", m_Edit.checkEntry());
    Gui.field(m_Edit, "or EDITOR").setText("");
    assertEquals("k", m_Edit.getRecordKey());
    assertEquals("The field TITLE must contain an entry.", m_Edit.checkEntry());
    // The key and AUTHOR typed so far survive the change to INBOOK(Xref), which then needs CHAPTER
    // or PAGES or both.
    type("INBOOK(Xref)");
    Gui.field(m_Edit, "TITLE").setText("t");
    Gui.field(m_Edit, "PUBLISHER").setText("p");
    Gui.field(m_Edit, "YEAR").setText("2000");
    assertEquals("At least one of CHAPTER or PAGES must contain text.", m_Edit.checkEntry());
    Gui.field(m_Edit, "and/or PAGES").setText("5");
    assertNull(m_Edit.checkEntry());

    // OTHER takes its type from the custom field, which must not be empty or a known type; the
    // type is upper-cased and given an at-sign, so patent gives @PATENT.
    type("OTHER");
    m_Edit.m_CustomField.setText("");
    assertEquals("Custom type must be indicated.", m_Edit.checkEntry());
    m_Edit.m_CustomField.setText("BOOK");
    assertEquals("Custom type cannot be among list of known record types.", m_Edit.checkEntry());
    m_Edit.m_CustomField.setText("patent");
    assertNull(m_Edit.checkEntry());
    assertEquals("@PATENT", m_Edit.getBibTeXRecord().getType());
  }

  @Test public void aTypeChangeKeepsTheTextAndMovesUnlistedFieldsToTheExtras()
  {
    m_Edit.m_KeyField.setText("k");
    Gui.field(m_Edit, "AUTHOR").setText("a");
    Gui.field(m_Edit, "JOURNAL").setText("j");
    type("BOOK");
    assertEquals("a", Gui.field(m_Edit, "AUTHOR").getText());
    // BOOK has no JOURNAL button, yet its text survives as the first extra field and is still
    // written to the record in braces.
    assertNull(Gui.button(m_Edit, "JOURNAL"));
    assertEquals("JOURNAL", m_Edit.m_ExtraList.getItem(0));
    assertEquals("j", m_Edit.m_ExtraArea.getText());
    BibTeXRecord rec = m_Edit.getBibTeXRecord();
    assertEquals("@BOOK", rec.getType());
    assertEquals("{j}", ((BibTeXField)rec.get("JOURNAL")).getText());

    // the names passed while a new one is typed leave nothing behind; a name typed again is shown
    extra("");
    // N and NO are only passing names on the way to JOURNAL; after the rebuild, N must not remain
    // among the extras.
    extra("N");
    extra("NO");
    extra("JOURNAL");
    assertTrue(m_Edit.m_ExtraArea.isVisible());
    assertEquals("j", m_Edit.m_ExtraArea.getText());
    m_Edit.buildRecordPane();
    assertFalse(Arrays.asList(m_Edit.m_ExtraList.getItems()).contains("N"));
  }
}
