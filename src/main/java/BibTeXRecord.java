/*
 * Parses one BibTeX entry, character by character, from a RandomAccessFile or a Reader, keeps its
 * fields as BibTeXField values keyed by field name, and writes the entry back out. Reading goes
 * through a small state machine in addChar: first the preamble text before '@', then the type up
 * to '(' or '{', then the key up to ',' or '='. After that, BibTeXField objects read fields until
 * one reports the end of the record. Static tables of field names per entry type, shared by all
 * instances, fix the field order that toString writes. A static unicode flag picks two-byte or
 * one-byte character I/O for every file read, write and erase. The contains methods match this
 * record against a query record whose key or first field holds the search text.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/*
 This is one record from a BibTeX formatted reference file.

 Maintains a Hashtable of its BibTeXFields.
 */
public class BibTeXRecord extends Hashtable {
    /**
     * Field-name lists per entry type, keyed by the type including '@'. Each value is
     * space-separated names, and '/' joins alternatives such as AUTHOR/EDITOR.
     */
    private static Hashtable m_hRequired;
    private static Hashtable m_hOptional;
    private static Hashtable m_hCrossRef;
    
    /**
     * Checked by prepareHash before it builds the three tables.
     */
    private static boolean m_bStarted = false;
    /**
     * When true, RandomAccessFile I/O uses readChar/writeChar, two bytes per char. When false it
     * uses one byte per char, and write(int) keeps only the low 8 bits.
     */
    private static boolean unicode = false;
    
    /**
     * The citation key, or the abbreviation name when m_bIsAbb is set.
     */
    String m_sKey;
    /**
     * Everything before the entry's '@', including comment lines, so it can be written out again
     * in front of the entry.
     */
    String m_sPreamble;
    /**
     * True until the first '@' outside a '%' comment is seen.
     */
    boolean m_bPreamble;
    String m_sType;
    /**
     * True between the '@' and the '(' or '{' that opens the body.
     */
    boolean m_bType;
    StringBuffer buffer;
    boolean isComment;
    boolean startLine;
    /**
     * Records whether '{' rather than '(' opened the body.
     */
    boolean isBrace;
    /**
     * Set by addChar when the key ends; the header loops in read stop on it.
     */
    boolean gotKey;
    boolean lastRecord;
    boolean endOfFile;
    boolean m_bIsAbb;
    
    /**
     * Start positions of the fields in the input file, recorded while
     * reading; they are not changed when the record is altered and written
     * out again.
     */
    Hashtable m_hPositions;
    /**
     * Byte offsets in the file of the record's start and end; -1 when not read from a
     * RandomAccessFile.
     */
    long m_lStart;
    long m_lEnd;
    
    /**
     * Static, and every constructor sets it to true, so an earlier setDebug(false) lasts only
     * until the next record is built.
     */
    private static boolean m_Debug;
    
    /**
     * Platform line separator, used in output and as the bracket of erased regions.
     */
    private String m_EOLN;

    //   ***********************************************************************
    public BibTeXRecord() {
        prepareHash();
        m_hPositions = new Hashtable();
        m_Debug = true;
        m_EOLN = System.getProperty("line.separator");
        m_lStart = -1;
        m_lEnd = -1;
        // A default preamble of one line separator makes toString start the entry on a fresh line.
        m_sPreamble = m_EOLN;
        m_sKey = "";
        m_sType = "@ARTICLE";
    } // BibTeXRecord
    
