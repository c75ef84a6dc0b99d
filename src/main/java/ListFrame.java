/*
 * Runs one window onto a BibTeX database kept in a .bib file: a sorted key list on the left, an
 * edit panel for the active record, and a control panel with navigation buttons and a cite line
 * that is also copied to the system clipboard. Records live in a RandomAccessFile. m_Index maps
 * each key to its start offset and to its previous and next keys, forming a doubly linked chain in
 * file order that a .bdx file saves between sessions. Saving an edit erases the old copy on disk
 * and appends the new one, and compaction rewrites the file without the erased space. Most buttons
 * and menu commands first call processEntryUpdate, which saves or discards the pending edit and
 * stops the command while the editor's record is invalid.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Listens to its own buttons, menu items, key list and checkboxes, and to the edit panel's key and
 * cross-reference fields; it is also the clipboard owner for the cite text it places there.
 */
public class ListFrame extends Frame implements ItemListener, ActionListener, FocusListener, ClipboardOwner
{
	/**
	 * Shared by every frame, and each constructor sets it to true, so setDebug(false) holds only
	 * until the next frame is built.
	 */
	static boolean m_Debug;
	static int m_FrameBase = 0;			// first frame 0, then 1, 2, etc...
	/**
	 * Field initialisers run before the constructor body increments m_FrameBase, so the first
	 * frame gets 0 and the second gets 1.
	 */
	int m_FrameNum =  m_FrameBase;
	EditPanel m_Edit;					// editing panel
	List m_Keys;						// list of BibTeX keys in current file
	Hashtable m_Index;					// hashtable of values for record start location, next reocrd key, and last record kay
	String m_FileName;					// file name of BibTeX file
	/**
	 * Space-separated field names with a leading and a trailing space, starting as a single space,
	 * so that a name can be matched as " NAME "; m_Types holds record types the same way. Both are
	 * saved in the .bdx and handed to the search dialog.
	 */
	String m_Fields;
	String m_Types;
	/**
	 * m_File is the .bib file and m_RAFile its read-write handle, used for every record read and
	 * write; m_RAFile stays null until a file is opened.
	 */
	File m_File;
	RandomAccessFile m_RAFile;
	JavaBib m_Master;					// reference to controlling Frame
	/**
	 * The record as last loaded or saved; processEntryUpdate compares the editor's record with it
	 * to detect unsaved edits, and a blank record means nothing is loaded.
	 */
	BibTeXRecord m_ActiveRecord;
	Menu m_FilesMenu;					// keeps a reference so we don't have to build it over and over
	Menu m_CiteMenu;					// keeps a reference so we don't have to build it over and over
	Clipboard m_Clipboard;
	/**
	 * Always holds a command, a '{', the keys and a '}'; updateCiteDisplay and the Cite commands
	 * split it at the first '{'.
	 */
	TextField m_CiteText;
	/**
	 * Read-only display of the active key; the << and >> buttons look up their neighbour from this
	 * text.
	 */
	TextField m_Key;
	SearchDialog m_Search;
	FindDialog m_Find;

	/**
	 * Kept so that Select All can switch the list into multiple mode.
	 */
	Checkbox m_Multiple;

	/**
	 * Index values are String[3] with the offset stored as decimal text; a null LAST or NEXT entry
	 * marks the first or last record of the file.
	 */
	static final int FILE_POS = 0;		// position of the record start location in the record array
	static final int LAST_POS = 1;		// position of the last key in the record array
	static final int NEXT_POS = 2;		// position of the next key in the record array

	ListFrame(JavaBib master)
	{
		super("new BibTeX file");
		m_FrameBase++;
		m_Master = master;
		m_Debug = true;
		m_ActiveRecord = null;
		setBackground(Color.lightGray);

		m_Edit = new EditPanel();
		m_Edit.addKeyFocusListener(this);
		m_Edit.addCrossRefFocusListener(this);
		m_Keys = new List();
		m_Keys.addItemListener(this);
		m_Keys.setBackground(Color.lightGray);
		
		this.add(m_Keys,"West");
		this.add(m_Edit,"Center");
		this.add(makeControlPanel(),"South");
		this.setMenuBar(makeMenuBar());
		// setCiteMenu edits the bar returned by getMenuBar and removes menus by reference, so it
		// must run after setMenuBar and makeMenuBar.
		setCiteMenu("cite citet citep citeauthor");
		this.pack();

		m_FileName = null;
		m_Fields = " ";
		m_Types = " ";
		m_Index = new Hashtable();

		if (m_Clipboard == null)
			m_Clipboard = getToolkit().getSystemClipboard();
	}
	
