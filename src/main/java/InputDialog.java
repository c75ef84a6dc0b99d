import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;

/**
 * ****** Class InputDialog ******
 * A modal dialog that asks for a line of text for each question.
 */
public class InputDialog extends OKDialog
{
  private String m_OKLabel;
  private TextField[] m_Fields;

  InputDialog(Frame owner, String message, String[] questions,
    String okLabel, String cancelLabel)
  {
    super(owner, "JavaBib", message, new String[] {okLabel, cancelLabel});
    m_OKLabel = okLabel;

    Panel fieldPan = new Panel(new GridLayout(0, 2));
    m_Fields = new TextField[questions.length];
    for (int i = 0; i < questions.length; i++)
    {
      fieldPan.add(new Label(questions[i], Label.RIGHT));
      m_Fields[i] = new TextField(20);
      m_Fields[i].setBackground(Color.white);
      fieldPan.add(m_Fields[i]);
    }
    add("Center", fieldPan);
    center();
  }

  /**
   * Return the answers.
   * @return the fields' texts in the questions' order
   */
  public String[] getNewData()
  {
    String[] ret = new String[m_Fields.length];
    for (int i = 0; i < ret.length; i++)
      ret[i] = m_Fields[i].getText();
    return ret;
  }

  /**
   * Tell whether the answers were given.
   * @return true when the dialog was closed with the OK button
   */
  public boolean isNewData()
  {
    return m_OKLabel.equals(m_Pressed);
  }
}
