/*
 * Provides an AWT panel for editing one BibTeX-style bibliography record. A top row picks the
 * entry type, key, custom type name and cross-reference key. Below it, a scrolling pane shows one
 * text field per required and optional field of that type, plus free-form text areas for any other
 * fields. Per-type field specs in m_ReqList and m_OptList drive both layout and validation;
 * changing the type moves existing text into the new type's fields through updateType, then
 * redraws through buildRecordPane. Values are read back by copyDataValues into m_Holding, which
 * getBibTeXRecord, getRecordString and the other getters format or copy.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Listens to its own widgets: item events from the type choice and the extra-field list, and text
 * events from the extra-field name box and the shown extra area; action events are only logged.
 */
public class EditPanel extends Panel implements ActionListener, ItemListener,
		TextListener {
	
	/**
	 * Field name to TextField for the current type's required fields, filled by addTextFields from
	 * the m_ReqList spec, so every name in that spec has an entry.
	 */
	private Hashtable m_Required;
	/**
	 * Field name to TextField for the current type's optional fields, filled the same way from the
	 * m_OptList spec.
	 */
	private Hashtable m_Optional;
	/**
	 * Field name to TextArea for every field outside both specs; names are upper case, and the map
	 * can hold empty areas created while a name is being typed.
	 */
	private Hashtable m_Extra;
	
	/**
	 * Type name to a comma-separated field spec; A/B means exactly one of A and B must be filled
	 * and A*B means at least one, as checkEntry enforces.
	 */
	private Hashtable m_ReqList;
	private Hashtable m_OptList;
	/**
	 * Type name to help text; its keys are the set of known types offered by the type choice and
	 * checked against custom type names.
	 */
	private Hashtable m_HelpList;
	/**
	 * Scratch map of field name to non-empty text, refilled by copyDataValues, and by setContents
	 * before it is split into the widget maps.
	 */
	private Hashtable m_Holding;
	private String m_Type;
	private String m_Key;
	private String m_CrossRef;
	/**
	 * Comment block attached to records built by getBibTeXRecord; setContents replaces it with the
	 * loaded record's preamble.
	 */
	private String m_Preamble;
	/**
	 * Static, so it is shared by every panel; each constructor resets it to false, so setDebug
	 * only takes effect after construction.
	 */
	private static boolean m_Debug = false;
	Label m_HelpLabel;
	Choice m_TypeChoice;
	List m_ExtraList;
	TextField m_CrossRefField;
	TextField m_KeyField;
	TextField m_CustomField;
	TextField m_ExtraField;
	Button m_ExtraButton;
	TextArea m_ExtraArea;
	ScrollPane m_RecordPane;
	Panel m_RecordPanel;
	Object m_RecordList = null;
	Object m_Record = null;
	/**
	 * Platform line separator, used in the preamble and between the fields written by
	 * getRecordString.
	 */
	String m_EOLN = System.getProperty("line.separator");
	/**
	 * Bare-text values of the cross-referenced record; a field whose text equals one of these is
	 * treated as inherited and dropped on type changes, on removal and in getBibTeXRecord.
	 */
	Hashtable m_CrossRefHash;
	BibTeXRecord m_InitialRec;

	/**
	 * Order matters here: setDefaultTypes must fill the type tables before updateType and
	 * makeTopPanel read them. updateType runs before the top-panel widgets exist, which is why it
	 * checks m_CrossRefField for null and why its setCrossReference call must receive null.
	 */
	EditPanel() {

		m_Debug = false;
		setDefaultTypes();
		setLayout(new BorderLayout());
		setBackground(Color.lightGray);
		m_Required = new Hashtable();
		m_Optional = new Hashtable();
		m_Extra = new Hashtable();
		
		m_Type = "ARTICLE";
		m_Key = "";
		m_Preamble = new StringBuffer("%").append(m_EOLN).append(
				"%JavaBib Record").append(m_EOLN).append("%").append(m_EOLN)
				.toString();
		// With all three maps empty, this creates empty fields for ARTICLE: four required and four
		// optional TextFields, and no extras.
		updateType(m_Type);

		add(makeTopPanel(), "North");

		m_RecordPane = new ScrollPane(ScrollPane.SCROLLBARS_ALWAYS);
		m_RecordPanel = new Panel();
		m_RecordPane.add(m_RecordPanel);
		add(m_RecordPane, "Center");
		buildRecordPane();
	}

	public void actionPerformed(ActionEvent e) {

		debug(e.toString());
		e.getActionCommand();
	}

	public void addCrossRefFocusListener(FocusListener list) {

		if (m_CrossRefField != null) {
			m_CrossRefField.addFocusListener(list);
		}
	}

	/**
	 * Inserts item before the first entry that sorts after it by String.compareTo, which is
	 * case-sensitive, so a sorted list stays sorted; an equal entry does not stop the scan, so a
	 * duplicate goes after it. Example: with AUTHOR and YEAR present, NOTE stops at pos 1 and
	 * lands between them. After an insert, pos is below the grown count, so the append test cannot
	 * add the item twice.
	 */
	public void addItemByOrder(Choice ch, String item) {

		int pos;

		if (ch.getItemCount() > 0) {
			for (pos = 0; pos < ch.getItemCount(); pos++) {
				if (((ch.getItem(pos)).compareTo(item)) > 0) {
					ch.insert(item, pos);
					break;
				}
			}
			if (pos == ch.getItemCount()) {
				ch.addItem(item);
			}
		} else {
			ch.addItem(item);
		}
	}

	/**
	 * Same ordered insertion as the Choice version, applied to the extra-field list.
	 */
	public void addItemByOrder(List li, String item) {

		int pos;

		if (li.getItemCount() > 0) {
			for (pos = 0; pos < li.getItemCount(); pos++) {
				if (((li.getItem(pos)).compareTo(item)) > 0) {
					li.addItem(item, pos);
					break;
				}
			}
			if (pos == li.getItemCount()) {
				li.addItem(item);
			}
		} else {
			li.addItem(item);
		}
	}

	public void addKeyFocusListener(FocusListener list) {

		if (m_KeyField != null) {
			m_KeyField.addFocusListener(list);
		}
	}

	/**
	 * Turns every remaining entry of fromHash into a white 8-row, 72-column TextArea holding its
	 * text and removes it from fromHash. When called after addTextFields, it therefore takes every
	 * field the type's specs did not claim.
	 */
	private void addTextAreas(Hashtable fromHash, Hashtable toHash) {

		String name;
		for (Enumeration enuma = fromHash.keys(); enuma.hasMoreElements();) {
			name = (String) enuma.nextElement();

			toHash.put(name, new TextArea((String) fromHash.get(name), 8, 72,
					TextArea.SCROLLBARS_BOTH));
			((TextArea) toHash.get(name)).setBackground(Color.white);
			fromHash.remove(name);
		}
	}

	/**
	 * Creates one 72-column TextField per spec name, filled from fromHash when present and empty
	 * otherwise, and removes each claimed name so addTextAreas does not also get it. A null spec,
	 * as for a custom type, adds nothing; an empty spec such as MISC's required list yields no
	 * tokens.
	 */
	private void addTextFields(Hashtable fromHash, Hashtable toHash,
			String list) {

		String name;
		StringTokenizer tokens;

		if (list != null) {
			// Alternatives ("A/B", "A*B") each get their own field.
			tokens = new StringTokenizer(list, "*/, ");
			while (tokens.hasMoreTokens()) {
				name = tokens.nextToken();
				if (fromHash.containsKey(name)) {
					toHash.put(name, new TextField((String) fromHash.get(name),
							72));
				} else {
					toHash.put(name, new TextField("", 72));
				}
				((TextField) toHash.get(name)).setBackground(Color.white);
				fromHash.remove(name);
			}
		}
	}

	/**
	 * Rebuilds the record pane from scratch out of the current maps. Callers must first fill
	 * m_Required and m_Optional for m_Type, because buildTextFieldBlock looks up each spec name in
	 * them. One GridBagConstraints object is shared by all three blocks, so each block sets the
	 * fields it relies on.
	 */
	public void buildRecordPane() {

		m_RecordPanel.removeAll();
		GridBagLayout gb = new GridBagLayout();
		m_RecordPanel.setLayout(gb);
		GridBagConstraints gc = new GridBagConstraints();
		buildTextFieldBlock(m_RecordPanel, gb, gc, (String) m_ReqList
				.get(m_Type), "********** REQUIRED **********", m_Required);
		buildTextFieldBlock(m_RecordPanel, gb, gc, (String) m_OptList
				.get(m_Type), "********** OPTIONAL **********", m_Optional);
		buildTextAreaBlock(m_RecordPanel, gb, gc,
				"********** EXTRA **********", m_Extra);
	}

	/**
	 * Lays out a heading, then a name box above a four-row list of extra fields, then the text
	 * area of the selected extra. The list is rebuilt, sorted, from hash on every call. With no
	 * extras, a fresh hidden empty area holds the slot, so later code always has an m_ExtraArea to
	 * swap out.
	 */
	private void buildTextAreaBlock(Panel p, GridBagLayout gb,
			GridBagConstraints gc, String label, Hashtable hash) {

		String item;
		String name;

		Label lab = new Label(label);
		gc.gridwidth = GridBagConstraints.REMAINDER;
		gc.gridheight = GridBagConstraints.RELATIVE;
		gb.setConstraints(lab, gc);
		p.add(lab);

		Panel butPan = new Panel(new BorderLayout());
		m_ExtraList = new List(4);
		m_ExtraList.setBackground(Color.lightGray);

		for (Enumeration e = hash.keys(); e.hasMoreElements();) {
			name = (String) e.nextElement();
			addItemByOrder(m_ExtraList, name);
		}

		m_ExtraField = new TextField(10);
		m_ExtraField.addTextListener(this);
		m_ExtraField.setBackground(Color.white);

		m_ExtraList.addItemListener(this);
		butPan.add(m_ExtraField, "North");
		butPan.add(m_ExtraList, "Center");
		gc.gridwidth = GridBagConstraints.RELATIVE;
		gc.gridheight = GridBagConstraints.REMAINDER;
		gc.anchor = GridBagConstraints.NORTH;
		gb.setConstraints(butPan, gc);
		p.add(butPan);

		// The area shown before leaves with its listener, so no area collects one per rebuild.
		if (m_ExtraArea != null) {
			m_ExtraArea.removeTextListener(this);
		}
		m_ExtraArea = new TextArea(8, 72);
		m_ExtraArea.addTextListener(this);
		m_ExtraArea.setBackground(Color.white);
		m_ExtraArea.setVisible(false);
		gc.gridwidth = GridBagConstraints.REMAINDER;
		gc.gridheight = GridBagConstraints.REMAINDER;
		gc.anchor = GridBagConstraints.CENTER;
		gb.setConstraints(m_ExtraArea, gc);
		// Any stale selection is cleared before index 0 is selected, so the shown area belongs to
		// the alphabetically first extra name.
		if (m_ExtraList.getItemCount() > 0) {
			if (m_ExtraList.getSelectedIndex() >= 0) {
				m_ExtraList.deselect(m_ExtraList.getSelectedIndex());
			}
			m_ExtraList.select(0);
			item = m_ExtraList.getSelectedItem();
			// The shown area becomes the map's own TextArea for that name, so edits in it go
			// straight into m_Extra.
			m_ExtraArea = (TextArea) m_Extra.get(item);
			m_ExtraArea.addTextListener(this);
			m_ExtraField.setText(item);
			debug(new StringBuffer().append("TextArea ").append(item).append(new StringBuffer(":").append(m_Extra.get(item)).toString()).toString());
			m_ExtraArea.setVisible(true);
		}
		p.add(m_ExtraArea);
	}

	/**
	 * Adds a heading and, for each spec name, a row holding a button labelled with the name and
	 * the matching TextField. Nothing is drawn when the type has no spec, as for custom types, or
	 * when the map is empty.
	 */
	private void buildTextFieldBlock(Panel p, GridBagLayout gb,
			GridBagConstraints gc, String order, String label, Hashtable hash) {

		if (order == null) {
			return;
		}

		if (hash.isEmpty()) {
			return;
		}

		Label lab = new Label(label);
		gc.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(lab, gc);
		p.add(lab);

		String name;
		String separator = "";
		// Delimiters are returned as tokens, so any one-character token counts as a separator and
		// is remembered for the next name. For AUTHOR/EDITOR, TITLE the tokens are AUTHOR, slash,
		// EDITOR, comma, space, TITLE, giving labels AUTHOR, or EDITOR and TITLE, because the
		// comma and space overwrite the slash.
		StringTokenizer orderTokens = new StringTokenizer(order, "*/, ", true);

		while (orderTokens.hasMoreTokens()) {
			name = orderTokens.nextToken();
			if (name.length() == 1) {
				separator = name;
				continue;
			}
			debug(new StringBuffer().append("Field name = ").append(name).toString());
			String butLab = "";

			if (separator.equals("/")) {
				butLab = new StringBuffer().append("or ").append(name).toString();
			} else if (separator.equals("*")) {
				butLab = new StringBuffer().append("and/or ").append(name).toString();
			} else {
				butLab = name;
			}

			Button bt = new Button(butLab);
			gc.fill = GridBagConstraints.BOTH;
			gc.gridwidth = GridBagConstraints.RELATIVE;
			gb.setConstraints(bt, gc);
			p.add(bt);

			TextField tf = (TextField) hash.get(name);
			gc.gridwidth = GridBagConstraints.REMAINDER;
			gb.setConstraints(tf, gc);
			p.add(tf);

		}
		// Reset so that this fill setting does not carry into the next block through the shared
		// constraints.
		gc.fill = GridBagConstraints.NONE;
	}

	/**
	 * Returns null when the entry is acceptable, otherwise a message for the first problem found.
	 * It checks for a missing key, then a bad custom type name, then the type's required-field
	 * rules in spec order. Custom types have no spec, so only the key and the type name are
	 * checked for them.
	 */
	public String checkEntry() {

		String token;
		String left;
		String right;
		int pos;
		String ret = null;

		String key = m_KeyField.getText();

		if (key.length() == 0) {
			return "Each record must contain a key.";
		}

		String type = m_TypeChoice.getSelectedItem();
		if (type.equals("OTHER")) {
			type = m_CustomField.getText();
			if (m_HelpList.containsKey(type)) {
				return "Custom type cannot be among list of known record types.";
			}
			if (type.length() == 0) {
				return "Custom type must be indicated.";
			}
		}

		if (m_ReqList.containsKey(type)) {
			// Splitting only on comma and space keeps alternatives such as AUTHOR/EDITOR as one
			// token, which the branches below split at the operator. Example: for BOOK with both
			// AUTHOR and EDITOR filled, the slash rule fails with Only one of AUTHOR or EDITOR may
			// contain text.
			StringTokenizer str = new StringTokenizer((String) m_ReqList
					.get(type), ", ");

			while (str.hasMoreTokens()) {
				token = str.nextToken();
				pos = token.indexOf('/');
				if (pos >= 0) {
					left = token.substring(0, pos);
					right = token.substring(pos + 1);
					if ((((TextField) m_Required.get(left)).getText().length() > 0)
							&& (((TextField) m_Required.get(right)).getText()
									.length() > 0)) {
						ret = new StringBuffer().append("Only one of ")
								.append(left).append(" or ").append(right)
								.append(" may contain text.").toString();
						return ret;
					} else if ((((TextField) m_Required.get(left)).getText()
							.length() == 0)
							&& (((TextField) m_Required.get(right)).getText()
									.length() == 0)) {
						ret = new StringBuffer().append("Either ").append(left)
								.append(" or ").append(right).append(
										" must contain text.").toString();
						return ret;
					}
				} else {
					pos = token.indexOf('*');
					if (pos >= 0) {
						left = token.substring(0, pos);
						right = token.substring(pos + 1);
						if ((((TextField) m_Required.get(left)).getText()
								.length() == 0)
								&& (((TextField) m_Required.get(right))
										.getText().length() == 0)) {
							ret = new StringBuffer().append("At least one of ")
									.append(left).append(" or ").append(right)
									.append(" must contain text.").toString();
							return ret;
						}
					} else if (((TextField) m_Required.get(token)).getText()
							.length() == 0) {
						ret = new StringBuffer().append("The field ")
								.append(token).append(" must contain an entry.")
								.toString();
						return ret;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Reads the top-panel widgets and all field widgets into m_Type, m_Key, m_CrossRef and a fresh
	 * m_Holding, leaving out empty fields. Every getter calls this first, so its result reflects
	 * what is on screen.
	 */
	private void copyDataValues() {
		m_Type = m_TypeChoice.getSelectedItem();
		m_CrossRef = m_CrossRefField.getText();
		m_Key = m_KeyField.getText();

		if (m_Type.equals("OTHER")) {
			m_Type = m_CustomField.getText().toUpperCase();
		}
		// Only (Xref) types keep a cross-reference, so a key left in the hidden cross-reference
		// box of another type is ignored.
		if (!m_Type.endsWith("(Xref)")) {
			m_CrossRef = "";
		}
		m_Holding = new Hashtable();
		if ((m_CrossRef.length() > 0)) {
			m_Holding.put("CROSSREF", m_CrossRef);
		}
		copyFromTextComponents(m_Required, m_Holding);
		copyFromTextComponents(m_Optional, m_Holding);
		copyFromTextComponents(m_Extra, m_Holding);
	}

	/**
	 * Copies the non-empty text of each widget into toHash and leaves fromHash untouched, unlike
	 * getFromTextComponents.
	 */
	private void copyFromTextComponents(Hashtable fromHash, Hashtable toHash) {

		String key;
		String txt;

		for (Enumeration e = fromHash.keys(); e.hasMoreElements();) {
			key = (String) e.nextElement();
			txt = ((TextComponent) fromHash.get(key)).getText();
			if (txt.length() > 0) {
				toHash.put(key, txt);
			}
		}
	}

	public static void debug(String msg) {

		if (m_Debug == true) {
			System.out.println(new StringBuffer().append("EditPanel:").append(msg).toString());
		}
	}

	public BibTeXRecord getBibTeXRecord() {

		copyDataValues();
		BibTeXRecord rec = new BibTeXRecord();
		if (m_Type.endsWith("(Xref)")) {
			rec.setType(new StringBuffer().append("@").append(m_Type.substring(0, (m_Type.length() - 6))).toString());
		} else {
			rec.setType(new StringBuffer().append("@").append(m_Type).toString());
		}
		rec.setKey(m_Key);
		rec.setPreamble(m_Preamble);
		rec.setBareData(m_Holding);
		if (rec.containsKey("CROSSREF")) {
			if ((m_CrossRefHash != null) && (m_CrossRefHash.size() > 0)) {
				String key;
				for (Enumeration e = m_CrossRefHash.keys(); e.hasMoreElements();) {
					key = (String) e.nextElement();
					if (rec.containsKey(key)) {
						if (((BibTeXField) rec.get(key)).getBareText().equals(
								m_CrossRefHash.get(key))) {
							rec.remove(key);
						}
					}
				}
			}
		}
		m_Holding = new Hashtable();
		return rec;
	}

	public TextField getCrossRefTextField() {
		return m_CrossRefField;
	}

	/**
	 * Moves text out of a widget map: non-empty text goes to toHash, and every entry, empty or
	 * not, is removed from fromHash. updateType and removeCrossReference use this to empty the
	 * maps before addTextFields refills them, which is how typed text survives a rebuild and empty
	 * fields vanish.
	 */
	private void getFromTextComponents(Hashtable fromHash, Hashtable toHash) {

		String key;
		String txt;
		for (Enumeration e = fromHash.keys(); e.hasMoreElements();) {
			key = (String) e.nextElement();
			txt = ((TextComponent) fromHash.get(key)).getText();
			if (txt.length() > 0) {
				toHash.put(key, txt);
			}
			fromHash.remove(key);
		}
	}

	public TextField getKeyTextField() {
		return m_KeyField;
	}

	/**
	 * Returns a new map of field name to text, including CROSSREF when set, so callers can add or
	 * remove keys without changing m_Holding.
	 */
	public Hashtable getRecordFields() {

		copyDataValues();
		Hashtable hash = new Hashtable();
		String key;
		for (Enumeration e = m_Holding.keys(); e.hasMoreElements();) {
			key = (String) e.nextElement();
			hash.put(key, m_Holding.get(key));
		}
		return hash;
	}

	public String getRecordKey() {
		copyDataValues();
		return m_Key;
	}

	public String getRecordString() {

		copyDataValues();
		String type = new String();
		String field = new String();
		String fields = new String();
		StringTokenizer st;

		if (m_Type.endsWith("(Xref)")) {
			type = m_Type.substring(0, (m_Type.length() - 6));
		} else {
			type = m_Type;
		}

		if (m_ReqList.containsKey(m_Type)) {
			fields = (String) m_ReqList.get(m_Type);
		}
		if (m_OptList.containsKey(m_Type)) {
			fields = new StringBuffer().append(fields).append(" ").append((String) m_OptList.get(m_Type)).toString();
		}

		Hashtable copy = new Hashtable();
		for (Enumeration e = m_Holding.keys(); e.hasMoreElements();) {
			field = (String) e.nextElement();
			copy.put(field, m_Holding.get(field));
		}
		StringBuffer ret = new StringBuffer(new StringBuffer().append("@").append(type).append("(").append(m_Key).toString());

		if (copy.containsKey("CROSSREF")) {
			ret.append(new StringBuffer().append(",").append(m_EOLN).append(
					"    CROSSREF = {").append(m_CrossRef).append("}").toString());
			copy.remove("CROSSREF");
		}

		// Splitting on comma and space keeps alternatives such as VOLUME/NUMBER joined; that token
		// matches no field name, so those fields are written by the final loop instead.
		st = new StringTokenizer(fields, ", ");

		while (st.hasMoreTokens()) {
			field = st.nextToken();
			if (copy.containsKey(field)) {
				ret.append(new StringBuffer().append(",").append(m_EOLN).append("   ").append(field).append(" = {").append(copy.get(field)).append("}").toString());
			}
			// Removing each spec field here keeps the final loop from writing it a second time.
			copy.remove(field);
		}

		for (Enumeration f = copy.keys(); f.hasMoreElements();) {
			field = (String) f.nextElement();
			ret.append(new StringBuffer().append(",").append(m_EOLN).append("    ").append(field).append(" = {").append(copy.get(field)).append("}").toString());
		}

		ret.append(new StringBuffer().append(m_EOLN).append(")").append(m_EOLN).toString());
		return ret.toString();
	}

	public String getRecordType() {

		copyDataValues();
		return m_Type;
	}

	/**
	 * Handles the two item sources. For the type choice, OTHER takes its type from the custom
	 * field, and updateType must run before buildRecordPane because it regroups the text into the
	 * maps the pane is drawn from. For the extra list, the selected field's area replaces the
	 * shown one.
	 */
	public void itemStateChanged(ItemEvent e) {

		debug(e.toString());
		String item;
		GridBagLayout gb;
		GridBagConstraints gc;

		if ((e.getItemSelectable()).equals(m_TypeChoice)) {
			debug("Caught ItemEvent at m_TypeChoice");
			item = m_TypeChoice.getSelectedItem();
			if (item.equals("OTHER")) {
				m_Type = m_CustomField.getText();
			} else {
				m_Type = item;
			}
			setTopPanel(item);
			updateType(m_Type);
			buildRecordPane();
			validate();
		}

		if ((e.getItemSelectable()).equals(m_ExtraList)) {
			debug("Caught ItemEvent at m_ExtraList");
			item = m_ExtraList.getSelectedItem();
			gb = (GridBagLayout) m_RecordPanel.getLayout();
			// Constraints are read from the outgoing area before it is removed, so the incoming
			// area takes the same grid slot.
			gc = gb.getConstraints(m_ExtraArea);
			m_RecordPanel.remove(m_ExtraArea);
			// Only the shown area keeps this panel as its text listener; textValueChanged relies
			// on m_ExtraArea being the event source when it keeps the list up to date.
			m_ExtraArea.removeTextListener(this);
			m_ExtraArea = (TextArea) m_Extra.get(item);
			m_ExtraArea.addTextListener(this);
			m_ExtraField.setText(item);
			gb.setConstraints(m_ExtraArea, gc);
			m_RecordPanel.add(m_ExtraArea);
			validate();
		}
	}

	/**
	 * Builds a four-column grid of label and control pairs for type, key, custom type and
	 * cross-reference key, above a help line. The type choice lists the known types sorted, with
	 * OTHER appended last. A current type not in m_HelpList selects OTHER and is shown in the
	 * custom box. setTopPanel is called only after all three widgets it changes exist.
	 */
	private Panel makeTopPanel() {

		Label lab = null;

		Panel midPan = new Panel(new GridLayout(0, 4));

		lab = new Label("Type:");
		lab.setAlignment(Label.RIGHT);
		midPan.add(lab);

		m_TypeChoice = new Choice();
		String item;
		for (Enumeration e = m_HelpList.keys(); e.hasMoreElements();) {
			item = (String) e.nextElement();
			addItemByOrder(m_TypeChoice, item);
		}
		m_TypeChoice.addItem("OTHER");
		if (m_HelpList.containsKey(m_Type)) {
			m_TypeChoice.select(m_Type);
		} else {
			m_TypeChoice.select("OTHER");
		}
		m_TypeChoice.addItemListener(this);
		midPan.add(m_TypeChoice);

		lab = new Label("Key:");
		lab.setAlignment(Label.RIGHT);
		midPan.add(lab);

		m_KeyField = new TextField(m_Key, 10);
		m_KeyField.setBackground(Color.white);
		midPan.add(m_KeyField);

		lab = new Label("Custom:");
		lab.setAlignment(Label.RIGHT);
		midPan.add(lab);

		m_CustomField = new TextField(10);
		m_CustomField.setBackground(Color.white);
		if (m_TypeChoice.getSelectedItem().equals("OTHER")) {
			m_CustomField.setText(m_Type);
		}
		midPan.add(m_CustomField);

		lab = new Label("CrossRef:");
		lab.setAlignment(Label.RIGHT);
		midPan.add(lab);

		m_CrossRefField = new TextField(10);
		m_CrossRefField.setBackground(Color.white);
		midPan.add(m_CrossRefField);

		Panel botPan = new Panel(new GridLayout(1, 1));
		m_HelpLabel = new Label((String) m_HelpList.get(m_Type));
		m_HelpLabel.setAlignment(Label.CENTER);
		botPan.add(m_HelpLabel);
		setTopPanel(m_TypeChoice.getSelectedItem());
		Panel topPan = new Panel(new BorderLayout());
		topPan.add("Center", midPan);
		topPan.add("South", botPan);
		return topPan;
	}

	/**
	 * Drops the cross-reference. Every field whose text still equals the referenced value is
	 * cleared, the stored values are forgotten, and the remaining text is regrouped into the field
	 * maps for the current type. Does nothing when no cross-reference values are held.
	 */
	public void removeCrossReference() {

		if (m_CrossRefHash == null) {
			return;
		}
		if (m_CrossRefHash.size() == 0) {
			return;
		}
		Hashtable storage = new Hashtable();
		getFromTextComponents(m_Required, storage);
		getFromTextComponents(m_Optional, storage);
		getFromTextComponents(m_Extra, storage);
		String item;
		for (Enumeration e = storage.keys(); e.hasMoreElements();) {
			item = (String) e.nextElement();
			if (m_CrossRefHash.containsKey(item)) {
				if (m_CrossRefHash.get(item).equals(storage.get(item))) {
					storage.remove(item);
				}
			}
		}
		m_CrossRefHash = null;

		addTextFields(storage, m_Required, (String) m_ReqList.get(m_Type));
		addTextFields(storage, m_Optional, (String) m_OptList.get(m_Type));
		addTextAreas(storage, m_Extra);
		validate();
	}

	/**
	 * Loads a record: field values become bare text, the preamble is kept for later output, and a
	 * leading @ is stripped from the type before the general overload runs.
	 */
	public void setContents(BibTeXRecord data) {

		String key;
		Hashtable hash = new Hashtable();
		for (Enumeration e = data.keys(); e.hasMoreElements();) {
			key = (String) e.nextElement();
			hash.put(key, ((BibTeXField) data.get(key)).getBareText());
		}
		m_Preamble = data.getPreamble();

		if (data.getType().startsWith("@")) {
			setContents(data.getType().substring(1), data.getKey(), hash);
		} else {
			setContents(data.getType(), data.getKey(), hash);
		}
	}

	/**
	 * Replaces the whole panel contents. Type and field names are upper-cased, and a type whose
	 * (Xref) variant is known uses that variant, so inbook becomes INBOOK(Xref). CROSSREF moves to
	 * the top box instead of staying a field. Earlier cross-reference values are forgotten, and
	 * the maps are rebuilt fresh, so no text from the previous record remains.
	 */
	public void setContents(String type, String key, Hashtable data) {
		m_Type = type.toUpperCase();
		if (m_HelpList.containsKey(new StringBuffer().append(m_Type).append("(Xref)").toString())) {
			m_Type = new StringBuffer().append(m_Type).append("(Xref)").toString();
		}
		m_KeyField.setText(key);
		m_CrossRefHash = null;
		m_Holding = new Hashtable();
		String name;
		for (Enumeration e = data.keys(); e.hasMoreElements();) {
			name = (String) e.nextElement();
			m_Holding.put(name.toUpperCase(), data.get(name));
		}

		if (m_Holding.containsKey("CROSSREF")) {
			m_CrossRefField.setText((String) m_Holding.get("CROSSREF"));
			m_Holding.remove("CROSSREF");
		} else {
			m_CrossRefField.setText("");
		}

		m_Required = new Hashtable();
		addTextFields(m_Holding, m_Required, (String) m_ReqList.get(m_Type));
		m_Optional = new Hashtable();
		addTextFields(m_Holding, m_Optional, (String) m_OptList.get(m_Type));
		m_Extra = new Hashtable();
		addTextAreas(m_Holding, m_Extra);
		// A type outside the known list selects OTHER, and setTopPanel then copies m_Type into the
		// custom box.
		if (m_HelpList.containsKey(m_Type)) {
			m_TypeChoice.select(m_Type);
			setTopPanel(m_Type);
		} else {
			m_TypeChoice.select("OTHER");
			setTopPanel("OTHER");
		}
		buildRecordPane();
	}

	/**
	 * Converts the cross-referenced record to bare-text values, then fills fields from them.
	 */
	public void setCrossReference(BibTeXRecord data) {

		String key;
		Hashtable hash = new Hashtable();
		for (Enumeration e = data.keys(); e.hasMoreElements();) {
			key = (String) e.nextElement();
			hash.put(key, ((BibTeXField) data.get(key)).getBareText());
		}
		setCrossReference(hash);
	}

	/**
	 * Fills empty required and optional fields from a cross-referenced record's values, and keeps
	 * those values so they can later be recognised as inherited. Fields that already hold text
	 * keep it, and extra areas are never filled. Null or empty input changes nothing. Ends by
	 * redrawing the pane.
	 */
	public void setCrossReference(Hashtable data) {

		String name;
		TextField field;

		if (data == null) {
			return;
		}
		if (data.size() == 0) {
			return;
		}
		if (!data.equals(m_CrossRefHash)) {
			m_CrossRefHash = data;
		}

		// Except for INBOOK, the child's BOOKTITLE comes from the parent's TITLE: an INPROCEEDINGS
		// pointing at proceedings titled X gets BOOKTITLE X, and its own TITLE is not filled from
		// the parent. The passed map is modified in place.
		if (!m_TypeChoice.getSelectedItem().startsWith("INBOOK")) {
			if (data.containsKey("TITLE")) {
				data.put("BOOKTITLE", data.get("TITLE"));
				data.remove("TITLE");
			}
		}

		for (Enumeration e = m_Required.keys(); e.hasMoreElements();) {
			name = (String) e.nextElement();
			if (data.containsKey(name)) {
				field = (TextField) m_Required.get(name);
				if (field.getText().equals("")) {
					field.setText((String) data.get(name));
				}
			}
		}
		for (Enumeration e = m_Optional.keys(); e.hasMoreElements();) {
			name = (String) e.nextElement();
			if (data.containsKey(name)) {
				field = (TextField) m_Optional.get(name);
				if (field.getText().equals("")) {
					field.setText((String) data.get(name));
				}
			}
		}
		buildRecordPane();
	}

	public static void setDebug(boolean flag) {

		m_Debug = flag;
	}

	/**
	 * Defines the known entry types. MISC has an empty required spec, so it draws no required
	 * block and checkEntry demands nothing of it beyond the key.
	 */
	private void setDefaultTypes() {

		m_ReqList = new Hashtable();
		m_OptList = new Hashtable();
		m_HelpList = new Hashtable();

		// Filling the required and optional field lists (includes help list).
		m_HelpList.put("ARTICLE", "article from a journal or magazine");
		m_ReqList.put("ARTICLE", "AUTHOR, TITLE, JOURNAL, YEAR");
		m_OptList.put("ARTICLE", "VOLUME, NUMBER, PAGES, MONTH");

		m_HelpList.put("BOOK", "book with a definite publisher");
		m_ReqList.put("BOOK", "AUTHOR/EDITOR, TITLE, PUBLISHER, YEAR");
		m_OptList.put("BOOK",
				"VOLUME/NUMBER, SERIES, ADDRESS, EDITION, MONTH, NOTE");

		m_HelpList.put("BOOKLET",
				"printed and bound work without the name of a publisher");
		m_ReqList.put("BOOKLET", "TITLE");
		m_OptList.put("BOOKLET", "AUTHOR, HOWPUBLISHED, ADDRESS, MONTH, YEAR, NOTE");

		m_HelpList.put("INBOOK(Xref)", "part of a book");
		m_ReqList.put("INBOOK(Xref)", "AUTHOR/EDITOR, TITLE, CHAPTER*PAGES, PUBLISHER, YEAR");
		m_OptList.put("INBOOK(Xref)",
				"VOLUME/NUMBER, SERIES, TYPE, ADDRESS, EDITION, MONTH, NOTE");

		m_HelpList.put("INCOLLECTION(Xref)",
				"part of a book with its own title");
		m_ReqList.put("INCOLLECTION(Xref)",
				"AUTHOR, TITLE, BOOKTITLE, PUBLISHER, YEAR");
		m_OptList.put("INCOLLECTION(Xref)",
				"EDITOR, VOLUME/NUMBER, SERIES, TYPE, "
						+ "CHAPTER, PAGES, ADDRESS, EDITION, MONTH, NOTE");

		m_HelpList.put("INPROCEEDINGS(Xref)", "article in conference proceedings");
		m_ReqList.put("INPROCEEDINGS(Xref)", "AUTHOR, TITLE, BOOKTITLE, YEAR");
		m_OptList
				.put("INPROCEEDINGS(Xref)",
						"EDITOR, VOLUME/NUMBER, SERIES, PAGES, ADDRESS, MONTH, "
								+ "ORGANIZATION, PUBLISHER, NOTE");

		m_HelpList.put("MANUAL", "techical documentation");
		m_ReqList.put("MANUAL", "TITLE");
		m_OptList.put("MANUAL",
				"AUTHOR, ORGANIZATION, ADDRESS, EDITION, MONTH, YEAR, NOTE");

		m_HelpList.put("MASTERSTHESIS", "Master's thesis");
		m_ReqList.put("MASTERSTHESIS", "AUTHOR, TITLE, SCHOOL, YEAR");
		m_OptList.put("MASTERSTHESIS", "TYPE, ADDRESS, MONTH, NOTE");

		m_HelpList.put("MISC", "doesn't fit under other categories");
		m_ReqList.put("MISC", "");
		m_OptList.put("MISC",
				"AUTHOR, TITLE, HOWPUBLISHED, MONTH, YEAR, NOTE");

		m_HelpList.put("PHDTHESIS", "Doctoral thesis");
		m_ReqList.put("PHDTHESIS", "AUTHOR, TITLE, SCHOOL, YEAR");
		m_OptList.put("PHDTHESIS", "TYPE, ADDRESS, MONTH, NOTE");

		m_HelpList.put("PROCEEDINGS", "conference proceedings");
		m_ReqList.put("PROCEEDINGS", "TITLE, YEAR");
		m_OptList.put("PROCEEDINGS",
				"EDITOR, VOLUME/NUMBER, SERIES, ADDRESS, MONTH, ORGANIZATION, "
						+ "PUBLISHER, NOTE");

		m_HelpList.put("TECHREPORT", "report published by school or institution");
		m_ReqList.put("TECHREPORT", "AUTHOR, TITLE, INSTITUTION, YEAR");
		m_OptList.put("TECHREPORT", "TYPE, NUMBER, ADDRESS, MONTH, NOTE");

		m_HelpList.put("UNPUBLISHED", "unpublished work with author and title");
		m_ReqList.put("UNPUBLISHED", "AUTHOR, TITLE, NOTE");
		m_OptList.put("UNPUBLISHED", "MONTH, YEAR");
	}

	/**
	 * Shows the cross-reference box only for (Xref) types and the custom-type box only for OTHER,
	 * copying a non-empty m_Type into the custom box. The help line is blank for anything not in
	 * m_HelpList, including OTHER.
	 */
	public void setTopPanel(String item) {

		if (item.endsWith("(Xref)")) {
			m_CrossRefField.setVisible(true);
		} else {
			m_CrossRefField.setVisible(false);
		}

		if (item.equals("OTHER")) {
			m_CustomField.setVisible(true);
			if (m_Type.length() > 0) {
				m_CustomField.setText(m_Type);
			}
		} else {
			m_CustomField.setVisible(false);
		}
		if (m_HelpList.containsKey(item)) {
			m_HelpLabel.setText((String) m_HelpList.get(item));
		} else {
			m_HelpLabel.setText("");
		}
	}

	/**
	 * Reacts to typing in the extra-field name box and in the shown extra area. The upper-cased
	 * name hides the area when it is blank or names a required or optional field, shows the area
	 * of an existing extra, or otherwise creates a new area. Focus returns to the name box so
	 * typing can continue after a swap.
	 */
	public void textValueChanged(TextEvent evt) {

		boolean focusFlag = false;
		GridBagLayout gb;
		GridBagConstraints gc;

		debug(evt.toString());
		String name = m_ExtraField.getText().toUpperCase();
		debug(name);

		if (evt.getSource().equals(m_ExtraField)) {
			if (name.equals("")) {
				debug("blank");
				m_ExtraArea.setVisible(false);
			} else if (m_Required.containsKey(name)
					|| m_Optional.containsKey(name)) {
				debug("elsewhere");
				focusFlag = true;
				m_ExtraArea.setVisible(false);
			} else if (m_Extra.containsKey(name)) {
				gb = (GridBagLayout) m_RecordPanel.getLayout();
				gc = gb.getConstraints(m_ExtraArea);
				m_RecordPanel.remove(m_ExtraArea);
				m_ExtraArea.removeTextListener(this);
				m_ExtraArea = (TextArea) m_Extra.get(name);
				m_ExtraArea.addTextListener(this);
				m_ExtraArea.setVisible(true);
				gb.setConstraints(m_ExtraArea, gc);
				m_RecordPanel.add(m_ExtraArea);
			} else {
				m_Extra.put(name, new TextArea(8, 72));
				((TextArea) m_Extra.get(name)).setBackground(Color.white);
				gb = (GridBagLayout) m_RecordPanel.getLayout();
				gc = gb.getConstraints(m_ExtraArea);
				m_RecordPanel.remove(m_ExtraArea);
				m_ExtraArea.removeTextListener(this);
				// Each keystroke in a new name creates an area, so the previous area is dropped
				// from m_Extra while it is still empty. Typing NOTE creates N, then NO, dropping
				// N, then NOT, dropping NO, then NOTE, dropping NOT.
				if (m_ExtraArea.getText().equals("")) {
					m_Extra.values().remove(m_ExtraArea);
				}
				m_ExtraArea = (TextArea) m_Extra.get(name);
				m_ExtraArea.addTextListener(this);
				gb.setConstraints(m_ExtraArea, gc);
				m_RecordPanel.add(m_ExtraArea);
			}
			if (!name.equals("")) {
				focusFlag = true;
			}
		}

		// The name box decides which entry an area event belongs to: emptying the area removes
		// that name from the list, and filling it adds the name in sorted order if absent.
		if (evt.getSource().equals(m_ExtraArea)) {
			if (m_ExtraArea.getText().equals("")) {
				debug("blank text area");
				if (name != null && !name.equals("")) {
					String[] extra = m_ExtraList.getItems();
					boolean flag = false;
					for (int i = 0; i < extra.length; i++) {
						if (extra[i].equals(name)) {
							flag = true;
						}
					}
					if (flag == true) {
						m_ExtraList.remove(name);
					}
				}
			} else {
				debug("text area not blank");
				String[] extra = m_ExtraList.getItems();
				boolean flag = false;
				for (int i = 0; i < extra.length; i++) {
					if (extra[i].equals(name)) {
						flag = true;
					}
				}
				if (flag == false) {
					addItemByOrder(m_ExtraList, name);
				}
			}
		}
		validate();
		if (focusFlag) {
			m_ExtraField.requestFocus();
		}
	}

	/**
	 * Goes through getRecordString, so it also refreshes m_Holding and the stored type, key and
	 * cross-reference from the widgets.
	 */
	public String toString() {

		return new StringBuffer().append("EditPanel:").append(m_EOLN).append(getRecordString()).toString();
	}

	/**
	 * Switches to newType while keeping typed text. All widgets are emptied into storage, values
	 * equal to the cross-referenced ones are dropped as inherited, the new specs claim their names
	 * as text fields, and everything else becomes an extra area. Example: with TITLE and JOURNAL
	 * typed under ARTICLE, switching to BOOK keeps TITLE as a required field and makes JOURNAL an
	 * extra. Leaving an (Xref) type clears the cross-reference.
	 */
	private void updateType(String newType) {

		String item;
		m_Type = newType;
		Hashtable storage = new Hashtable();
		getFromTextComponents(m_Required, storage);
		getFromTextComponents(m_Optional, storage);
		getFromTextComponents(m_Extra, storage);

		if (m_CrossRefHash != null) {
			for (Enumeration e = storage.keys(); e.hasMoreElements();) {
				item = (String) e.nextElement();
				if (m_CrossRefHash.containsKey(item)) {
					if (storage.get(item).equals(m_CrossRefHash.get(item))) {
						storage.remove(item);
					}
				}
			}
		}

		if (!m_Type.endsWith("(Xref)")) {
			m_CrossRef = "";
			m_CrossRefHash = null;
			if (m_CrossRefField != null) {
				m_CrossRefField.setText("");
			}
		}

		addTextFields(storage, m_Required, (String) m_ReqList.get(m_Type));
		addTextFields(storage, m_Optional, (String) m_OptList.get(m_Type));
		addTextAreas(storage, m_Extra);
		// With m_CrossRefHash null, as for any non-(Xref) type, this returns at once; otherwise it
		// refills empty fields and redraws the pane.
		setCrossReference(m_CrossRefHash);
	}
}