	/**
	 * Turns each event into a "Menu->Item" label and dispatches on it; buttons that repeat Edit
	 * menu items get the same labels, and the four navigation buttons are handled directly. l_key,
	 * the first selected key, is what processEntryUpdate reloads when a command first settles the
	 * pending edit.
	 */
	public void actionPerformed(ActionEvent evt)
	{
		String[] l_keys = m_Keys.getSelectedItems();
		String l_key = null;

		if (l_keys.length > 0)
			l_key = l_keys[0];
		
		Object src = evt.getSource();
		// A menu item's label is its parent menu's label, "->" and its own label, e.g.
		// Edit->Clear; an event that matches no branch leaves this empty and does nothing.
		String label = "";

		if (src instanceof Button)
		{
			if (evt.getActionCommand().equals("New"))
				label = "Edit->New";
			if (evt.getActionCommand().equals("Clear"))
				label = "Edit->Clear";
			if (evt.getActionCommand().equals("Reset"))
				label = "Edit->Reset";
			if (evt.getActionCommand().equals("Record"))
				label = "Edit->Record";
			if (evt.getActionCommand().equals("Cancel"))
				label = "Edit->Cancel";

			if (evt.getActionCommand().equals("<<"))
			{	
				// A false return means the edit failed a check and stays in the editor, so
				// navigation stops here.
				if (processEntryUpdate(l_key) == false)
					return;
				
				if (m_Keys.getItemCount() != m_Index.size())
					setKeyList(m_Index);		// something went wrong in processEntryUpdate(), just rebuild from index
					
				// After processEntryUpdate, m_Key shows the active key, and its LAST_POS entry
				// names the previous record in file order, not in the sorted list. Example: with
				// file order c, a, b and b active, << moves to a.
				String key = m_Key.getText();
				
				if (!key.equals(""))
				{
					String last = ((String[])m_Index.get(key))[LAST_POS];
					if (last != null)
					{
						selectInList(m_Keys,last);
						processEntryUpdate(last);
					}
				}
			}
			
			if (evt.getActionCommand().equals(">>"))
			{
				if (processEntryUpdate(l_key) == false)
					return;
				
				if (m_Keys.getItemCount() != m_Index.size())
					setKeyList(m_Index);		// something went wrong in processEntryUpdate(), just rebuild from index
					
				String key = m_Key.getText();

				if (!key.equals(""))
				{
					// NEXT_POS gives the following record in file order, so >> can jump around in
					// the sorted list.
					String next = ((String[])m_Index.get(key))[NEXT_POS];
					if (next != null)
					{
						selectInList(m_Keys,next);
						processEntryUpdate(next);						
					}
				}
			}
			
			if (evt.getActionCommand().equals("|<"))
			{
				if (processEntryUpdate(l_key) == false)
					return;
				
				if (m_Keys.getItemCount() != m_Index.size())
					setKeyList(m_Index);		// something went wrong in processEntryUpdate(), just rebuild from index

				// initialEntry walks LAST_POS links back to the record that starts the file; >|
				// below uses finalEntry to reach the last one.
				String key = initialEntry(m_Index);
				
				if (key != null)
				{
					selectInList(m_Keys,key);
					processEntryUpdate(key);					
				}
			}

			if (evt.getActionCommand().equals(">|"))
			{
				if (processEntryUpdate(l_key) == false)
					return;
				
				if (m_Keys.getItemCount() != m_Index.size())
					setKeyList(m_Index);		// something went wrong in processEntryUpdate(), just rebuild from index

				// An empty index gives null, and the selection stays as it is.
				String key = finalEntry(m_Index);
				
				if (key != null)
				{
					selectInList(m_Keys,key);
					processEntryUpdate(key);					
				}
			}

		}
				
		/////////////////////////////////////////////////////
		if (src instanceof MenuItem)	// Process menu items only after buttons are processed
			label = ((Menu)(((MenuItem)(src)).getParent())).getLabel() + "->" + ((MenuItem)src).getLabel();
		/////////////////////////////////////////////////////

		if (label.equals("Edit->New"))
			newRecord();

		// Clears the record taken from the editor and shows it; m_ActiveRecord is left untouched,
		// so Reset can bring the stored version back.
		if (label.equals("Edit->Clear"))
		{
			BibTeXRecord rec = m_Edit.getBibTeXRecord();
			rec.clear();					
			m_Edit.setContents(rec);
			m_Edit.validate();
		}

		if (label.equals("Edit->Reset"))
		{
			m_Edit.setContents(m_ActiveRecord);
			m_Edit.validate();
		}

		// Saves under the key typed in the editor; processEntryUpdate then reloads that key, so
		// the saved record stays on screen.
		if (label.equals("Edit->Record"))
			processEntryUpdate(m_Edit.getKeyTextField().getText());

		// Discards the edit without asking, by rereading the first selected record from disk, or
		// by showing a blank record when nothing is selected.
		if (label.equals("Edit->Cancel"))
		{
			String[] items = m_Keys.getSelectedItems();
			
			if (items.length > 0)
				readRecordToEdit(items[0]);
			else
			{
				m_ActiveRecord = new BibTeXRecord();
				m_Edit.setContents(m_ActiveRecord);
				m_Edit.validate();
			}

		}
	
		// The first answer replaces the Cite menu only when the user confirms and it is not blank;
		// e.g. "cite citep" gives the items \cite and \citep.
		if (label.equals("Edit->Options"))
		{
			// The Cite menu's commands are the frame's one set of options.
			String[] q = {"Cite commands:"};
			InputDialog id = new InputDialog(this,"Enter the Cite menu's commands, separated by spaces.",q,"OK","Cancel");
			id.setVisible(true);
			String options = id.getNewData()[0];
			
			if (id.isNewData() && (options.trim().length() > 0))
				setCiteMenu(options);
		}
			
		if (label.equals("Records->Select All"))
		{
			// Checkbox.setState fires no ItemEvent, so the event is built by hand to switch the
			// list into multiple mode; that handler also trims the selection to its last item
			// before every row is selected below.
			m_Multiple.setState(true);					// force multiple select - prep for last item selection
			itemStateChanged(new ItemEvent(m_Multiple,ItemEvent.ITEM_STATE_CHANGED,null,ItemEvent.SELECTED));
			
			for (int i = 0; i < m_Keys.getItemCount(); i++)
				m_Keys.select(i);						// all records will appear selected
			
			if (m_Keys.getItemCount() > 0)				// make sure the current record is the last selected item
				readRecordToEdit(m_Keys.getItem(m_Keys.getItemCount() - 1));
			
			updateCiteDisplay();
		}

		if (label.equals("Records->Deselect All"))
		{
			// Blanks the editor without going through processEntryUpdate, so an unsaved edit is
			// dropped without a prompt.
			debug("Processing Deselect All Command.");
			for (int i = 0; i < m_Keys.getItemCount() ; i++) 	
				m_Keys.deselect(i);
						
			m_ActiveRecord = new BibTeXRecord();
			m_Edit.setContents(m_ActiveRecord);
			m_Edit.validate();

			updateCiteDisplay();
		}

		if (label.equals("Records->Delete"))
		{
			// A false answer means the user chose Cancel.
			if (AskDialog.createAskDialog("Selected records will be permanently deleted.","Continue","Cancel",this) == false)
				return;
			
			deleteSelected();
		}
			
		// The command is the text after "Cite->", six characters, and it replaces everything
		// before the first '{' of the cite line. Example: \cite{a,b} with \citep chosen gives
		// \citep{a,b}, which also goes to the system clipboard with this frame as owner.
		if (label.startsWith("Cite->") && (label.equals("Cite->Options") == false))
		{
			String style = label.substring(6);
			String cite = m_CiteText.getText();
			cite = cite.substring(cite.indexOf("{"));
			
			m_CiteText.setText(style + cite);
			
			m_Clipboard.setContents(new StringSelection(style + cite), this);
		}

		if (label.equals("File->Import"))
		{
			if (processEntryUpdate(l_key) == false)
				return;
			
			importFile();
		}

		if (label.equals("File->Export"))
			exportFile();

		if (label.equals("File->Compact"))
			compact();
			
		if (label.equals("Search->Find"))
		{
			if (processEntryUpdate(l_key) == false)
				return;
			
			// One FindDialog per frame, built on first use and refreshed with the current list,
			// index, file and key before each showing; its chosen item is read once setVisible
			// returns and is then selected in the list.
			if (m_Find == null)
				m_Find = new FindDialog(this);

			m_Find.setList(m_Keys.getItems());
			m_Find.setIndex(m_Index);
			m_Find.setFile(m_RAFile);
			m_Find.setItem(m_Key.getText());
			m_Find.setParent(this);
			m_Find.setVisible(true);
			
			if (m_Find.getItem() != null)
				selectInList(m_Keys,m_Find.getItem());
		}
		
		if (label.equals("Search->Search"))
		{
			if (processEntryUpdate(l_key) == false)
				return;
			
			// The SearchDialog is built once with m_Types and m_Fields as they are at that moment.
			// A null key array from it restores the full list; otherwise the list shows only the
			// matching keys while the index stays whole.
			if (m_Search == null)
				m_Search = new SearchDialog(this,m_Types,m_Fields);

			m_Search.setIndex(m_Index);
			m_Search.setFile(m_RAFile);
			m_Search.setVisible(true);
			
			// process dialog closing
			String[] result = m_Search.getKeys();
			
			if (result == null)
				setKeyList(m_Index);
			else
				setKeyList(result);
			
		}

		// Leaves a search result by listing every key of the index again.
		if (label.equals("Search->Exit"))
		{
			if (processEntryUpdate(l_key) == false)
				return;
			
			setKeyList(m_Index);
		}

		if (label.equals("Help->About"))
		{
			OKDialog.createOKDialog("JavaBib III\n" +
									"BibTeX Database Manager\n" +
									"by\n" +
									"Jane Doe\n" +
									"Department of Economics\n" +
									"Example University\n" +
									"jdoe@university.example",
									this);
		}
	}

	/**
	 * Inserts item before the first entry that compares greater under String.compareTo, keeping
	 * the list sorted case-sensitively, with an equal entry staying ahead of the new one. Example:
	 * a, c plus b stops at c and inserts at 1; z finds nothing greater, so pos reaches the count
	 * and z is appended.
	 */
	private void addItemByOrder(List li, String item)
	{
		if (li.getItemCount() > 0)
		{
			int pos;
			
			for (pos = 0; pos < li.getItemCount(); pos++)
			{
				if (li.getItem(pos).compareTo(item) > 0)
				{
					li.addItem(item,pos);
					break;
				}
			}
			
			if (pos == li.getItemCount())
				li.addItem(item);
		}
		else
			li.addItem(item);
	}

