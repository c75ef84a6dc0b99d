import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * ****** Class OKDialog ******
 * A modal message box: a label for each line of the message, an optional
 * panel of the subclass's own in the centre, and a row of buttons. Any
 * button closes it; the close box closes it as if no button was pressed.
 */
public class OKDialog extends Dialog implements ActionListener
{
  // label of the button that closed the dialog, null after the close box
  String m_Pressed;

  /**
   * Build the dialog; a subclass adds its centre panel, then calls
   * center.
   * @param owner the Frame or Dialog it belongs to, or null
   * @param title the title
   * @param message the message, a line for each "\n"
   * @param buttons the labels of the buttons
   */
  OKDialog(Window owner, String title, String message, String[] buttons)
  {
    super(owner, title, Dialog.DEFAULT_MODALITY_TYPE);
    setBackground(Color.lightGray);

    Panel messagePan = new Panel(new GridLayout(0, 1));
    String[] lines = message.split("\n");
    for (int i = 0; i < lines.length; i++)
      messagePan.add(new Label("  " + lines[i] + "  "));
    add("North", messagePan);

    Panel butPan = new Panel();
    for (int i = 0; i < buttons.length; i++)
    {
      Button but = new Button(buttons[i]);
      but.addActionListener(this);
      butPan.add(but);
    }
    add("South", butPan);

    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent evt)
      {
        setVisible(false);
      }
    });
  }

  /**
   * Respond to the buttons: note which one was pressed and close.
   * @param evt the action event
   */
  public void actionPerformed(ActionEvent evt)
  {
    m_Pressed = evt.getActionCommand();
    setVisible(false);
  }

  /**
   * Size the dialog to its contents and center it over its owner.
   */
  public void center()
  {
    pack();
    setLocationRelativeTo(getOwner());
  }

  /**
   * Show a message with an OK button; returns once it is closed.
   * @param message the message, a line for each "\n"
   * @param owner the Frame or Dialog it belongs to
   */
  public static void createOKDialog(String message, Window owner)
  {
    OKDialog od = new OKDialog(owner, "JavaBib", message, new String[] {"OK"});
    od.center();
    od.setVisible(true);
    od.dispose();
  }

  /**
   * Show a message with an OK button and no owner.
   * @param message the message, a line for each "\n"
   */
  public static void createOKDialog(String message)
  {
    createOKDialog(message, null);
  }
}
