import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

public class BibTeXField
{ 

  /**
   * Shared by all instances. When true, the RandomAccessFile methods read and write two bytes per
   * char.
   */
  static boolean unicode = false;
  
  String        field_name;
  String        field_text;
  StringBuffer  buffer;

  boolean isName;
  boolean isBrace;
  boolean skipNext;
  boolean isText;
  boolean lastField;
  boolean endOfField;
  boolean endOfFile;
  int     numBrace;
  private static boolean m_Debug;
  private long    m_DataStart;
  private long    m_DataEnd;
  

  public BibTeXField() {
    this.initAddChar();

    // m_Debug is static, so every construction clears the flag set by setDebug for all instances.
    this.m_Debug = false;
    this.m_DataStart = -1;
    this.m_DataEnd = -1;    
  }

  public BibTeXField(BibTeXField original) {
    this.initAddChar();

    this.field_name = original.getName();
    this.field_text = original.getText();
    
    this.m_Debug = false;
    this.m_DataStart = -1;
    this.m_DataEnd = -1;    
  }


  public BibTeXField(String name, String text) {
    this.initAddChar();

    this.field_name = name;
    this.field_text = text;
    
    this.m_Debug = false;    
    this.m_DataStart = -1;
    this.m_DataEnd = -1;
  }

  
  /**
   * Per-character state machine. The name ends at whitespace or '=', and leading whitespace of the
   * value is dropped. At depth 0, ',' ends the field and '}' or ')' ends the record; none of these
   * is appended. A '}' or ')' where a name should begin, after a comma that follows the last field,
   * ends the record with a field of no name. A field name that is empty when '=' arrives ends the
   * process.
   */
  private void addChar(char input) {
    /* Builds the entry based on the char input.  Used internally */

    if (this.isName) {
      /* still reading in the name */
      if (Character.isWhitespace(input)) {
        if (this.buffer.length() > 0) {
          this.isName = false;
          this.field_name = this.buffer.toString();
          this.buffer = new StringBuffer();
        }
      }
      else if (input == '=') {
        if (this.buffer.length() > 0) {
          this.isName = false;
          this.isText = true;
          this.field_name = this.buffer.toString();
          this.buffer = new StringBuffer();
        }
        else {
          System.err.println("Field name missing!");
          System.exit(1);
        }
      }
      else if ((input == '}' || input == ')') && (this.buffer.length() == 0)) {
        this.lastField = true;
        this.endOfField = true;
      }
      else {
        this.buffer.append(input);
      }
    }
    else if (!this.isText) {
      if (input == '=') {
        this.isText = true;
      }
    }
    else {
      // Whitespace inside or after the value is kept, so the read methods that chomp remove the
      // trailing part afterwards.
      if (Character.isWhitespace(input)) {
        if (this.buffer.length() > 0) {
          this.buffer.append(input);
        }
      }
      else if (this.numBrace == 0) { /* numBrace less than 0 is an error */
        if (input == '}' || input == ')') {
          this.lastField = true;
          this.endOfField = true;
        }
        else if (input == ',') {
          this.endOfField = true;
        }
        else {
          if (input == '"') {
            this.numBrace = 1;
            this.isBrace = false; /* Ends with quote */
          }
          else if (input == '{') {
            this.numBrace = 1;
            this.isBrace = true; /* Ends with curly brace */
          }
          this.buffer.append(input);
        }
      }
      else {
        this.buffer.append(input);

        // A backslash makes the next character literal, so \{ or \" does not change the depth.
        // Example: {a{b}c} moves numBrace 1,2,1,0, and the value is closed by the ',' or '}' that
        // follows.
        if ((input == '\\') && (!this.skipNext)) {
          this.skipNext = true;
        }
        else if (!this.skipNext) {
          // In a quoted value isBrace is false, so inner braces are not counted and only the next
          // unescaped '"' brings numBrace from 1 to 0.
          if (input == '{' && this.isBrace) {
            this.numBrace++;
          }
          if (((input == '}' && this.isBrace) ||
               (input == '"' && !this.isBrace)) && (this.numBrace > 0)) {
            this.numBrace--;
          }
        }
        else {
          this.skipNext = false;
        }
      }

      // field_text is set only when the field ends, so after an early end of input it keeps its
      // earlier value.
      if (this.lastField || this.endOfField) {
        /* Got to a }, so now have correct string */
        this.field_text = this.buffer.toString();
      }
    }
  }