	/**
	 * Works in two passes. First, each accepted record is copied to a .temp file under its final
	 * key. A key already in the index, or among the keys taken so far in this import, must be
	 * renamed by the user, or the record is skipped. keys maps each accepted original key to its
	 * final key, and each final key to itself. Second, the copied records are appended to the end
	 * of the file.
	 */
	public void addRecords(Reader in)
	{
		// test for key conflicts before appedning records to existing file,
		// resolve conflicts prior to adding records.
		
		File temp = new File(m_File.getAbsolutePath() + ".temp");
		// The .temp file sits beside the .bib file and is deleted after the second pass; if it
		// cannot be created, nothing is imported.
		FileWriter fw = null;
		
		try { fw = new FileWriter(temp); }
		catch (IOException e) { debug(e.toString()); return; }
		
		Hashtable keys = new Hashtable();
		BibTeXRecord rec;
		boolean flag = true;
		
		try
		{
			while (flag)
			{
				rec = new BibTeXRecord();
				rec.read(in);
				flag = !rec.isEmpty();
				String recKey = rec.getKey();
	
				// A clash shows the incoming record in the editor so the user sees what is being
				// renamed; the dialog repeats until the new key is free, or until Skip Record sets
				// recKey to null.
				if (m_Index.containsKey(recKey) || keys.containsKey(recKey))
				{
					m_Edit.setContents(rec);
					m_Edit.validate();
					boolean test = true;
					
					while (test)
					{
						String[] q = {"Citation key:"};
						InputDialog id = new InputDialog(this,"Citation key exists in current index, enter a replacement.",q,"Try Replacement","Skip Record");
						id.setVisible(true);
						
						if (id.isNewData() == true)
						{
							q = id.getNewData();
							recKey = rec.chomp(q[0]);		// the key as it is read back from the .temp file
							test = (m_Index.containsKey(recKey) || keys.containsKey(recKey));
						}
						else
						{
							test = false;
							recKey = null;
						}
					}
				}
	
				// A record is copied under its final key, so two records that came in under one
				// key stay apart; a cross reference to that key goes to the first of them.
				if (recKey != null)
				{
					// Example: an incoming key x that clashes and is renamed x2 stores x -> x2 and
					// x2 -> x2, and a key y with no clash stores y -> y.
					if (keys.containsKey(rec.getKey()) == false)
						keys.put(rec.getKey(),recKey);
					keys.put(recKey,recKey);
					rec.setKey(recKey);
					rec.write(fw);
				}
			}

		}
		catch (IOException e) { debug(e.toString()); }
		
		try { fw.close(); }
		catch (IOException e) { debug(e.toString()); }
		
		// the clashes are settled, so the active record goes back in the editor, as Edit->Reset does
		m_Edit.setContents(m_ActiveRecord);
		m_Edit.validate();
		
		// append new records in list to end of existing file
		
		FileReader fr = null;
		try { fr = new FileReader(temp); }
		catch (FileNotFoundException e) { debug(e.toString()); }
		
		try
		{
			// The imported records go after the last byte of the existing file.
			m_RAFile.seek(m_RAFile.length());
		}
		catch (IOException e) { debug(e.toString()); }
		
		flag = true;
			
		try
		{
			while (flag)
			{
				rec = new BibTeXRecord();
				rec.read(fr);
				flag = !rec.isEmpty();

				// Each record copied in the first pass carries a final key, which maps to itself,
				// so it passes this test.
				if (keys.containsKey(rec.getKey()))
				{
					// A CROSSREF is rewritten to the target's final key, e.g. CROSSREF x with x ->
					// x2 is written as x2; only targets among this import's keys are accepted, and
					// any other target skips the record.
					if (rec.containsKey("CROSSREF"))
					{
						String xref = ((BibTeXField)(rec.get("CROSSREF"))).getBareText();
						
						if (keys.containsKey(xref))
						{
							BibTeXField bf = new BibTeXField("CROSSREF","");
							bf.setBareText((String)keys.get(xref));
							rec.put("CROSSREF",bf);
						}
						else
							continue;			// invalid cross reference
					}
					
					rec.write(m_RAFile);
				}
			}
		}
		catch (IOException e) { debug(e.toString()); }

		try
		{
			fr.close();
			temp.delete();
		}
		catch (IOException e) { debug(e.toString()); }
		
		// The whole file is rescanned rather than linking the new records one by one, which also
		// refreshes the field and type lists and reloads the key list.
		m_Index = makeIndex(m_RAFile);
		setKeyList(m_Index);
	}

	/**
	 * The .bdx is written after the file is closed, so the length and modification time it stores
	 * are those of the final file, which readIndex checks on the next open.
	 */
	public void closeFile()
	{
		try { m_RAFile.close(); }
		catch (IOException e) { debug(e.toString()); }
		
		writeIndex();
	}
	
	/**
	 * Copies each record in file order into a .temp file with a preamble of two line separators,
	 * leaving the erased space behind, then puts it in place of the .bib file and reopens it
	 * through openFile.
	 */
	public void compact()
	{
		m_Keys.removeAll();	
		
		try { m_RAFile.close(); }
		catch (IOException e) { debug(e.toString()); }
		
		String path = m_File.getAbsolutePath();
		File temp = new File(path + ".temp");
		RandomAccessFile fr = null;
		
		try
		{
			fr = new RandomAccessFile(m_File,"r");
		}
		catch (FileNotFoundException e) { debug(e.toString()); }
		catch (IOException e) { debug(e.toString()); }
		
		RandomAccessFile fw = null;
		
		try { fw = new RandomAccessFile(temp,"rw"); }
		catch (IOException e) { debug(e.toString()); }
		
		String EOLN = System.getProperty("line.separator");
		BibTeXRecord rec = new BibTeXRecord();
		
		try
		{
			fr.seek(0L);
		
			while (fr.getFilePointer() < fr.length())
			{
				// One record object is reused; each read continues from the current file pointer,
				// and the loop ends when the pointer reaches the file length.
				rec.read(fr);
				rec.setPreamble(EOLN + EOLN);
				// Keys are listed during the copy, but the list is cleared again below and rebuilt
				// by openFile.
				addItemByOrder(m_Keys,rec.getKey());
				rec.write(fw);
			}
		}
		catch (IOException e) { debug(e.toString()); }
		
		try { fr.close(); fw.close(); }
		catch (IOException e) { debug(e.toString()); }
		
		m_Keys.removeAll();
		m_File.delete();
		temp.renameTo(m_File);
		
		try
		{
			m_RAFile = new RandomAccessFile(m_File,"rw");
		}
		catch (IOException e) { debug(e.toString()); }
		
		// openFile reads an existing .bdx, and readIndex compares its stored length and
		// modification time with the compacted file, rescanning it when they differ.
		openFile(path);
	}
	
	public static void debug(String message)
	{
		if (m_Debug)
			System.out.println("ListFrame:" + message);
	}
	