    /**
     * The fields are shared with the source record, because the same BibTeXField objects are put
     * here. Positions are not copied, and m_lStart and m_lEnd stay at Java's default of 0.
     */
    public BibTeXRecord(BibTeXRecord record) {
        prepareHash();
        m_hPositions = new Hashtable();
        m_Debug = true;
        m_EOLN = System.getProperty("line.separator");
        m_sKey = record.getKey();
        m_sPreamble = record.getPreamble();
        m_sType = record.getType();
        for (Enumeration e = record.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            put(key, record.get(key));
        }
    }
    //   ***********************************************************************
    private void addChar(char input) {
        // A newline ends a '%' comment whatever state the parser is in.
        if (input == '\n')
            isComment = false;
        if (m_bPreamble) {
            if (input == '%' && !isComment)
                isComment = true;
            // The '@' is kept as the first character of the new buffer, so the type keeps its '@'
            // and matches keys such as "@BOOK".
            if (input == '@' && !isComment) {
                m_sPreamble = buffer.toString();
                m_bPreamble = false;
                m_bType = true;
                buffer = new StringBuffer();
                buffer.append(input);
            } else {
                buffer.append(input);
            }
        } else if (m_bType) {
            // Both delimiters end the type; the buffer is reset so it collects only the key.
            if (input == '(') {
                isBrace = false;
                m_bType = false;
                m_sType = chomp(buffer.toString());
                buffer = new StringBuffer();
            } else if (input == '{') {
                isBrace = true;
                m_bType = false;
                m_sType = chomp(buffer.toString());
                buffer = new StringBuffer();
            } else
                buffer.append(input);

        } else {
            // The buffer is not cleared here; read stops calling addChar once gotKey is set.
            if (input == ',') {
                m_sKey = chomp(buffer.toString());
                gotKey = true;
            } else {
                /* new code to allow for abbreviations */
                if (input == '=') {
                    m_sKey = chomp(buffer.toString());
                    gotKey = true;
                    m_bIsAbb = true;
                }
                buffer.append(input);
            }
        }
    } // addChar

