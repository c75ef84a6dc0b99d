import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

/**
 * ****** Class StartDialog ******
 * Asks for the BibTeX file to open: a recent one, a typed name, or one
 * chosen with Browse.
 */
public class StartDialog extends OKDialog implements ItemListener
{
  private List m_FileList;
  private TextField m_FileField;

  StartDialog(Frame owner, String title)
  {
    super(owner, title, "Choose a recent file, or type the name of a file:",
      new String[] {"Open", "Browse", "Cancel"});

    Panel filePan = new Panel(new BorderLayout());
    m_FileList = new List(6);
    m_FileList.setBackground(Color.white);
    m_FileList.addItemListener(this);
    filePan.add("Center", m_FileList);
    m_FileField = new TextField(50);
    m_FileField.setBackground(Color.white);
    filePan.add("South", m_FileField);
    add("Center", filePan);
    center();
  }

  /**
   * Respond to the buttons: Browse fills the name field, Open closes
   * unless the field is empty, Cancel closes.
   * @param evt the action event
   */
  public void actionPerformed(ActionEvent evt)
  {
    if (evt.getActionCommand().equals("Browse"))
    {
      FileDialog fd = new FileDialog(this, getTitle(), FileDialog.LOAD);
      fd.setVisible(true);
      if (fd.getFile() != null)
        m_FileField.setText(fd.getDirectory() + fd.getFile());
      return;
    }
    if (evt.getActionCommand().equals("Open") &&
        m_FileField.getText().trim().length() == 0)
      return;
    super.actionPerformed(evt);
  }

  /**
   * Return the chosen file.
   * @return its absolute path, or null when the dialog was cancelled
   */
  public String getFileName()
  {
    if (!"Open".equals(m_Pressed))
      return null;
    return new File(m_FileField.getText().trim()).getAbsolutePath();
  }

  /**
   * A recent file chosen in the list goes to the name field.
   * @param evt the item event
   */
  public void itemStateChanged(ItemEvent evt)
  {
    m_FileField.setText(m_FileList.getSelectedItem());
  }

  /**
   * List the recent files.
   * @param files the names; null entries are skipped
   */
  public void setFileOptions(String[] files)
  {
    for (int i = 0; i < files.length; i++)
      if (files[i] != null)
        m_FileList.add(files[i]);
  }
}