	/**
	 * Blanks the record on disk, removes its key from the list and the index, unlinks it from the
	 * chain and leaves a blank record in the editor; with no open file or an unknown key it does
	 * nothing.
	 */
	private void deleteRecord(String item)
	{
		if ((m_RAFile != null) && (m_Index.containsKey(item)))
		{
			long pos = Long.valueOf(((String[])m_Index.get(item))[FILE_POS]).longValue();

			try
			{
				m_RAFile.seek(pos);
				m_ActiveRecord = new BibTeXRecord();
				m_ActiveRecord.read(m_RAFile);
				m_ActiveRecord.eraseRecord(m_RAFile);			// blank the record on disk
				
				m_ActiveRecord = new BibTeXRecord();			// blank the activeRecord record and display in edit panel
				m_Edit.setContents(m_ActiveRecord);
				m_Edit.validate();
				m_Key.setText("");

				m_Keys.remove(item);
				
				String[] data = (String[])m_Index.get(item);
				
				// The previous record's NEXT skips the item and the next record's LAST points back
				// past it. Example: a <-> b <-> c with b deleted gives a -> c and c -> a.
				if (data[LAST_POS] != null)
				{
					String[] data2 = (String[])m_Index.get(data[LAST_POS]);
					data2[NEXT_POS] = data[NEXT_POS];
				}
				
				if (data[NEXT_POS] != null)
				{
					String[] data2 = (String[])m_Index.get(data[NEXT_POS]);
					data2[LAST_POS] = data[LAST_POS];
					// The following record also takes the erased record's start offset, so later
					// seeks to it begin where the blanked bytes start.
					data2[FILE_POS] = data[FILE_POS];
				}

				m_Index.remove(item);
				
				m_Keys.validate();
				m_Edit.validate();
				
			}
			catch (IOException e) { OKDialog.createOKDialog("Attempting to delete record:\n" + e.toString()); }
			
		}
	}
	
	/**
	 * Each selected key is deleted in turn, and each deletion blanks the editor again.
	 */
	public void deleteSelected()
	{
		String[] items = m_Keys.getSelectedItems();
		
		for (int i = 0; i < items.length; i++)
			if (m_Index.containsKey(items[i]))
				deleteRecord(items[i]);
	}

	/**
	 * Writes the selected records, plus the records they cross-reference, as BibTeX text to a file
	 * the user picks; a cancelled dialog or an empty selection writes nothing.
	 */
	public void exportFile()
	{
		FileDialog fd = new FileDialog(this,"Export Records",FileDialog.SAVE);
		fd.setVisible(true);
		String name = fd.getDirectory() + fd.getFile();
		
		if (fd.getFile() != null)	// only if the user selects a file
		{
			String output = getSelectedRecords();
			if (output == null)
				return;			// nothing selected, nothing written

			try
			{
				debug(name);
				FileWriter fw = new FileWriter(name);
				fw.write(output);
				fw.close();
			}
			catch (IOException e) { OKDialog.createOKDialog("Attempting to export file:\n" + e.toString()); }
		}
	}
	
	/**
	 * Starts at whichever key the Hashtable enumerates first and follows NEXT_POS links to the
	 * last record in the file; an empty index gives null. The links must form one unbroken chain
	 * for the walk to reach the end.
	 */
	public String finalEntry(Hashtable index)
	{
		String key = null;
		Enumeration enumeration = index.keys();
		
		if (enumeration.hasMoreElements())
		{
			key = (String)enumeration.nextElement();
			String[] data = (String[])index.get(key);

			while (data[NEXT_POS] != null)
			{
				key = data[NEXT_POS];
				data = (String[])index.get(key);
			}
			
			return key;
		}
		
		return key;
	}

	public void focusGained(FocusEvent evt)
	{
	}
	
	/**
	 * When the cross-reference field loses focus, its key is checked and the target record is
	 * shown beside the entry; an empty field removes the cross reference.
	 */
	public void focusLost(FocusEvent evt)
	{
		if (evt.getSource().equals(m_Edit.getKeyTextField()))
		{
			m_Edit.getKeyTextField().getText();
		}

		if (evt.getSource().equals(m_Edit.getCrossRefTextField()))
		{
			String key = m_Edit.getCrossRefTextField().getText();
			
			if (key.equals(""))
			{
				m_Edit.removeCrossReference();
				m_Edit.buildRecordPane();
				return;
			}

			// An unknown key only warns; the field keeps its text, and processEntryUpdate refuses
			// it when saving.
			if (m_Index.containsKey(key) == false)
				OKDialog.createOKDialog("Cross reference key not found.  Enter another or leave field blank.",this);
			else
			{
				long pos = Long.valueOf(((String[])m_Index.get(key))[FILE_POS]).longValue();

				try
				{
					m_RAFile.seek(pos);
					BibTeXRecord rec = new BibTeXRecord();
					rec.read(m_RAFile);
					m_Edit.removeCrossReference();
					m_Edit.buildRecordPane();
					
					// A target with its own CROSSREF is refused, as in processEntryUpdate, because
					// cross references may not be nested.
					if (rec.containsKey("CROSSREF"))
						OKDialog.createOKDialog("Record " + rec.getKey() + " contains a cross reference.  Cross references may not be nested.",this);
					else
						m_Edit.setCrossReference(rec);

					m_Edit.validate();
				}
				catch (IOException e) { OKDialog.createOKDialog("Attempting to load cross reference:\n" + e.toString()); }
			}
		}

	}
	
	public String getFileName()
	{
		if (m_File != null)
			return m_File.getAbsolutePath();
		else
			return null;
	}
	
	public int getFrameNumber() { return m_FrameNum; }
	
	/**
	 * Returns the selected records as BibTeX text, or null when nothing is selected. Records with
	 * a CROSSREF are written in the first pass and their targets queued; the second pass writes
	 * the rest, so each target follows the records that refer to it, as BibTeX requires. Example:
	 * selecting a and b, where a cross-references c, gives a, then b, then c.
	 */
	public String getSelectedRecords()
	{
		String[] items = m_Keys.getSelectedItems();
				
		if (items.length == 0)
			return null;
		
		Vector keyVec = new Vector();
		
		for (int i = 0; i < items.length; i++)
			keyVec.addElement(items[i]);
				
		StringBuffer sb = new StringBuffer("");
		// The first pass walks a clone because it adds keys to keyVec and removes keys from it.
		Enumeration enumeration = ((Vector)keyVec.clone()).elements();
		BibTeXRecord rec;
		String key;

		while (enumeration.hasMoreElements())
		{
			key = (String)enumeration.nextElement();

			if (m_Index.containsKey(key))
			{
				long pos = Long.valueOf(((String[])m_Index.get(key))[FILE_POS]).longValue();

				try
				{
					m_RAFile.seek(pos);
					rec = new BibTeXRecord();
					rec.read(m_RAFile);
					
					if (rec.containsKey("CROSSREF"))
					{
						sb.append(rec.toString());
						String xref = ((BibTeXField)(rec.get("CROSSREF"))).getBareText();
						// A target that was itself selected is not added a second time, so it is
						// written only once.
						if (keyVec.contains(xref) == false)
							keyVec.addElement(xref);	
						
						keyVec.remove(key);
					}
				}
				catch (IOException e) { debug(e.toString()); }
			}
		}
		
		enumeration = keyVec.elements();
			
		while (enumeration.hasMoreElements())
		{
			key = (String)enumeration.nextElement();

			if (m_Index.containsKey(key))
			{
				long pos = Long.valueOf(((String[])m_Index.get(key))[FILE_POS]).longValue();

				try
				{
					m_RAFile.seek(pos);
					rec = new BibTeXRecord();
					rec.read(m_RAFile);
					sb.append(rec.toString());
				}
				catch (IOException e) { debug(e.toString()); }
			}
		}
		
		return sb.toString();
	}