  /**
   * Example: "  ab \n" gives "ab". Input that is empty or all whitespace gives "".
   */
  public String chomp(String string) {
    /* Returns a string with the whitespace at the beginning and
     * end of the string removed.
     */
    int begin = 0;
    int end = string.length();

    while(( begin < end ) && Character.isWhitespace(string.charAt(begin)))
      begin++;
    while((end > begin) && Character.isWhitespace(string.charAt(end-1)))
      end--;
    return string.substring(begin,end);
  }

  public boolean containsText(String test) {
    /* Returns true if test string is contained within the field.
     * Case is significant.
     */

    return (this.field_text.indexOf(test) != -1);
  }

  public boolean containsTextIgnoreCase(String test) {
    /* Returns true if test string is contained within the field.
     * Case is treated as insignificant.
     */

    return (this.field_text.toUpperCase().indexOf(test.toUpperCase()) != -1);
  }

  public static void debug(String message) 
  {
    if(m_Debug)
      System.out.println(new StringBuffer().append("BibTeXField:").append(message).toString());
  }
  
  /**
   * This overloads rather than overrides Object.equals, so collections do not use it.
   */
  public boolean equals(BibTeXField compare) {
    /* Returns true if both the names and the texts of the two fields are equal */
    return ((this.field_name.equals(compare.getName()) && 
	     this.field_text.equals(compare.getText())));
  }

  public String getBareText() {
    /* Returns text stripped of the { .. } or " .. " surrounding it */
    if (((this.field_text.startsWith("{") && this.field_text.endsWith("}")) ||
	 (this.field_text.startsWith("\"") && this.field_text.endsWith("\"")))) {
      // Only one outer pair is removed. Example: "{{X}}" gives "{X}".
      return this.field_text.substring(1, this.field_text.length()-1);
    }
    else
      return this.field_text;
  }

  public String getName() {
    /* Returns current name of field */
    return(this.field_name);
  }

  public String getText() {
    /* Returns current text value of the field */
    return this.field_text;
  }

  public static boolean getUnicode() {
    return BibTeXField.unicode;
  }

  public void initAddChar() {
    /* Prepares the BibTeXField object to be filled by addChar(). */

    this.field_name = new String();
    this.field_text = new String();
    this.buffer = new StringBuffer();
    this.isName = true;
    this.isText = false;
    this.isBrace = true;
    this.skipNext = false;
    this.lastField = false;
    this.endOfField = false;
    this.endOfFile = false;
    this.numBrace = 0;
  }

  private boolean isEndOfField() {
    /* Returns true if the end of the field has been read in
     * but only one field at a time.
     */
    return (this.endOfField);
  }

  public boolean isEndOfFile() {
    /* Returns true if the end of the file has been reached */
    return (this.endOfFile);
  }

  public boolean isEndOfRecord() {
    /* Returns true if the last field of the reference has been
     * read in (i.e. we are at the last field plus 1)
     */
    return (this.lastField);
  }


  public void read(RandomAccessFile reader) throws IOException {
    /* Similar to read in BibTeXRecord, but one field at a time. */

    this.initAddChar();
    int input = 0;
    while (!isEndOfField() && input != -1) {
      if(this.unicode){
        // In unicode mode readChar throws EOFException itself at end of input. input stays 0, so
        // the -1 branch below is never reached in that mode.
        addChar(reader.readChar());
      }
      else{
        input = reader.read();
        if(input != -1)
	  addChar((char) input);
      }
      // Set once, just after the opening '{' or '"' is consumed, so it points at the first byte of
      // the value. initAddChar does not reset it, so only the first field read by this object is
      // recorded.
      if( this.numBrace > 0 && this.m_DataStart == -1 ) {
	this.m_DataStart = reader.getFilePointer();
      }
    }
    
    // Reaching the end before a field ends marks field, record and file as finished, then throws.
    if( input == -1 ) {
      this.endOfFile = true;
      this.endOfField = true;
      this.lastField = true;
      throw new EOFException("End of file encountered in byte read.");
    }

    this.field_text = this.chomp(this.field_text);
  }


