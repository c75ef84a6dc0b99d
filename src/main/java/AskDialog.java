import java.awt.Window;

/**
 * ****** Class AskDialog ******
 * A modal question with two answers.
 */
public class AskDialog extends OKDialog
{
  AskDialog(Window owner, String message, String yesLabel, String noLabel)
  {
    super(owner, "JavaBib", message, new String[] {yesLabel, noLabel});
    center();
  }

  /**
   * Ask a question; returns once it is answered.
   * @param message the question, a line for each "\n"
   * @param yesLabel the label of the first button
   * @param noLabel the label of the second button
   * @param owner the Frame or Dialog it belongs to
   * @return true for the first button, false for the second or the close box
   */
  public static boolean createAskDialog(String message, String yesLabel,
    String noLabel, Window owner)
  {
    AskDialog ad = new AskDialog(owner, message, yesLabel, noLabel);
    ad.setVisible(true);
    ad.dispose();
    return yesLabel.equals(ad.m_Pressed);
  }
}