	/**
	 * Feeds the chosen file to addRecords; a file that cannot be opened is reported in a dialog.
	 */
	public void importFile()
	{
		FileDialog fd = new FileDialog(this,"Import Records",FileDialog.LOAD);
		fd.setVisible(true);
		
		if (fd.getFile() != null)	// only if the user selects a file
		{
			try
			{
				String name = fd.getDirectory() + fd.getFile();
				debug(name);
				FileReader fr = new FileReader(name);
				addRecords(fr);
				fr.close();
			}
			catch (IOException e) { OKDialog.createOKDialog("Attempting to import file:\n" + e.toString()); }
		}
	}
	
	/**
	 * Mirror of finalEntry: follows LAST_POS links from an arbitrary key back to the first record
	 * in the file, or returns null for an empty index.
	 */
	public String initialEntry(Hashtable index)
	{
		String key = null;
		Enumeration enumeration = index.keys();
		
		if (enumeration.hasMoreElements())
		{
			key = (String)enumeration.nextElement();
			String[] data = (String[])index.get(key);

			while (data[LAST_POS] != null)
			{
				key = data[LAST_POS];
				data = (String[])index.get(key);
			}
			
			return key;
		}
		
		return key;
	}


	/**
	 * Handles both the key list and the single/multiple checkboxes; the checkbox path ends by
	 * raising a list event by hand, so the editor follows the selection that remains.
	 */
	public void itemStateChanged(ItemEvent evt)
	{
		Object src = evt.getSource();

		if (evt.getSource().equals(m_Keys))
		{
			String item = null;
			
			// A list event from the user carries the row index as an Integer; the events built in
			// this class pass null, which falls back to the last selected key.
			if (evt.getItem() != null)
			{
				debug("Item selected = " + evt.getItem());
				item = m_Keys.getItem((Integer)evt.getItem());
			}
			else
			{
				debug("No item selected");
				String[] items = m_Keys.getSelectedItems();
				
				if (items.length > 0)
					item = items[items.length - 1];
			}

			// Selecting a key goes through processEntryUpdate, so a pending edit is saved or
			// discarded before the new record loads; with nothing selected the editor is blanked.
			processEntryUpdate(item);
		}

		if (src instanceof Checkbox)
		{
			// A selected "single" box turns multiple mode off, and a selected "multiple" box turns
			// it on.
			if (((Checkbox)src).getLabel().equals("single"))
				m_Keys.setMultipleMode(!((Checkbox)src).getState());

			if (((Checkbox)src).getLabel().equals("multiple"))
				m_Keys.setMultipleMode(((Checkbox)src).getState());
		
			debug("Clearing selection, itemStateChanged()");
			int[] keys = m_Keys.getSelectedIndexes();
			// The loop stops before the last selected index, so only that one stays selected.
			// Example: rows 1, 4 and 6 selected leave only row 6.
			for (int i = 0; i < keys.length - 1; i++)		// keep only the last selected item
				m_Keys.deselect(keys[i]);
			
			m_Keys.validate();
			
			itemStateChanged(new ItemEvent(m_Keys,ItemEvent.ITEM_STATE_CHANGED,null,ItemEvent.DESELECTED));
		}
	}
	
	public void keyPressed(KeyEvent evt)
	{
		debug(evt.toString());		
	}

	public void keyReleased(KeyEvent evt)
	{
		debug(evt.toString());		
	}

	public void keyTyped(KeyEvent evt)
	{
		debug(evt.toString());		
	}

	/**
	 * Required by ClipboardOwner; another program replacing the cite text on the clipboard is only
	 * logged.
	 */
	public void lostOwnership(Clipboard clipboard, Transferable contents)
	{
		debug("lost clipboard ownership");
	}

	/**
	 * Builds the south panel: the single/multiple radio pair on the left, and on the right a row
	 * of edit and navigation buttons around the active-key field, above the read-only cite line.
	 */
	private Panel makeControlPanel()
	{
		Panel pan = new Panel(new BorderLayout());
		Panel leftpan = new Panel(new GridLayout(0,1));
		Panel rightpan = new Panel(new BorderLayout());
		Panel toppan = new Panel(new GridLayout());
		Panel botpan = new Panel(new BorderLayout());
		Button but;
		
		m_CiteText = new TextField();
		m_CiteText.setEditable(false);
		// The cite line must always contain a '{', since updateCiteDisplay and the Cite commands
		// split it there.
		m_CiteText.setText("\\cite{}");
		m_CiteText.setBackground(Color.lightGray);
		botpan.add(m_CiteText,"Center");

		but = new Button("New");
		but.addActionListener(this);
		toppan.add(but);
		but = new Button("Clear");
		but.addActionListener(this);
		toppan.add(but);
		but = new Button("Reset");
		but.addActionListener(this);
		toppan.add(but);
		but = new Button("Record");
		but.addActionListener(this);
		toppan.add(but);
		but = new Button("Cancel");
		but.addActionListener(this);
		toppan.add(but);
		toppan.add(new Label(" "));

		but = new Button("|<");
		but.addActionListener(this);
		toppan.add(but);
		but = new Button("<<");
		but.addActionListener(this);
		toppan.add(but);

		m_Key = new TextField();
		m_Key.setEditable(false);
		m_Key.setBackground(Color.lightGray);
		toppan.add(m_Key);

		but = new Button(">>");
		but.addActionListener(this);
		toppan.add(but);
		but = new Button(">|");
		but.addActionListener(this);
		toppan.add(but);
		
		// The two boxes share a group, so exactly one is on at a time; the list starts in single
		// mode.
		CheckboxGroup cbg = new CheckboxGroup();
		Checkbox cb = new Checkbox("single",cbg,true);
		cb.addItemListener(this);
		leftpan.add(cb);
		m_Multiple = new Checkbox("multiple",cbg,false);
		m_Multiple.addItemListener(this);
		leftpan.add(m_Multiple);
		
		rightpan.add(toppan, "North");
		rightpan.add(botpan, "South");
		pan.add(leftpan,"West");
		pan.add(rightpan,"Center");
		
		return pan;
	}
	
	/**
	 * Scans the file from the start, reading records back to back and linking each key to the one
	 * read before it. Example: records a, b, c at offsets 0, 120, 300 give a -> {0, null, b}, b ->
	 * {120, a, c} and c -> {300, b, null}. It also adds each field and type seen, and a read error
	 * ends the scan with whatever was indexed so far.
	 */
	private Hashtable makeIndex(RandomAccessFile fr)
	{
		Hashtable hash = new Hashtable();
		BibTeXRecord rec = new BibTeXRecord();
		String key;
		String[] data;
		String lastKey = null;
		
		try
		{		
			fr.seek(0L);
			
			while (fr.getFilePointer() < fr.length())
			{
				rec.read(fr);
		
				key = rec.getKey();
				data = new String[3];
				data[FILE_POS] = String.valueOf(rec.getRecordStart());
				data[NEXT_POS] = null;
				
				// The previous key's entry is already in the hash, so its NEXT_POS can be filled
				// in now.
				if (lastKey != null)
				{
					((String[])hash.get(lastKey))[NEXT_POS] = key;
					data[LAST_POS] = lastKey;
				}
				else
					data[LAST_POS] = null;

				lastKey = key;
				
				hash.put(rec.getKey(),data);
		
				updateFieldList(rec);
				updateTypeList(rec);
			}

		}
		catch (EOFException e) { debug(e.toString()); }
		catch (IOException e) { debug(e.toString()); }
	
		return hash;
	}