  public void read(Reader reader) throws IOException {
    /* Similar to read in BibTeXRecord, but one field at a time. */

    this.initAddChar();
    int input = 0;
    while (!isEndOfField() && input > -1) {
      input = reader.read();
      if (input > -1) {
        addChar((char) input);
      }
    }
    
    if( input == -1 ) {
      this.endOfFile = true;
      this.endOfField = true;
      this.lastField = true;
      throw new EOFException("End of file encountered in byte read.");
    }

    this.field_text = this.chomp(this.field_text);
  }

  public void readText(RandomAccessFile reader, String name) throws IOException {
    /* Reads in the body of a field (text) which is known, but not the name. */

    this.initAddChar(); this.setName(name); this.isName = false; this.isText = true;
    int input = 0;
    while (!isEndOfField() && input > -1) {
      if (this.unicode) {
        addChar(reader.readChar());
      }
      else {
        input = reader.read();
        if(input != -1)
          addChar((char) input);
      }
    }
    
    if( input == -1 ) {
      this.endOfFile = true;
      this.endOfField = true;
      this.lastField = true;
      throw new EOFException("End of file encountered.");
    }

    this.field_text = this.chomp(this.field_text);
  }

  public void readText(Reader reader, String name) throws IOException {
    /* Reads in the body of a field (text) which is known, but not the name. */

    this.initAddChar(); this.setName(name); this.isName = false; this.isText = true;
    int input = 0;
    while (!isEndOfField() && input > -1) {
      input = reader.read();
      if (input > -1) {
        addChar((char) input);
      }
    }
    
    if( input == -1 ) {
      this.endOfFile = true;
      this.endOfField = true;
      this.lastField = true;
      throw new EOFException("End of file encountered.");
    }

    this.field_text = this.chomp(this.field_text);
  }

  public void setBareText(String text) {
    /* Sets text for the field, but adds the { .. } surrounding the text
     * unless they already exist in text.
     */

    if (((text.startsWith("{") && text.endsWith("}")) ||
	 (text.startsWith("\"") && text.endsWith("\""))))
      this.field_text = text;
    else
      this.field_text = new StringBuffer().append( "{").append(text).append("}").toString();
  }

  public static void setDebug(boolean flag)
  {
    m_Debug = flag;
  }

  public void setName(String name) {
    /* Sets the name of the field to name */
    this.field_name = name;
  }

  public void setText(String text) {
    /* Sets the text of the field to text */
    this.field_text = text;
  }

  public static void setUnicode(boolean flag) {
    BibTeXField.unicode = flag;
  }

  /**
   * Example: name "year" and text "{1999}" give "   year = {1999}".
   */
  public String toString() {
    /* Returns field in BibTeX format */
    return new StringBuffer().append( "   ").append(field_name).append(" = ").append(field_text).toString();
  }


  public void write(PrintStream output) {
    output.print(toString());
  }


  public void write(RandomAccessFile output) throws IOException {
    int letter;

    if(unicode) {
      output.writeChars("   ");
      output.writeChars(field_name);
      output.writeChars(" = ");
      output.writeChars(field_text);
    }
    else {
      StringReader r = new StringReader(this.toString());
      try {
        letter = r.read();
        while(letter != -1) {
          // Only the low 8 bits of each char are written.
          output.write((byte) letter);
          letter=r.read();
        }
        r.close();
      }
      catch (IOException e) {
        System.err.println(new StringBuffer().append("StringReader error writing random access file\n").append(e.toString()).toString());
        System.exit(1);
      }
    }
  }


  public void write(Writer output) throws IOException {
    output.write(toString());
  }
}