    public String chomp(String string) {
        int begin = 0;
        int end = string.length();

        while(begin < end && Character.isWhitespace(string.charAt(begin)))
            begin++;
        while(end > begin && Character.isWhitespace(string.charAt(end - 1)))
            end--;
        
        return string.substring(begin, end);
    }
    //   ***********************************************************************
    private boolean compareByAnd(BibTeXRecord rec, String query) {
        StringTokenizer st = new StringTokenizer(query, "&");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (!compareExact(rec, token))
                return false;
        }
        return true;
    } // compareByAnd
    //   ***********************************************************************
    private boolean compareByAndIgnoreCase(BibTeXRecord rec, String query) {
        StringTokenizer st = new StringTokenizer(query, "&");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (!compareExactIgnoreCase(rec, token))
                return false;
        }
        return true;
    } // compareByAndIgnoreCase
    //   ***********************************************************************
    private boolean compareByOr(BibTeXRecord rec, String query) {
        StringTokenizer st = new StringTokenizer(query, "|");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (compareExact(rec, token))
                return true;
        }
        return false;
    } // compareByOr
    //   ***********************************************************************
    private boolean compareByOrIgnoreCase(BibTeXRecord rec, String query) {
        StringTokenizer st = new StringTokenizer(query, "|");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (compareExactIgnoreCase(rec, token))
                return true;
        }
        return false;
    } // compareByOrIgnoreCase
    //   ***********************************************************************
    private boolean compareExact(BibTeXRecord rec, String query) {
        boolean hasAMatch;
        Enumeration enumeration = rec.keys();
        while (enumeration.hasMoreElements()) {
            String label = (String) enumeration.nextElement();
            hasAMatch = containsKey(label);
            if (hasAMatch)
                hasAMatch = ((BibTeXField) get(label)).containsText(query);
            if (hasAMatch)
                return true;
        }
        if (rec.getKey().length() > 0)
            return m_sKey.indexOf(query) >= 0;
        return false;
    } // compareExact
    //   ***********************************************************************
    private boolean compareExactIgnoreCase(BibTeXRecord rec, String query) {
        boolean hasAMatch;
        Enumeration enumeration = rec.keys();
        while (enumeration.hasMoreElements()) {
            String label = (String) enumeration.nextElement();
            hasAMatch = containsKey(label);
            if (hasAMatch)
                hasAMatch = ((BibTeXField) get(label)).containsTextIgnoreCase(query);
            if (hasAMatch)
                return true;
        }
        if (rec.getKey().length() > 0)
            return m_sKey.toUpperCase().indexOf(query.toUpperCase()) >= 0;
        return false;
    } // compareExactIgnoreCase
    //   ***********************************************************************
    /**
     Matches 'this' record against the query record 'rec': this record's type
     must occur (space delimited) in the query's type; the query text is the
     query's key, or else the bare text of one of its fields, and may combine
     terms with '&' or '|'.
     */
    public boolean contains(BibTeXRecord rec) {
        
        // The query type is searched for this type with a space on each side, so the query's type
        // list must be padded, e.g. " @ARTICLE @BOOK ".
        if (rec.getType()
        .indexOf((" " + m_sType + " "))
        == -1)
            return false;
        String query = "";
        if (!rec.getKey().equals(""))
            query = rec.getKey();
        if (query.equals("") && rec.size() == 0)
            return false;
        if (query.equals("")) {
            Enumeration enumeration = rec.keys();
            // Hashtable enumeration order is unspecified, so when the query record has several
            // fields, which one supplies the text is not defined.
            query = ((BibTeXField) rec.get(enumeration.nextElement())).getBareText();
        }
        // '&' is tested before '|', so "a&b|c" is treated as AND with the terms "a" and "b|c".
        if (query.indexOf("&") >= 0) {
            return compareByAnd(rec, query);
        } else if (query.indexOf("|") >= 0) {
            return compareByOr(rec, query);
        } else {
            return compareExact(rec, query);
        }
    } // contains
    //   ***********************************************************************
    public boolean containsIgnoreCase(BibTeXRecord rec) {
        if (rec.getType()
        .indexOf((" " + m_sType + " "))
        == -1)
            return false;
        String query = "";
        if (!rec.getKey().equals(""))
            query = rec.getKey();
        if (query.equals("") && rec.size() == 0)
            return false;
        if (query.equals("")) {
            Enumeration enumeration = rec.keys();
            query = ((BibTeXField) rec.get(enumeration.nextElement())).getBareText();
        }
        if (query.indexOf("&") >= 0) {
            return compareByAndIgnoreCase(rec, query);
        } else if (query.indexOf("|") >= 0) {
            return compareByOrIgnoreCase(rec, query);
        } else {
            return compareExactIgnoreCase(rec, query);
        }
    } // containsIgnoreCase
    //   ***********************************************************************
    /**
     containsText takes a string as an argument and looks for that string
     in all of its data. If the test string is found it returns true.
     This function is used by search functions.
     */
    public boolean containsText(String test) {
        // check the row key
        if (m_sKey != null) {
            // An empty test string matches any non-null key, since indexOf("") is 0.
            if (m_sKey.indexOf(test) != -1)
                return true;
        }
        // check the fields
        Enumeration enumeration = keys();
        while (enumeration.hasMoreElements()) {
            String label = (String) enumeration.nextElement();
            BibTeXField data = (BibTeXField) get(label);
            // checks whether the data contains the test string
            if (data.containsText(test)) {
                return true;
            }
        }
        return false;
    } // containsText
    //   ***********************************************************************
    /**
     containsTextIgnoreCase takes a string as an argument and looks for that string
     in all of its data. If the test string is found it returns true.
     This function is used by search functions.
     */
    public boolean containsTextIgnoreCase(String test) {
        // check the row key
        if (m_sKey != null) {
            // Both sides are upper-cased before the search.
            if (m_sKey.toUpperCase().indexOf(test.toUpperCase()) != -1)
                return true;
        }
        // check the fields
        Enumeration enumeration = keys();
        while (enumeration.hasMoreElements()) {
            String label = (String) enumeration.nextElement();
            BibTeXField data = (BibTeXField) get(label);
            // checks whether the data contains the test string (ignoring case)
            if (data.containsTextIgnoreCase(test)) {
                return true;
            }
        }
        return false;
    } // containsTextIgnoreCase        
    // ***********************************************************************    
    public static void debug(String message) {
        if (m_Debug)
            System.out.println("BibTeXRecord:" + message);
    } // debug
    //   ***********************************************************************
    public boolean equals(BibTeXRecord compare) {
        if (!m_sType.equals(compare.getType()))
            return false;
        if (!m_sKey.equals(compare.getKey()))
            return false;
        if (this.size() != compare.size())
            return false;
        Enumeration enumeration = keys();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            if (!compare.containsKey(key))
                return false;
            if (!((BibTeXField) get(key)).equals((BibTeXField) compare.get(key)))
                return false;
        }
        return true;
    } // equals
    // *************************************************************************    
    public void eraseRecord(RandomAccessFile rf) {
        if (m_lStart >= 0 && (m_lEnd > m_lStart + 2 * m_EOLN.length())) {
            char let = '%';
            try {
                // Byte mode with "\n", start 100 and end 150: "\n" at 100, '%' from 101 to 148,
                // "\n" at 149. In unicode mode the end moves back by twice the separator length,
                // because each char takes two bytes.
                long end = (m_lEnd);
                if (unicode)
                    end -= (m_EOLN.length() * 2);
                else
                    end -= m_EOLN.length();
                rf.seek(m_lStart);
                for (int i = 0; i < m_EOLN.length(); i++)
                    if (unicode)
                        rf.writeChar(m_EOLN.charAt(i));
                    else
                        rf.write(m_EOLN.charAt(i));
                while (rf.getFilePointer() < end)
                    if (unicode)
                        rf.writeChar(let);
                    else
                        rf.write(let);
                for (int i = 0; i < m_EOLN.length(); i++)
                    if (unicode)
                        rf.writeChar(m_EOLN.charAt(i));
                    else
                        rf.write(m_EOLN.charAt(i));
            } catch (IOException e) {
                // Errors are only reported through debug; the caller is not told the erase failed.
                debug(e.toString());
            }
        }
    } // eraseRecord
    
    // *************************************************************************
    public String getFieldNames() {
        String ret = "";
        Enumeration enumeration = keys();
        if (enumeration.hasMoreElements()) {
            ret = ret + enumeration.nextElement();
            while (enumeration.hasMoreElements())
                ret = ret + " " + enumeration.nextElement();
        }
        return ret;
    } // getFieldNames
    // *************************************************************************
    public long getFieldStart(String name) {
        if (m_hPositions.containsKey(name))
            return ((Long) m_hPositions.get(name)).longValue();
        else
            return -1;
    } // getFieldStart
    // *************************************************************************    
    /**
     * Return the BibTeX entry's reference key (ID). This is the Citation Key
     * used in \cite{} commands in LaTeX
     *
     * @return the key of this record
     */
    public String getKey() {
        return (m_sKey);
    } // getKey
    // *************************************************************************    
    public String getPreamble() {
        return (m_sPreamble);
    }
    // *************************************************************************    
    public long getRecordEnd() {
        return (m_lEnd);
    } // getRecordEnd
    // *************************************************************************    
    public long getRecordStart() {
        return (m_lStart);
    } // getRecordStart
    // *************************************************************************      
    public String getType() {
        return (m_sType);
    } // getType
    // ************************************************************************
    public static boolean getUnicode() {
        return (unicode);
    } // getUnicode
    // ************************************************************************    
    /**
     *
     * Prepare for parsing BibTeXRecord data
     *
     */
    public void initRecord() {
        buffer = new StringBuffer();
        clear();
        m_hPositions.clear();
        gotKey = false;
        m_bType = false;
        m_bPreamble = true;
        lastRecord = false;
        m_bIsAbb = false;
    } // initRecord
    // ************************************************************************
    public boolean isAbbreviation() {
        return (m_bIsAbb);
    }
    
    //   ***********************************************************************
    /**
     * Indicates whether the record is empty (whether it has any readable data).
     */
    public boolean isEmpty() {
        if (m_sKey.length() == 0 && size() == 0)
            return true;
        else
            return false;
    } // isEmpty
    //   ***********************************************************************    
    private boolean isEndOfFile() {
        return endOfFile;
    } // isEndOfFile
    // *************************************************************************
    private String orderedFields(String keys, Hashtable hash) {
        StringBuffer buffer = new StringBuffer();
        if (keys != null) {
            for (StringTokenizer st1 = new StringTokenizer(keys, " ");
            st1.hasMoreTokens();) {
                String tk1 = st1.nextToken();
                boolean flag = true;
                for (StringTokenizer st2 = new StringTokenizer(tk1, "/");
                st2.hasMoreTokens();) {
                    String tk2 = st2.nextToken();
                    if (hash.containsKey(tk2)) {
                        if (flag) {
                            flag = false;
                            buffer.append("," + m_EOLN);
                            buffer.append(hash.get(tk2).toString());
                        }
                        hash.remove(tk2);
                    }
                }
            }
        }
        return buffer.toString();
    } // orderedFields
    // *************************************************************************
    private void prepareHash() {
        if (!m_bStarted) {
            m_hRequired = new Hashtable();
            m_hOptional = new Hashtable();
            m_hCrossRef = new Hashtable();
            
            m_hRequired.put("@ARTICLE", new String
            ("AUTHOR TITLE JOURNAL YEAR"));
            m_hOptional.put("@ARTICLE", new String
            ("VOLUME NUMBER PAGES MONTH"));
            
            m_hRequired.put("@BOOK", new String
            ("AUTHOR/EDITOR TITLE PUBLISHER YEAR"));
            m_hOptional.put("@BOOK", new String
            ("VOLUME NUMBER SERIES ADDRESS EDITION MONTH NOTE"));
            
            m_hRequired.put("@INBOOK", new String
            ("AUTHOR/EDITOR TITLE CHAPTER PAGES PUBLISHER YEAR"));
            m_hOptional.put("@INBOOK", new String
            ("VOLUME NUMBER SERIES TYPE ADDRESS EDITION MONTH NOTE"));
            m_hCrossRef.put("@INBOOK", new String
            ("CROSSREF"));
            
        }
    } // prepareHash
    // ******************************************************************************
    public void read(RandomAccessFile reader) throws IOException {
        initRecord();
        m_lStart = reader.getFilePointer();
        int input=0;
        // In unicode mode, input stays 0 and the end of file shows up as the EOFException that
        // RandomAccessFile.readChar throws.
        while (!gotKey&&(input > -1))
            if (unicode) {
                addChar(reader.readChar());
            } else {
                input = reader.read();
                if (input != -1)
                    addChar((char) input);
            }
        // The file ended before a key was found. lastRecord marks this as the last record.
        if (input == -1) {
            endOfFile = true;
            lastRecord = true;
            throw new EOFException("End of file encountered in byte read.");
        } else  if (input > -1) {
            if (!m_bIsAbb) {
                for (boolean flag = true; flag;) {
                    long filePointer = reader.getFilePointer();
                    BibTeXField fld = new BibTeXField();
                    fld.setDebug(m_Debug);
                    fld.read(reader);
                    // A repeated field name replaces the earlier field and its recorded position.
                    put(fld.getName(), fld);
                    // The offset is taken before the field is read, so it includes any separator
                    // that precedes the field.
                    m_hPositions.put(fld.getName(), new Long(filePointer));
                    endOfFile = fld.isEndOfFile();
                    flag = (!fld.isEndOfRecord());
                }
                // the field of no name that a comma after the last field leaves
                remove("");
            } else {
            	BibTeXField fld = new BibTeXField();
                fld.setDebug(m_Debug);
                // An abbreviation's body is read as one field, with the abbreviation name passed
                // in.
                fld.readText(reader, m_sKey);
                put(fld.getName(), fld);
            }
            // The file pointer after the body is the end that eraseRecord later blanks up to.
            m_lEnd = reader.getFilePointer();
        }
        else {
            endOfFile=true;
            throw new EOFException("End of file encountered.");
        }
    } // read
    //   ***********************************************************************
    public void read(Reader reader) throws IOException {
        initRecord();
        m_lStart = -1;
        m_lEnd = -1;
        int input = 0;
        while (!gotKey&&(input > -1)) {
            input = reader.read();
            if (input > -1)
                addChar((char) input);
            else
                lastRecord = true;
        } // while
        if (input>-1) {
            if (!m_bIsAbb) {
            	for (boolean flag=true;flag;) {
                    BibTeXField fld = new BibTeXField();
                    fld.setDebug(m_Debug);
                    fld.read(reader);
                    put(fld.getName(), fld);
                    endOfFile = fld.isEndOfFile();
                    flag = (!fld.isEndOfRecord());
                } // while
                remove("");
            } else {
                BibTeXField fld = new BibTeXField();
                fld.setDebug(m_Debug);
                fld.readText(reader, m_sKey);
                put(fld.getName(), fld);
            }
        } // if
        else {
            endOfFile = true;
            throw new EOFException("End of file encountered.");
        } // else
    } // read
    // *************************************************************************
    public void setBareData(Hashtable hash) {
        clear();
        m_hPositions.clear();
        Enumeration enumeration = hash.keys();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            BibTeXField bf = new BibTeXField();
            bf.setName(key);
            bf.setBareText((String) hash.get(key));
            put(key, bf);
            m_hPositions.put(key, new Long(-1));
        }
    } // setBareData
    // *************************************************************************
    public void setData(Hashtable hash) {
        clear();
        m_hPositions.clear();
        Enumeration enumeration = hash.keys();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            put(key, new BibTeXField(key, (String) hash.get(key)));
            m_hPositions.put(key, new Long(-1));
        }
    } // setData
    //   ***********************************************************************    
    public static void setDebug(boolean flag) {
        m_Debug = flag;
    } // setDebug
    //   ***********************************************************************	
    public void setKey(String key) {
        m_sKey = key;
    } // setKey
    //   ***********************************************************************
    public void setPreamble(String preamble) {
        m_sPreamble = preamble;
    } // setPreamble
    //   ***********************************************************************    
    public void setType(String type) {
        m_sType = type;
    } // setType   
    //   ***********************************************************************
    public static void setUnicode(boolean flag) {
        unicode = flag;
    } // setUnicode
    //   ***********************************************************************
    public String toString() {
        StringBuffer buffer=new StringBuffer(m_sPreamble+m_sType+"(");
        if (m_bIsAbb) {
        	// An abbreviation writes its field text straight after "(" with no key or comma.
        	Enumeration e = elements();
            while (e.hasMoreElements())
            	buffer.append(e.nextElement().toString());
        } else {
            buffer.append(m_sKey);
            // Reordering function to maintain bibtex record order
            Hashtable hash = new Hashtable();
            for (Enumeration e = keys();e.hasMoreElements();) {
                Object key = e.nextElement();
                hash.put(key, get(key));
            }
            buffer.append(orderedFields((String)m_hCrossRef.get(m_sType), hash));
            buffer.append(orderedFields((String)m_hRequired.get(m_sType), hash));
            buffer.append(orderedFields((String)m_hOptional.get(m_sType), hash));
            for (Enumeration e = hash.elements();e.hasMoreElements();) {
                Object fld = e.nextElement();
                buffer.append("," + m_EOLN + fld.toString());
            }
        }
        return buffer.toString() + ")" + m_EOLN;
    } // toString
    //   ***********************************************************************    
    /**
     Outputs the record to the print stream in proper BibTeX format
     */
    public void write(PrintStream writer) throws IOException {
        writer.print(toString());
    } // write(writer)
    // ************************************************************************
    public void write(RandomAccessFile output) throws IOException {
        // Writes at the current file pointer and does not update m_lStart or m_lEnd.
        String rec = toString();
        for (int i=0;i<rec.length();i++)
            if (unicode)
                output.writeChar(rec.charAt(i));
            else
                output.write(rec.charAt(i));
    } // write
    //   ***********************************************************************
    /**
     Outputs the record to the supplied writer in proper BibTeX format
     */
    public void write(Writer writer) throws IOException {
        writer.write(toString());
    } // write(writer)   
    //   ***********************************************************************
} // BibTeXRecord