	/**
	 * Builds the File, Edit, Records, Cite, Search, Window and Help menus. Open, Close, Exit, Cut,
	 * Copy, Paste, Delete and Options also report to the controlling JavaBib; the other items
	 * report only to this frame. The Cite menu starts empty and is filled by setCiteMenu.
	 */
	private MenuBar makeMenuBar()
	{
		MenuBar mb = new MenuBar();
		Menu m = new Menu("File");
		MenuItem mi = new MenuItem("Open");
		mi.addActionListener(m_Master);
		mi.addActionListener(this);
		m.add(mi);
		mi = new MenuItem("Close");	
		mi.addActionListener(this);
		mi.addActionListener(m_Master);
		m.add(mi);
		// A "-" label makes a separator, and separators get no listener.
		mi = new MenuItem("-");
		m.add(mi);
		mi = new MenuItem("Compact");
		mi.addActionListener(this);
		m.add(mi);
		mi = new MenuItem("-");
		m.add(mi);
		mi = new MenuItem("Import");
		mi.addActionListener(this);
		m.add(mi);
		mi = new MenuItem("Export");
		mi.addActionListener(this);
		m.add(mi);
		mi = new MenuItem("-");
		m.add(mi);
		mi = new MenuItem("Exit");
		mi.addActionListener(this);
		mi.addActionListener(m_Master);
		m.add(mi);
		mb.add(m);

		m = new Menu("Edit");
		mi = new MenuItem("New");
		mi.addActionListener(this);
		m.add(mi);
		mi = new MenuItem("Clear");
		mi.addActionListener(this);
		m.add(mi);
		mi = new MenuItem("Reset");
		mi.addActionListener(this);
		m.add(mi);
		mi = new MenuItem("Record");
		mi.addActionListener(this);
		m.add(mi);
		mi = new MenuItem("Cancel");
		mi.addActionListener(this);
		m.add(mi);
		mi = new MenuItem("-");
		m.add(mi);
		
		Menu m2 = new Menu("Records");
		mi = new MenuItem("Cut");
		mi.addActionListener(this);
		mi.addActionListener(m_Master);
		m2.add(mi);
		mi = new MenuItem("Copy");
		mi.addActionListener(this);
		mi.addActionListener(m_Master);
		m2.add(mi);
		mi = new MenuItem("Paste");
		mi.addActionListener(this);
		mi.addActionListener(m_Master);
		m2.add(mi);
		mi = new MenuItem("Delete");
		mi.addActionListener(this);
		mi.addActionListener(m_Master);
		m2.add(mi);
		mi = new MenuItem("-");
		m2.add(mi);
		mi = new MenuItem("Select All");
		mi.addActionListener(this);
		m2.add(mi);
		mi = new MenuItem("Deselect All");
		mi.addActionListener(this);
		m2.add(mi);
		// This separator and Options go into the Edit menu m, not Records, so actionPerformed sees
		// the label Edit->Options.
		mi = new MenuItem("-");
		m.add(mi);
		mi = new MenuItem("Options");
		mi.addActionListener(this);
		mi.addActionListener(m_Master);
		m.add(mi);
		mb.add(m);
		mb.add(m2);

		m_CiteMenu = new Menu("Cite");
		mb.add(m_CiteMenu);

		m = new Menu("Search");

		mi = new MenuItem("Find");
		mi.addActionListener(this);
		m.add(mi);
		mi = new MenuItem("Search");
		mi.addActionListener(this);
		m.add(mi);
		mi = new MenuItem("Exit");
		mi.addActionListener(this);
		m.add(mi);

		mb.add(m);
		
		// setCiteMenu and setWindowMenu later remove the Window menu by reference, so it is kept
		// in m_FilesMenu.
		if (m_FilesMenu == null)
			m_FilesMenu = new Menu("Window");

		mb.add(m_FilesMenu);

		m = new Menu("Help");

		mi = new MenuItem("About");
		mi.addActionListener(this);
		m.add(mi);

		// And specify that it is the help menu.
		mb.setHelpMenu(m);
		
		return mb;
	}

    /**
     * Passing null makes processEntryUpdate settle the pending edit and then leave a blank record
     * in the editor.
     */
    public void newRecord()
    {
		// simulate selecting a null item
		processEntryUpdate(null);
    }
	
	public void openFile(String fileName)
	{
		// Opens the .bib file: reads its .bdx index if present, otherwise builds the index
		// from an existing .bib file or creates a new one.
		
		if (fileName.endsWith(".bib") == false)
			fileName += ".bib";
		
		// The index name swaps the last four characters, the .bib extension, for .bdx; e.g. refs
		// becomes refs.bib and refs.bdx.
		String iName = fileName.substring(0,fileName.length() - 4) + ".bdx";
		m_File = new File(fileName);
		File iFile = new File(iName);
		setTitle(fileName);
		
		// readIndex opens m_RAFile and fills m_Index itself.
		if (iFile.exists())
			readIndex(iName);
		else if (m_File.exists())
		{
			try
			{
				m_RAFile = new RandomAccessFile(m_File,"rw");
				m_Index = makeIndex(m_RAFile);
			}
			catch (FileNotFoundException e) { OKDialog.createOKDialog("Attepting to open file:\n" + e.toString()); }
			catch (IOException e) { OKDialog.createOKDialog("Attempting to open file:\n" + e.toString()); }
		}
		else
		{
			// Opening in "rw" mode creates an empty file, and m_Index is left as it was.
			try
			{
				m_RAFile = new RandomAccessFile(m_File,"rw");
			}
			catch (FileNotFoundException e) { OKDialog.createOKDialog("Attempting to create new file:\n" + e.toString()); }
			catch (IOException e) { OKDialog.createOKDialog("Attempting to create new file:\n" + e.toString()); }
		}

		// Selecting the first key also loads it into the editor.
		setKeyList(m_Index);
	}
	
	/**
	 * Debug listing of the chain from the last record back to the first, one offset, previous key
	 * and next key per line.
	 */
	public void printIndex()
	{
		String item = finalEntry(m_Index);

		while (item != null)
		{
			String[] data = (String[])m_Index.get(item);
			item = data[LAST_POS];
			debug(data[FILE_POS] + ", " + data[LAST_POS] + ", " + data[NEXT_POS]);
		}
	}

