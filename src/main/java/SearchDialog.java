import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * ****** Class SearchDialog ******
 * This class implements the dialog presented for searching.
 */
public class SearchDialog extends Dialog 
  implements ItemListener, ActionListener, TextListener, 
             WindowListener
{
  

  // result key lists and history texts, one entry per search level
  private Vector m_listVec;
  private Vector m_historyVec;

  // search button
  private Button m_searchBut;  

  // reset button
  private Button m_resetBut;

  // close button
  private Button m_closeBut;

  // cancel button
  private Button m_cancelBut;

  // choice for the search level
  private Choice m_levelChoice;

  // query logic options
  private Checkbox m_andCheck;
  private Checkbox m_orCheck;
  private Checkbox m_exactCheck;
  private Checkbox m_caseCheck;
  private Checkbox m_keyCheck;
  private Checkbox m_crossCheck;
  private Checkbox m_allTypeCheck;
  private Checkbox m_allFieldCheck;
  private Checkbox[] m_typesCheck;
  private Checkbox[] m_fieldsCheck;

  // panels for holding additional options
  private Panel m_typesPan;
  private Panel m_fieldsPan;

  // field for holding search phrase
  private TextField m_phraseField;


  // area for displaying search history
  private TextArea m_historyArea;

  // hashtable of key-filepointer pairs
  // to facilitate searching
  private Hashtable m_Index;

 
  // array of keys of records that matched a given search query
  private String[] m_Results;

  // reference to the database file
  private RandomAccessFile m_RAFile;

  private static boolean m_Debug = false;

  private String m_EOLN;

  /**
   * Constructor for search dialog class.
   */
  SearchDialog(Frame frame, String types, String fields)
  {
    // Modal, so the owner frame is blocked while the dialog is shown.
    super(frame, "Search Dialog", true);
    setDebug(false);
    setBackground(Color.lightGray);
    m_EOLN = System.getProperty("line.separator");
    addWindowListener(this);

    // create top elements (above the history area)
    // search phrase panel
    Panel inputPan = new Panel(new BorderLayout());
    Label lab = new Label("    Phrase: ");
    inputPan.add("West", lab);
    m_phraseField = new TextField(40);
    m_phraseField.addTextListener(this);
    m_phraseField.setBackground(Color.white);
    inputPan.add("Center", m_phraseField);

    // checkbox panel
    Panel checkPan = new Panel(new GridLayout(0, 5));
    CheckboxGroup cbg = new CheckboxGroup();
    lab = new Label("     Logic:");
    checkPan.add(lab);
    m_andCheck = new Checkbox("AND Words", cbg, true);
    checkPan.add(m_andCheck);
    m_orCheck = new Checkbox("OR Words", cbg, false);
    checkPan.add(m_orCheck);
    m_exactCheck = new Checkbox("Exact Phrase", cbg, false);
    checkPan.add(m_exactCheck);
    m_caseCheck = new Checkbox("Match Case");
    checkPan.add(m_caseCheck);

    // additional search options
    lab = new Label("    Include:");
    checkPan.add(lab);
    m_keyCheck = new Checkbox("Citation Key", null, true);
    checkPan.add(m_keyCheck);
    checkPan.add(new Label(" "));
    m_allTypeCheck = new Checkbox("All Types", null, true);
    m_allTypeCheck.addItemListener(this);
    checkPan.add(m_allTypeCheck);
    m_allFieldCheck = new Checkbox("All Fields", null, true);
    m_allFieldCheck.addItemListener(this);
    checkPan.add(m_allFieldCheck);

    // Type and field names are split on whitespace. Each label is later used as the type name or
    // field name in the search filter.
    StringTokenizer st = new StringTokenizer(types);
    int numTokens = st.countTokens();
    m_typesCheck = new Checkbox[numTokens];
    for (int i = 0; i < numTokens; i++)
    {
      m_typesCheck[i] = new Checkbox(st.nextToken(), null, true);
      m_typesCheck[i].addItemListener(this);
    }

    st = new StringTokenizer(fields);
    numTokens = st.countTokens();
    m_fieldsCheck = new Checkbox[numTokens];
    for (int i = 0; i < numTokens; i++)
    {
      m_fieldsCheck[i] = new Checkbox(st.nextToken(), null, true);
      m_fieldsCheck[i].addItemListener(this);
    }
    
    for (int i = 0; i < m_typesCheck.length; i++)
      checkPan.add(m_typesCheck[i]);
    // pad the last row of type checkboxes so the fields start on a new row
    int blanks = 5 - ((m_typesCheck.length)-5 * (int)(m_typesCheck.length/5.0));
    // The expression above is 5 minus (count mod 5), so a full last row gives 5 and needs no
    // padding. With 7 types: 7 - 5*1 = 2 on the last row, so 3 blank labels; with 10 types, blanks
    // is 5 and becomes 0. GridLayout(0, 5) fills rows left to right, so without the padding the
    // field boxes would continue the last row of type boxes.
    if (blanks == 5) blanks = 0;
    for (int i = 0; i < blanks; i++)
      checkPan.add(new Label(" "));
    for (int i = 0; i < m_fieldsCheck.length; i++)
      checkPan.add(m_fieldsCheck[i]);
    // add search phrase and checkbox panels to top panel
    // which goes north of the historyArea
    Panel topPan = new Panel(new BorderLayout());
    topPan.add("North", inputPan);
    topPan.add("Center", checkPan);

    // create history area
    m_historyArea = new TextArea(18, 60);
    m_historyArea.setBackground(Color.lightGray);

    // create bottom elements
    // panel of buttons
    // uses GridBagLayout
    GridBagLayout gb = new GridBagLayout();
    GridBagConstraints gc = new GridBagConstraints();
    Panel butPan = new Panel(gb);
    gc.gridx = 0; gc.gridy = 0;
    gc.gridwidth = 1; gc.gridheight = 1;
    gc.fill = GridBagConstraints.BOTH;
    gc.ipadx = 2; gc.ipady = 2;
    gc.anchor = GridBagConstraints.CENTER;
    gc.weightx = 1.0;
    gc.weighty = 1.0;  
    m_searchBut = new Button("Search");
    // Disabled at start because the phrase field starts empty.
    m_searchBut.setEnabled(false);
    m_searchBut.addActionListener(this);
    gb.setConstraints(m_searchBut, gc);
    butPan.add(m_searchBut);
    gc.gridx = 1;
    m_resetBut = new Button("Reset");
    m_resetBut.addActionListener(this);
    gb.setConstraints(m_resetBut, gc);
    butPan.add(m_resetBut);
    gc.gridx = 2;
    m_closeBut = new Button("Close");
    m_closeBut.setEnabled(true);
    m_closeBut.addActionListener(this);
    gb.setConstraints(m_closeBut, gc);
    butPan.add(m_closeBut);
    gc.gridx = 3;
    m_cancelBut = new Button("Cancel");
    m_cancelBut.setEnabled(true);
    m_cancelBut.addActionListener(this);
    gb.setConstraints(m_cancelBut, gc);
    butPan.add(m_cancelBut);
    gc.gridx = 4;
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.EAST;
    lab = new Label("Level");
    gb.setConstraints(lab, gc);
    butPan.add(lab);
    gc.gridx = 5;
    gc.fill = GridBagConstraints.BOTH;
    gc.anchor = GridBagConstraints.CENTER;
    m_levelChoice = new Choice();
    m_levelChoice.addItemListener(this);
    gb.setConstraints(m_levelChoice, gc);
    butPan.add(m_levelChoice);

    Panel botPan = new Panel(new BorderLayout());
    botPan.add("North", butPan);
    m_typesPan = new Panel(new GridLayout(0, 5));
    botPan.add("Center", m_typesPan);
    m_fieldsPan = new Panel(new GridLayout(0, 5));
    botPan.add("South", m_fieldsPan);

    // add all the panels to the dialog
    add("North", topPan);
    add("Center", m_historyArea);
    add("South", botPan);
    pack();
    center(frame);

    // These stay empty until setIndex supplies the key list. Search, Reset and the level Choice
    // all need setIndex to have run.
    m_listVec = new Vector();
    m_historyVec = new Vector();
  }

  /**
   * Respond to action events; only buttons.
   * @param evt the action event
   */
  public void actionPerformed(ActionEvent evt)
  {
    if (evt.getSource().equals(m_searchBut))
    {
      // get search filter
      BibTeXRecord rec = makeSearchFilter();

      // look for results
      debug(rec.toString());
      // Each search only tests the keys of the current top level, so successive searches narrow
      // the previous result. m_listVec is empty until setIndex is called, and lastElement would
      // then throw.
      m_Results = doSearch(rec);
      // An empty result adds no level, so the next search still starts from the current top level.
      // m_Results still holds the empty array, so getKeys returns it.
      if (m_Results.length > 0)
      {
        // update search history 
        updateHistory(m_Results);
        // display search history
        displayHistory();
      }
      else
      {
        // inform the user of zero length search 
        OKDialog.createOKDialog("The result of the latest search is empty", 
            this);
      }
      debug("number in results = " + m_Results.length);
    }
    if (evt.getSource().equals(m_cancelBut))
    {
      setVisible(false);
      // Cancel drops the results so getKeys returns null. Close below only hides the dialog and
      // keeps them.
      m_Results = null;
      m_historyVec.removeAllElements();
    }
    if (evt.getSource().equals(m_closeBut))
    {
      setVisible(false);
    }
    if (evt.getSource().equals(m_resetBut))
    {
      // clear the Vectors
      resetSearch(0);
    }
  }

  /**
   * Center the dialog over its parent.
   * @param over the `parent' frame
   */
  public void center(Container over)
  {
    // getLocationOnScreen throws when the parent is not showing, so an invisible parent leaves the
    // dialog where it is.
    if (over.isVisible())
    {
      int width = getSize().width;
      int height = getSize().height;
      setSize(width, height);
      int parentScreenX = over.getLocationOnScreen().x;
      int parentScreenY = over.getLocationOnScreen().y;
      int parentWidth = over.getBounds().width;
      int parentHeight = over.getBounds().height;
      // Clamped at 0 so a dialog wider or taller than its parent does not start off the left or
      // top edge. Example: parent x 100, width 400, dialog width 600 gives 100 + 200 - 300 = 0.
      int screenX = Math.max(0, parentScreenX+(parentWidth/2)-width/2);
      int screenY = Math.max(0, parentScreenY+(parentHeight/2)-height/2);
      setLocation(screenX, screenY);
    }
    return;
  }
 
  /**
   * Output debugging text.
   */
  public static void debug(String message)
  {
    if (m_Debug)
    {
      System.out.println("SearchDialog:" + message);
    }
  }

  /**
   * Display history list level.
   * <br>Does not change history list level.
   */
  public void displayHistory()
  {
    // The Choice is rebuilt with one entry per history level, so its index equals the level number
    // passed to resetSearch.
    m_levelChoice.removeAll();
    m_historyArea.setText("");
    for (int i = 0; i < m_historyVec.size(); i++)
    {
      String history = (String)m_historyVec.elementAt(i);
      m_historyArea.append(
        "***** Search level " + i + " *****" + m_EOLN + history + m_EOLN);
      m_levelChoice.addItem(String.valueOf(i));
    }
    m_levelChoice.select(m_historyVec.size() - 1);
  }

  /**
   * Search the indexed database for a given term.
   * @param filter the search keys for the search
   * @return the `keys' of the records that matched <br>
   * the search query string
   */
  public String[] doSearch(BibTeXRecord filter)
  {
    // get the last element off the Vector
    String[] keys = (String[])m_listVec.lastElement();
    // make a new vector
    Vector newKeys = new Vector();
    // iterate through the array of keys
    for (int i = 0; i < keys.length; i++)
      {
        // get the pointer to the record from the hashtable
        String[] data = (String[])m_Index.get(keys[i]);
        // get the value and convert it to a long integer
        long pos = (Long.valueOf(data[ListFrame.FILE_POS])).longValue();
        // Each index entry's first element is the record's file position as a decimal string. A
        // read failure only drops this key from the result and is reported through debug output.
        // Surviving keys keep the file order of the level's list.
        try
        {
          // seek to that position in the file
          m_RAFile.seek(pos);
          // create a BibTeXRecord to read the actual record into
          BibTeXRecord rec = new BibTeXRecord();
          rec.read(m_RAFile);
          boolean test = false;
          // use case depends on case checkbox
          if (m_caseCheck.getState())
          {
            test = rec.contains(filter);
          }
          else
          {
            test = rec.containsIgnoreCase(filter);
          }
          debug("test result = " + test + " for " + keys[i]);
          // keep the key if the actual record contains the search items
          if (test)
          {
            newKeys.addElement(keys[i]);
          }
        }
        catch (IOException e)
        {
          debug(e.toString());
        }
      }
    // convert new Vector to an array of Strings
    String[] ret = new String[newKeys.size()];
    for (int i = 0; i < ret.length; i++)
    {
      ret[i] = (String)newKeys.elementAt(i);
    }
    return ret;
  } 

  /**
   * Return the search results.
   * @return the result of the latest search operation
   */
  public String[] getKeys()
  {
    return m_Results;
  }

  /**
   * Respond to item state changes; all Checkboxes and Choice.
   * @param evt the item event
   */
  public void itemStateChanged(ItemEvent evt)
  {
    // if all record types checkbox changed
    if (evt.getSource().equals(m_allTypeCheck))
    {
      // do all individual record type checkboxes
      for (int i = 0; i < m_typesCheck.length; i++)
        m_typesCheck[i].setState(m_allTypeCheck.getState());
    }
    // if all fields checkbox changed
    if (evt.getSource().equals(m_allFieldCheck))
    {
      // do all individual field checkboxes
      for (int i = 0; i < m_fieldsCheck.length; i++)
        m_fieldsCheck[i].setState(m_allFieldCheck.getState());
    }
    // if all type or all field or (or current level) NOT changed
    if (!(evt.getSource().equals(m_allTypeCheck) || 
          evt.getSource().equals(m_allFieldCheck) ||
          evt.getSource().equals(m_levelChoice)))
    {
      // all type checkbox is set only if every type checkbox is set
      boolean state = true;
      for (int i = 0; i < m_typesCheck.length; i++)
        state = state && m_typesCheck[i].getState();
      // Checkbox.setState does not fire an ItemEvent, so setting the "all" boxes here and above
      // does not re-enter this method.
      m_allTypeCheck.setState(state);
      // likewise for the all fields checkbox
      state = true;
      for (int i = 0; i < m_fieldsCheck.length; i++)
        state = state && m_fieldsCheck[i].getState();
      m_allFieldCheck.setState(state);
    }
    // if current level changed really only in case of choice
    if (evt.getSource().equals(m_levelChoice))
    {
      // getSelectedIndex is -1 when nothing is selected, and resetSearch treats that like level 0.
      int level = m_levelChoice.getSelectedIndex();
      // clear all the Vectors above this value
      resetSearch(level);
    }
  }

  /**
   * Make a String[] encoding of key-filepointer pairs.
   * <br>The String[] is in order based on the file pointer values contained
   * in the hashtable.
   * @param index the hashtable index
   * @return the String[] encoding of the hashtable
   */
  public String[] makeKeyList(Hashtable index)
  {
    // make arrays for keys and pointers
    String[] keys = new String[index.size()];
    long[] positions = new long[index.size()];
    // -1 marks an empty slot and stops the scan below, so a stored position must never be -1.
    for (int i = 0; i < positions.length; i++)
      positions[i] = -1L;
    // for each element in the hashtable form ordered arrays
    // of keys and their position in the database file
    int top = 0;

    // iterate through the hashtable
    Enumeration enumeration = index.keys();
    while (enumeration.hasMoreElements())
    {
      // get hashtable key and get the element 
      String key = (String)enumeration.nextElement();
      String[] data = (String[])index.get(key);
      // get the actual file pointer
      long pos = (Long.valueOf(data[ListFrame.FILE_POS])).longValue();

      for (int i = 0; i < positions.length; i++)
      {
        debug(keys[i] + ", " + positions[i]);
      }
      // Insertion sort by file position. The filled entries always form a prefix of length top,
      // and the rest hold -1, so the scan stops at the first free slot or at the first larger
      // position. Example: positions [100, 300, -1] and pos 200 give point 1. An equal position is
      // placed before the existing entry.
      int point = 0;
      // iterate through the ordered list until element marked -1
      // of until the array position is greater than the file pos
      while (positions[point] != -1L && pos > positions[point])
        point++;

      // Shift entries point..top-1 up by one to open slot point. In the example, 300 moves to slot
      // 2. top stays below the array length because the arrays are sized to the index.
      for (int i = top; i > point; i--)
      {
        positions[i] = positions[i-1];
        keys[i] = keys[i-1];
      }
      // insert the new entry at its ordered position
      keys[point] = key;
      positions[point] = pos;

      // increment the top of the list
      top++;
    }

    for (int i = 0; i < positions.length; i++)
    {
      debug(keys[i] + ", " + positions[i]);
    }

    // return the array of keys
    return keys;
  }

  /**
   * Make search filter. Build a BibTeXRecord predicate reflecting the
   * values of the dialog components.
   * @return BibTeXRecord the search filter  
   */
  public BibTeXRecord makeSearchFilter()
  {
    // create search filter record
    BibTeXRecord filter = new BibTeXRecord();
    // textfield
    StringTokenizer st = new StringTokenizer(m_phraseField.getText());
    //    query = "alpha|beta&gamma"
    //    query = "alpha&beta|gamma"  both imply (alpha && (beta||gamma))
    StringBuffer query = new StringBuffer(st.nextToken());
    // join the remaining tokens with the selected logic operator
    while (st.hasMoreTokens())
    {
      // The three logic boxes share one CheckboxGroup and AND starts on, so exactly one test
      // passes and each pass consumes exactly one token. The first nextToken above needs at least
      // one word. textValueChanged enables Search only when the trimmed phrase is non-empty, which
      // guarantees this.
      if (m_andCheck.getState())
        query.append( "&" + st.nextToken());
      if (m_orCheck.getState())
        query.append( "|" + st.nextToken());
      if (m_exactCheck.getState())
        query.append( " " + st.nextToken());
    }
    // "red  green blue" becomes "red&green&blue" with AND, "red|green|blue" with OR, and "red
    // green blue" with Exact Phrase. Runs of blanks collapse to a single space.
    String text = query.toString();
    if (m_keyCheck.getState())
      filter.setKey(text);

    // dealing with record types
    StringBuffer types = new StringBuffer(" ");
    // The types string starts with a space and has a space after each label, e.g. " article book
    // ". With no type boxes checked it is a single space.
    for (int i = 0; i < m_typesCheck.length; i++)
    {
      if (m_typesCheck[i].getState())
      {
        types.append(m_typesCheck[i].getLabel() + " ");
      }
    }
    filter.setType(types.toString());

    // Every checked field gets the same joined query text. Unchecked fields are left out of the
    // filter.
    for (int i = 0; i < m_fieldsCheck.length; i++)
    {
      if (m_fieldsCheck[i].getState())
      {
        BibTeXField bf = new BibTeXField(m_fieldsCheck[i].getLabel(), text);
        filter.put(m_fieldsCheck[i].getLabel(), bf);
      }
    }
    return filter;
  }

  /**
   * Reset the search history.
   * <br>Does not affect the initial input.
   * @param level the level of search; 0 == and all
   */
  private void resetSearch(int level)
  {
    // returns right away if level is top of stack
    if (level == m_listVec.size() - 1) return;

    // m_listVec and m_historyVec are kept the same length, and entry i of each describes search
    // level i. Entry 0 is the full key list from setIndex. Level 0, or -1 when the Choice has no
    // selection, falls to the else branch. The early return above covers the top level, so nothing
    // is removed there. Both vectors must be non-empty, i.e. setIndex must have run.
    m_Results = (String[])m_listVec.firstElement();
    // save the initial search message
    String temp = (String)m_historyVec.firstElement();
    if (level > 0) 
    {
      // scroll through the Vectors deleting elements from level+1 to top
      for (int i = m_listVec.size(); i > level + 1; i--)
      {
        // Remove from both vectors in step so the level invariant holds. Example: size 4 and level
        // 1 remove indices 3 and 2.
        m_listVec.removeElementAt(i-1);
        m_historyVec.removeElementAt(i-1);
      }
      // set last element of list to current results
      m_Results = (String[])m_listVec.lastElement();
    }
    else // removes everything
    {
      // clean up result vectors
      m_listVec.removeAllElements();
      // Level 0 keeps only the full key list and the initial history line. getKeys then returns
      // null until the next search.
      m_listVec.addElement(m_Results);
      m_Results = null;
      // clean up history Vector and add save initial search message
      m_historyVec.removeAllElements();
      m_historyVec.addElement(temp);
    }
    // display search history
    displayHistory();
  }

  /**
   * Set whether information is output to the console.
   * @param flag true if debugging output is desired
   */
  public static void setDebug(boolean flag)
  {
    m_Debug = flag;
  }

  /**
   * Set the database file reference.
   * @param file the RandomAccessFile referencing the database
   */
  public void setFile(RandomAccessFile file)
  {
    m_RAFile = file;
  }

  /**
   * Set the database index to search.
   * @param index Hashtable of anchored String[]s
   */
  public void setIndex(Hashtable index)
  {
    m_Index = index;
    // find all keys
    String[] keys = makeKeyList(m_Index);
    // A new index discards all earlier levels and starts again at level 0 with every key, in
    // file-position order.
    m_listVec = new Vector();
    m_historyVec = new Vector();
    m_listVec.addElement(keys);
    m_historyVec.addElement("Initial: " + keys.length + " total elements."
      + m_EOLN);
    // display search history
    displayHistory();
  }

  /**
   * Respond to text value changes; only the search phrase field.
   * @param evt the text event
   */
  public void textValueChanged(TextEvent evt)
  {
    // Search stays enabled exactly while the phrase has a non-blank character. makeSearchFilter
    // relies on this.
    if ((evt.getSource().equals(m_phraseField)))
    {
      // the search needs at least one non-blank word
      if (m_phraseField.getText().trim().length() == 0 && m_searchBut.isEnabled())
      {
        m_searchBut.setEnabled(false);
      }
      else
      {
        if (m_phraseField.getText().trim().length() != 0 &&
          !m_searchBut.isEnabled())
        {
          m_searchBut.setEnabled(true);
        }
      }
    }
  }

 /**
  * Updates the progress history.
  * @param results String[] of keys for the most recent search results
  */
  private void updateHistory(String[] results)
  {
    // update display
    m_listVec.addElement(results);
    // The key list is added first and the history text last, so both vectors grow together and
    // keep the same level numbering.
    StringBuffer sb = new StringBuffer(
      "Query string: " + m_phraseField.getText() + m_EOLN);
    sb.append("Search logic: ");
    if (m_andCheck.getState())
      sb.append("AND");
    else
      if (m_orCheck.getState())
        sb.append("OR");
      else
        sb.append("EXACT");
    sb.append(m_EOLN);
    sb.append("Match case: ");
    if (m_caseCheck.getState())
      sb.append("TRUE");
    else
      sb.append("FALSE");
    sb.append(m_EOLN);
    sb.append("Record types:");
    for (int i = 0; i < m_typesCheck.length; i++)
    {
      if (m_typesCheck[i].getState())
      sb.append(" " + m_typesCheck[i].getLabel());
    }
    sb.append(m_EOLN);
    sb.append("Fields included:");
    if (m_keyCheck.getState())
      sb.append(" Citation Key");
    for (int i = 0; i < m_fieldsCheck.length; i++)
    {
      if (m_fieldsCheck[i].getState())
      sb.append(" " + m_fieldsCheck[i].getLabel());
    }
    sb.append(m_EOLN);
    sb.append("Number of records returned by search: " +
      results.length + m_EOLN);
      m_historyVec.addElement(sb.toString());
  } 

  /**
   * Handle window activated event. Does nothing.
   * @param evt the Window event
   */
  public void windowActivated(WindowEvent evt)
  {
    return;
  }

  /**
   * Handle window closed event. Does nothing.
   * @param evt the Window event
   */
  public void windowClosed(WindowEvent evt)
  {
    return;
  }

  /**
   * Handle window closing event.
   * <br>Asks the user if they want to retain the search results.
   * @param evt the Window event
   */
  public void windowClosing(WindowEvent evt)
  {
    // Results and history are dropped only when there are results and the ask dialog returns
    // false. In every case the dialog is hidden.
    if (m_Results != null && 
        !AskDialog.createAskDialog("Retain Search Results?", "Keep", "Loose", this))
    {
      setVisible(false);
      m_Results = null;
      m_historyVec.removeAllElements();
    }
    setVisible(false);
  }

  /**
   * Handle window deactivated event. Does nothing.
   * @param evt the Window event
   */
  public void windowDeactivated(WindowEvent evt)
  {
    return;
  }

  /**
   * Handle window deiconified event. Does nothing.
   * @param evt the Window event
   */
  public void windowDeiconified(WindowEvent evt)
  {
    return;
  } 

  /**
   * Handle window iconified event. Does nothing.
   * @param evt the Window event
   */
  public void windowIconified(WindowEvent evt)
  {
    return;
  }

  /**
   * Handle window opened event. Does nothing.
   * @param evt the Window event
   */
  public void windowOpened(WindowEvent evt)
  {
    return;
  }

}
