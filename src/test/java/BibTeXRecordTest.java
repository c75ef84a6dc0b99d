/*
 * Checks BibTeXRecord's reading, writing, erasing and matching. Records are parsed from strings
 * through read and text, and for erasing they are parsed from a temporary file through Gui's write
 * and read helpers. Each test builds its own records, so the tests share nothing but the folder
 * rule.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BibTeXRecordTest
{
  /**
   * The folder is made before each test and removed after it, so the file written for the erase
   * test never outlives that test.
   */
  @Rule public TemporaryFolder m_Tmp = new TemporaryFolder();

  /**
   * Parses only the first record of the string; any records after it are left unread.
   */
  static BibTeXRecord read(String text) throws IOException
  {
    BibTeXRecord rec = new BibTeXRecord();
    rec.read(new StringReader(text));
    return rec;
  }

  /**
   * getText keeps the value's delimiters, so a braced title comes back with its braces.
   */
  static String text(BibTeXRecord rec, String field)
  {
    return ((BibTeXField)rec.get(field)).getText();
  }

  @Test public void readKeepsThePreambleTypeKeyAndNestedOrEscapedBraces() throws Exception
  {
    // The comment line holds an at-sign, yet it is expected whole as the preamble, so that at-sign
    // must not start a record; the escaped brace in TITLE must not close the value either.
    BibTeXRecord rec = read("% mail me @ home\n@Book{ key1 ,\n  TITLE = {A {B} \\} C},\n  YEAR = \"1999\"\n}\n");
    assertEquals("% mail me @ home\n", rec.getPreamble());
    assertEquals("@Book", rec.getType());
    assertEquals("key1", rec.getKey());
    assertEquals("{A {B} \\} C}", text(rec, "TITLE"));
    // getBareText drops the quotes around YEAR, which getText would keep.
    assertEquals("1999", ((BibTeXField)rec.get("YEAR")).getBareText());

    // a comma after the last field, as BibTeX allows, ends the record there
    StringReader two = new StringReader("@ARTICLE{a,\n  TITLE = {t},\n}\n@BOOK{b,\n  TITLE = {u}\n}\n");
    // The same reader is read twice, so the first record must stop at its closing brace, past the
    // trailing comma, for the second read to find the book.
    rec.read(two);
    assertEquals("[TITLE]", rec.keySet().toString());
    rec.read(two);
    assertEquals("b", rec.getKey());
  }

  @Test public void anAbbreviationIsReadAndWrittenWithoutAKey() throws Exception
  {
    BibTeXRecord rec = read("@STRING{jgr = \"J. Geo. Res.\"}\n");
    assertTrue(rec.isAbbreviation());
    assertEquals("jgr", rec.getKey());
    // The written form uses parentheses and puts name and value on one line, with no key-and-comma
    // line of its own.
    assertEquals("@STRING(   jgr = \"J. Geo. Res.\")\n", rec.toString());
  }

  @Test public void writeOrdersTheFieldsByTypeKeepingOneOfTwoAlternatives() throws Exception
  {
    BibTeXRecord rec = read("@INBOOK{c,\n NOTE = {n},\n PAGES = {1},\n EDITOR = {e},\n"
      + " AUTHOR = {a},\n CROSSREF = {b},\n TITLE = {t}\n}");
    // CROSSREF comes first, then the INBOOK order; EDITOR is dropped because its alternative
    // AUTHOR holds text.
    assertEquals("@INBOOK(c,\n   CROSSREF = {b},\n   AUTHOR = {a},\n   TITLE = {t},\n"
      + "   PAGES = {1},\n   NOTE = {n})\n", rec.toString());
  }

  @Test public void eraseBlanksTheEntryInPlace() throws Exception
  {
    String first = "@ARTICLE{a,\n  TITLE = {t}\n}";
    String rest = "\n@BOOK{b,\n  TITLE = {u}\n}\n";
    File f = Gui.write(m_Tmp.getRoot(), "e.bib", first + rest);
    RandomAccessFile raf = new RandomAccessFile(f, "rw");
    BibTeXRecord rec = new BibTeXRecord();
    rec.read(raf);
    rec.eraseRecord(raf);
    raf.close();
    // Here the 27-character record becomes a newline, 25 percent signs and a newline, so the file
    // keeps its length and the book after it keeps its offset.
    assertEquals("\n" + "%".repeat(first.length() - 2) + "\n" + rest, Gui.read(f));
  }

  /**
   * The accepted types go in the type, separated by spaces, and the key and TITLE both carry the
   * query.
   */
  static BibTeXRecord filter(String types, String query)
  {
    BibTeXRecord f = new BibTeXRecord();
    f.setType(types);
    f.setKey(query);
    f.put("TITLE", new BibTeXField("TITLE", query));
    return f;
  }

  @Test public void containsTakesTheTypesAndAQueryJoinedByAndOrOr() throws Exception
  {
    BibTeXRecord rec = read("@ARTICLE{smith99,\n TITLE = {On Things},\n AUTHOR = {John Smith}\n}");
    // With & both words must be found and with | either one; smith is found only in the key
    // smith99, since the author is written Smith.
    assertTrue(rec.contains(filter(" @BOOK @ARTICLE ", "Things&smith")));
    assertFalse(rec.contains(filter(" @ARTICLE ", "Things&Mary")));
    assertTrue(rec.contains(filter(" @ARTICLE ", "Mary|Things")));
    assertFalse(rec.contains(filter(" @ARTICLE ", "Mary|Ann")));
    assertFalse(rec.contains(filter(" @BOOK ", "Things")));
    assertFalse(rec.contains(filter(" @ARTICLE ", "things")));
    assertTrue(rec.containsIgnoreCase(filter(" @ARTICLE ", "things&SMITH")));
    assertTrue(rec.containsIgnoreCase(filter(" @ARTICLE ", "MARY|things")));
    // john occurs only in AUTHOR, and the expected results show that the parts of a query are
    // looked for only in the key and title, which the filter fills.
    assertFalse(rec.containsIgnoreCase(filter(" @ARTICLE ", "john")));
  }
}