	/**
	 * Settles the editor before the display moves to nextItem, or to a blank record when nextItem
	 * is null. An unchanged editor just loads nextItem. A changed one is either discarded on
	 * Trash, or checked and saved: the entry check, an existing and non-nested cross reference,
	 * and a key no other record uses must all pass. Returns false when a check fails, leaving the
	 * edit on screen, and callers then stop.
	 */
	public boolean processEntryUpdate(String nextItem)
	{
		boolean ret = false;
		String msg = m_Edit.checkEntry();
		BibTeXRecord rec = m_Edit.getBibTeXRecord();
		
		// On the first call the editor's record becomes the baseline, so nothing counts as
		// modified.
		if (m_ActiveRecord == null)
			m_ActiveRecord = rec;
		
		if (rec.equals(m_ActiveRecord) == false)
		{
			// Only edits to a loaded record ask Save or Trash; edits to a blank, new record go
			// straight to the checks.
			if (m_ActiveRecord.isEmpty() == false)
			{
				if (AskDialog.createAskDialog("Active record is modified, save changes?","Save","Trash",this) == false)
				{
					if (nextItem != null)
					{
						readRecordToEdit(nextItem);
						updateCiteDisplay();
					}
					else
					{
						m_ActiveRecord = new BibTeXRecord();
						m_Edit.setContents(m_ActiveRecord);
						m_Edit.validate();
					}
					
					return true;		// the change to the m_ActiveRecord is trashed.
				}
			}

			if (msg != null)
			{
				OKDialog.createOKDialog(msg,this);
				m_Edit.setContents(rec);
				m_Edit.validate();
				return false;
			}

			if (rec.containsKey("CROSSREF"))
			{
				String xref = ((BibTeXField)(rec.get("CROSSREF"))).getBareText();
				
				if (m_Index.containsKey(xref) == false)
				{
					OKDialog.createOKDialog("The cross reference " + xref + " cannot be found.",this);
					m_Edit.setContents(rec);
					m_Edit.validate();
					return false;
				}

				long pos = Long.valueOf(((String[])m_Index.get(xref))[FILE_POS]).longValue();

				try
				{
					m_RAFile.seek(pos);
					BibTeXRecord xrec = new BibTeXRecord();
					xrec.read(m_RAFile);

					if (xrec.containsKey("CROSSREF"))
					{
						OKDialog.createOKDialog("Record " + xrec.getKey() + " contains a cross reference.  Cross references may not be nested.",this);
						return false;
					}
				}
				catch (IOException e) { OKDialog.createOKDialog("Checking for nested cross reference:\n" + e.toString()); }
			}
		
			// A key equal to the active record's own key is allowed, since that record is replaced
			// below.
			if (m_Index.containsKey(rec.getKey()) && (rec.getKey().equals(m_ActiveRecord.getKey()) == false))
			{
				OKDialog.createOKDialog("The key " + rec.getKey() + " is already contained in this database.",this);
				m_Edit.setContents(rec);
				m_Edit.validate();
				return false;
			}

			// Saving erases the old copy once every check has passed; writeRecord then appends
			// the edited record as a new entry.
			if (m_ActiveRecord.isEmpty() == false)
				deleteRecord(m_ActiveRecord.getKey());

			writeRecord(rec);
			
		}

		if (nextItem != null)
		{
			readRecordToEdit(nextItem);
			// selectInList fires no ItemEvent, so this does not re-enter itemStateChanged.
			selectInList(m_Keys,nextItem);
		}
		else
		{
			m_ActiveRecord = new BibTeXRecord();
			m_Edit.setContents(m_ActiveRecord);
			m_Edit.validate();
		}
		
		updateCiteDisplay();
		return true;
	}

	/********************************************************************************/
	/* Reading the index file as FileReader allows the use of readLine() method.	*/
	/********************************************************************************/
	public void readIndex(String fName)
	{
		// The .bdx holds the .bib name, its length and its modification time, then the field list,
		// the type list and one line per key in chain order: key, offset, previous key, next key,
		// with "null" at the ends, e.g. "b 120 a c".
		File fl = new File(fName);
		FileReader fr = null;
		BufferedReader in = null;
		
		try
		{
			fr = new FileReader(fl);
			in = new BufferedReader(fr);
			
			try
			{
				String line;
				String fileName = in.readLine();
				long length = Long.valueOf(in.readLine()).longValue();
				long lastMod = Long.valueOf(in.readLine()).longValue();
				
				m_Fields = in.readLine();
				m_Types = in.readLine();
				// m_Index is cleared in place and refilled.
				m_Index.clear();
				line = in.readLine();

				while (line != null)
				{
					StringTokenizer st = new StringTokenizer(line);
					String key = st.nextToken();
					String[] data = new String[3];
					data[FILE_POS] = st.nextToken();
					data[LAST_POS] = st.nextToken();
					data[NEXT_POS] = st.nextToken();

					if (data[LAST_POS].equals("null"))
						data[LAST_POS] = null;
					
					if (data[NEXT_POS].equals("null"))
						data[NEXT_POS] = null;
					
					m_Index.put(key,data);
					line = in.readLine();
				}
				
				// The .bib path is rebuilt by cutting the stored name's length off the .bdx path,
				// which works because the two names are the same length. Example: /d/refs.bdx and
				// refs.bib give /d/refs.bib.
				fileName = fl.getAbsolutePath().substring(0,fl.getAbsolutePath().length() - fileName.length()) + fileName;
				m_File = new File(fileName);
				m_RAFile = new RandomAccessFile(m_File,"rw");
				
				// A length or modification time that differs from the stored one means the file
				// changed after the index was written, so it is rescanned; the rescan adds to the
				// field and type lists just read.
				if ((m_File.length() != length) || (m_File.lastModified() != lastMod))
					m_Index = makeIndex(m_RAFile);
			}
			catch (IOException e) { debug(e.toString()); }
		}
		catch (FileNotFoundException e) { debug(e.toString()); }

		try
		{
			if (in != null)
				in.close();
							
			if (fr != null)
				fr.close();
		}
		catch (IOException e) { debug(e.toString()); }
	}
	
	/**
	 * Loads item's record from its stored offset into the editor and makes it m_ActiveRecord,
	 * showing its cross-referenced record beside it when the target is indexed; null blanks the
	 * editor. With no open file nothing happens, and an unindexed item only updates m_Key.
	 */
	public void readRecordToEdit(String item)
	{
		if (item == null)
		{
			m_ActiveRecord = new BibTeXRecord();
			m_Edit.setContents(m_ActiveRecord);
			m_Edit.validate();
			m_Key.setText("");
			return;
		}
		
		if (m_RAFile != null)
		{
			if (m_Index.containsKey(item))
			{
				long pos = Long.valueOf(((String[])m_Index.get(item))[FILE_POS]).longValue();
				
				try
				{
					m_RAFile.seek(pos);
					m_ActiveRecord = new BibTeXRecord();
					m_ActiveRecord.read(m_RAFile);
					m_Edit.setContents(m_ActiveRecord);
					// The active record is taken back from the editor, so processEntryUpdate later
					// compares the editor's record with the editor's own form of it.
					m_ActiveRecord = m_Edit.getBibTeXRecord();
				
					if (m_ActiveRecord.containsKey("CROSSREF"))
					{
						String key =  ((BibTeXField)(m_ActiveRecord.get("CROSSREF"))).getBareText(); 
				
						if (m_Index.containsKey(key))
						{
							pos = Long.valueOf(((String[])m_Index.get(key))[FILE_POS]).longValue();
							m_RAFile.seek(pos);
							BibTeXRecord xref = new BibTeXRecord();
							xref.read(m_RAFile);
							m_Edit.setCrossReference(xref);
						}
					}
				
					m_Edit.validate();
				}
				catch (IOException e) { OKDialog.createOKDialog("Attempting to read record:\n" + e.toString()); }
			}
		
			m_Key.setText(m_ActiveRecord.getKey());
		}
	}
	
	/**
	 * Selects the first row equal to item. List.select fires no ItemEvent, so callers load the
	 * record themselves; in single mode it also drops the previous selection.
	 */
	public void selectInList(List list, String item)
	{
		for (int i = 0; i < list.getItemCount(); i++)
			if (list.getItem(i).equals(item))
			{
				if (list.isIndexSelected(i) == false)
					list.select(i);
				
				return;			// break out as soon as the item is found.
			}
	}

	/**
	 * Rebuilds the Cite menu from space-separated command names, each given a leading backslash;
	 * e.g. "cite citep" gives \cite and \citep. MenuBar.add appends at the end, so the bar's last
	 * menu and the Window menu are taken off and put back after the new Cite menu, leaving Window
	 * last.
	 */
	public void setCiteMenu(String options)
	{
		int count = getMenuBar().getMenuCount();
		Menu search = getMenuBar().getMenu(count - 1);

		getMenuBar().remove(m_FilesMenu);
		getMenuBar().remove(search);
		getMenuBar().remove(m_CiteMenu);

		m_CiteMenu = new Menu("Cite");
		MenuItem mi;
		StringTokenizer st = new StringTokenizer(options);
		
		while (st.hasMoreTokens())
		{
			mi = new MenuItem("\\" + st.nextToken());
			mi.addActionListener(this);	
			m_CiteMenu.add(mi);
		}
		
		getMenuBar().add(m_CiteMenu);
		getMenuBar().add(search);
		getMenuBar().add(m_FilesMenu);
		 
	}
	
