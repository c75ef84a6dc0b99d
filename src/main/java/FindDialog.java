import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

/**
 * ****** Class FindDialog ******
 * Goes to the next record, in the order of the key list, whose key or
 * fields hold a phrase.
 */
public class FindDialog extends OKDialog
{
  private TextField m_PhraseField;
  private Checkbox m_CaseCheck;
  private String[] m_List;
  private Hashtable m_Index;
  private RandomAccessFile m_RAFile;
  private String m_Item;
  private ListFrame m_Parent;

  FindDialog(Frame owner)
  {
    super(owner, "Find", "Find the next record that holds the phrase.",
      new String[] {"Find Next", "Close"});

    Panel inputPan = new Panel(new BorderLayout());
    inputPan.add("West", new Label("    Phrase: "));
    m_PhraseField = new TextField(40);
    m_PhraseField.setBackground(Color.white);
    inputPan.add("Center", m_PhraseField);
    m_CaseCheck = new Checkbox("Match Case");
    inputPan.add("South", m_CaseCheck);
    add("Center", inputPan);
    center();
  }

  /**
   * Respond to the buttons: Find Next searches, Close closes.
   * @param evt the action event
   */
  public void actionPerformed(ActionEvent evt)
  {
    if (evt.getActionCommand().equals("Find Next"))
      findNext();
    else
      super.actionPerformed(evt);
  }

  /**
   * Walk the keys from the one after the current item round to it again,
   * and show the first record that holds the phrase.
   */
  private void findNext()
  {
    String phrase = m_PhraseField.getText();
    int start = -1;
    for (int i = 0; i < m_List.length; i++)
      if (m_List[i].equals(m_Item))
        start = i;

    for (int i = 1; i <= m_List.length; i++)
    {
      String key = m_List[(start + i) % m_List.length];
      long pos = Long.valueOf(((String[])m_Index.get(key))[ListFrame.FILE_POS]).longValue();
      // A record that cannot be read is passed over.
      try
      {
        m_RAFile.seek(pos);
        BibTeXRecord rec = new BibTeXRecord();
        rec.read(m_RAFile);
        boolean test;
        if (m_CaseCheck.getState())
          test = rec.containsText(phrase);
        else
          test = rec.containsTextIgnoreCase(phrase);
        if (test)
        {
          m_Item = key;
          m_Parent.processEntryUpdate(key);
          return;
        }
      }
      catch (IOException e)
      {
        ListFrame.debug(e.toString());
      }
    }
    OKDialog.createOKDialog("The phrase \"" + phrase + "\" was not found.", this);
  }

  /**
   * Return the current item.
   * @return the key of the record found last, or the one given to setItem
   */
  public String getItem()
  {
    return m_Item;
  }

  public void setFile(RandomAccessFile file)
  {
    m_RAFile = file;
  }

  public void setIndex(Hashtable index)
  {
    m_Index = index;
  }

  public void setItem(String key)
  {
    m_Item = key;
  }

  public void setList(String[] keys)
  {
    m_List = keys;
  }

  public void setParent(ListFrame parent)
  {
    m_Parent = parent;
  }
}