	public static void setDebug(boolean flag)
	{
		m_Debug = flag;
	}
	
	/**
	 * Refills the list in sorted order from the index's keys and loads the first key through
	 * itemStateChanged, which runs processEntryUpdate; an empty index blanks the editor.
	 */
	public void setKeyList(Hashtable index)
	{
		m_Keys.removeAll();
		Enumeration enumeration = index.keys();
		
		while (enumeration.hasMoreElements())
			addItemByOrder(m_Keys,(String)enumeration.nextElement());

		if (m_Keys.getItemCount() > 0)
		{
			m_Keys.select(0);
			itemStateChanged(new ItemEvent(m_Keys,ItemEvent.ITEM_STATE_CHANGED,null,ItemEvent.SELECTED));
		}
		else
		{
			m_ActiveRecord = new BibTeXRecord();
			m_Edit.setContents(m_ActiveRecord);
			m_Edit.validate();
		}
		
		this.validate();
	}

	/**
	 * Same as the index version, but for an array of keys such as the search dialog returns; the
	 * index itself is not changed.
	 */
	public void setKeyList(String[] list)
	{
		m_Keys.removeAll();

		for (int i = 0; i < list.length; i++)
			addItemByOrder(m_Keys,list[i]);

		if (m_Keys.getItemCount() > 0)
		{
			m_Keys.select(0);
			itemStateChanged(new ItemEvent(m_Keys,ItemEvent.ITEM_STATE_CHANGED,null,ItemEvent.SELECTED));
		}
		else
		{
			m_ActiveRecord = new BibTeXRecord();
			m_Edit.setContents(m_ActiveRecord);
			m_Edit.validate();
		}

		this.validate();
	}

	/**
	 * Swaps in the Window menu shared across the program and keeps it last on the bar.
	 */
	public void setWindowMenu(Menu men)
	{
		getMenuBar().remove(m_FilesMenu);
		m_FilesMenu = men;
		getMenuBar().add(m_FilesMenu);
	}
	
	/**
	 * Keeps the command before the first '{' and puts the selected keys between the braces,
	 * separated by commas, in list order. Example: \citep{x} with a and b selected becomes
	 * \citep{a,b}; with nothing selected it becomes \citep{}.
	 */
	public void updateCiteDisplay()
	{
		String[] keys = m_Keys.getSelectedItems();
		String cite = m_CiteText.getText();
		cite = cite.substring(0,cite.indexOf("{"));
		StringBuffer sb = new StringBuffer(cite + "{");
		
		if (keys.length > 0)
		{
			sb.append(keys[0]);
	
			for (int i = 1; i < keys.length; i++)
				sb.append("," + keys[i]);
		}
		
		sb.append("}");
		m_CiteText.setText(sb.toString());
	}

	/**
	 * Adds each field name of rec that is not yet in m_Fields. The name is searched with a space
	 * on each side to avoid partial matches: " TITLE " is not found inside " BOOKTITLE ", so TITLE
	 * still gets added.
	 */
	public void updateFieldList(BibTeXRecord rec)
	{
		Enumeration enumeration = rec.keys();
		
		while (enumeration.hasMoreElements())
		{
			String field = (String)enumeration.nextElement();
			
			if (m_Fields.indexOf(" " + field + " ") < 0)
				m_Fields += field + " ";
		}
	}

	/**
	 * Same rule for the record's type.
	 */
	public void updateTypeList(BibTeXRecord rec)
	{
		String type = rec.getType();
		
		if (m_Types.indexOf(" " + type + " ") < 0)
			m_Types += type + " ";
	}

	/**
	 * Writes the .bdx that readIndex reads, walking the chain from initialEntry so the lines come
	 * out in file order.
	 */
	public void writeIndex()
	{
		// An empty index deletes the .bib file itself and writes no index.
		if (m_Index.size() == 0)
		{
			m_File.delete();
			return;
		}
		
		String EOLN = System.getProperty("line.separator");
		String iName = m_File.getAbsolutePath().substring(0,m_File.getAbsolutePath().length() - 4) + ".bdx";
		File iFile = new File(iName);
		
		try
		{
			FileWriter fw = new FileWriter(iFile);

			fw.write(m_File.getName() + EOLN);
			fw.write(String.valueOf(m_File.length()) + EOLN);
			fw.write(String.valueOf(m_File.lastModified()) + EOLN);
			fw.write(m_Fields + EOLN);
			fw.write(m_Types + EOLN);
			
			boolean flag = true;
			String key = initialEntry(m_Index);
		
			while (flag)
			{
				String[] data = (String[])m_Index.get(key);
				fw.write(key + " " + data[FILE_POS] + " " + data[LAST_POS] + " " + data[NEXT_POS] + EOLN);
				key = data[NEXT_POS];
				
				if (key == null)
					flag = false;
			}
			
			fw.close();
		}
		catch (IOException e) { OKDialog.createOKDialog("Attempting to write index:\n" + e.toString()); }
	}		

	/**
	 * Appends rec at the end of the file and links it as the new tail of the chain. When rec has a
	 * CROSSREF, the target is then erased and written again after it, with a BOOKTITLE copied from
	 * its TITLE if it has none, so the target follows its referrers. Afterwards m_ActiveRecord is
	 * the last record written, and any CROSSREF target must already be in the index.
	 */
	public void writeRecord(BibTeXRecord rec)
	{
		try
		{
			BibTeXRecord xref = null;
			
			if (rec.containsKey("CROSSREF"))
			{
				String lab = ((BibTeXField)(rec.get("CROSSREF"))).getBareText();
				long pos = Long.valueOf(((String[])m_Index.get(lab))[FILE_POS]).longValue();
				m_RAFile.seek(pos);
				xref = new BibTeXRecord();
				xref.read(m_RAFile);
			}
			
			long end = m_RAFile.length();
			m_RAFile.seek(end);
			rec.write(m_RAFile);
			// Reading the appended record back from the old end gives m_ActiveRecord the key and
			// start offset used for the new index entry.
			m_RAFile.seek(end);
			m_ActiveRecord = new BibTeXRecord();
			m_ActiveRecord.read(m_RAFile);
			// finalEntry still returns the old tail, because the new key is not yet in the index.
			String finRec = finalEntry(m_Index);
			
			if (finRec != null)
			{
				String[] data = (String[])m_Index.get(finRec);
				data[NEXT_POS] = m_ActiveRecord.getKey();
			}

			String[] data = new String[3];
			data[NEXT_POS] = null;
			data[LAST_POS] = finRec;
			finRec = m_ActiveRecord.getKey();
			data[FILE_POS] = String.valueOf(m_ActiveRecord.getRecordStart());
			m_Index.put(finRec,data);
			addItemByOrder(m_Keys,finRec);
			updateFieldList(m_ActiveRecord);
			updateTypeList(m_ActiveRecord);
			
			if (xref != null)
			{
				// Deleting the target unlinks it and blanks the editor, and the recursive call
				// appends it as the new tail.
				deleteRecord(xref.getKey());
				
				if ((xref.containsKey("BOOKTITLE") == false) && xref.containsKey("TITLE"))
				{
					BibTeXField bf = new BibTeXField("BOOKTITLE",((BibTeXField)(xref.get("TITLE"))).getText());
					xref.put("BOOKTITLE",bf);
				}

				writeRecord(xref);
			}
		}
		catch (IOException e) { OKDialog.createOKDialog("Attempting to write record:\n" + e.toString()); }
	}
}
