/*
 * Loads INI-style text into an ordered list of sections. A map from lower-cased section name to
 * list position serves name lookups. The constructor places an unnamed section at position 0.
 * parse adds each later "[name]" header as a new section and hands every other line to the section
 * currently open. Lookups lower-case the requested name and delegate to Section. unescape
 * separately decodes backslash escapes in a value.
 */
package PelviRix;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

public class Ini
{
  /**
   * Maps each lower-cased section name to its index in sections, so both collections must be
   * updated together.
   */
  private HashMap<String, Integer> sectionIndex = new HashMap();
  private Vector<Section> sections = new Vector();

  public Ini()
  {
    // Registers the unnamed section under the empty name at index 0, which parse relies on when it
    // starts with sections.get(0).
    this.sectionIndex.put("", this.sections.size());
    this.sections.add(new Section(null));
  }

  public Vector<String> getValues(String section)
  {
    return getValues(section, null);
  }

  public Vector<String> getValues(String section, String key)
  {
    // A null section means the unnamed section, and names compare case-insensitively, so "Main"
    // and "main" match; an unknown section yields null rather than an empty result.
    if (section == null) {
      section = "";
    }
    section = section.toLowerCase();
    if (!this.sectionIndex.containsKey(section)) return null;
    return this.sections.get(this.sectionIndex.get(section)).getValues(key);
  }

  public boolean hasSection(String section)
  {
    if (section == null) {
      section = "";
    }
    return this.sectionIndex.containsKey(section.toLowerCase());
  }

  public String getString(String section, String key)
  {
    if (section == null) {
      section = "";
    }
    section = section.toLowerCase();
    if (!this.sectionIndex.containsKey(section)) return null;
    return this.sections.get(this.sectionIndex.get(section)).getString(key);
  }

  public static Ini loadFile(String fileName)
  throws ConfigException
  {
    return loadFile(null, fileName);
  }

  public static Ini loadFile(Resource resourceLoader, String fileName)
  throws ConfigException
  {
    // An empty filename fails before any stream is opened.
    if (StringUtil.isEmpty(fileName)) {
      throw ErrorFactory.create(new ErrorMessage("Filename must be set."));
    }

    InputStream is = null;
    if (resourceLoader != null)
    {
      is = StringUtil.openStream(resourceLoader, fileName);
    } else
      try {
        is = new BufferedInputStream(new FileInputStream(fileName));
      } catch (FileNotFoundException fe) {
        // A missing file is rethrown wrapped as a configuration error instead of escaping as
        // FileNotFoundException.
        throw ErrorFactory.wrap(fe, new ErrorMessage("Cannot open file: " + StringUtil.describe(fe)));
      }

    return parse(is);
  }

  public static Ini parse(InputStream is) throws ConfigException {
    if (is == null) {
      throw ErrorFactory.create(new ErrorMessage("InputStream is null."));
    }

    Ini ini = new Ini();

    // The whole stream is read and decoded as UTF-8 before being split into lines on "\n".
    String text = StringUtil.decode(StringUtil.readAll(is), "utf-8");
    String[] lines = StringUtil.split(text, false, "\n");
    // Lines before the first [section] header belong to the unnamed section.
    Section section = ini.sections.get(0);
    for (int i = 0; i < lines.length; i++) {
      String line = StringUtil.trim(lines[i]);
      // The header test runs on the trimmed line, so "  [Db]  " opens section "Db"; text inside
      // the brackets is kept untrimmed.
      if ((line.startsWith("[")) && (line.endsWith("]"))) {
        String name = line.substring(1, line.length() - 1);
        section = new Section(name);
        // A repeated header overwrites the index entry, so lookups reach only the later section,
        // while the earlier one stays in the list.
        ini.sectionIndex.put(name.toLowerCase(), ini.sections.size());
        ini.sections.add(section);
      } else {
        // Every non-header line, including blank ones, is passed to the open section.
        section.addLine(line); } 
    }
    return ini;
  }

  public static String unescape(String value)
  {
    StringBuffer output = new StringBuffer();
    // A null value yields an empty string.
    if (value == null) return output.toString();

    // One pair of matching outer quotes is stripped, so 'ab' becomes ab.
    if (((value.startsWith("\"")) && (value.endsWith("\""))) || ((value.startsWith("'")) && (value.endsWith("'"))))
    {
      value = value.substring(1, value.length() - 1);
    }

    for (int i = 0; i < value.length(); i++)
    {
      char curr = value.charAt(i);

      // A backslash in the last position is kept literally.
      if ((curr != '\\') || (i >= value.length() - 1))
      {
        output.append(curr);
      } else {
        char next = value.charAt(i + 1);
        switch (next)
        {
        case 'n':
          output.append('\n');
          i++;
          break;
        case 'r':
          output.append('\r');
          i++;
          break;
        case 't':
          output.append('\t');
          i++;
          break;
        case 'b':
          output.append('\b');
          i++;
          break;
        case 'f':
          output.append('\f');
          i++;
          break;
        case '0':
          output.append('\0');
          i++;
          break;
        case '\\':
          output.append('\\');
          i++;
          break;
        case ';':
          output.append(';');
          i++;
          break;
        case '#':
          output.append('#');
          i++;
          break;
        case '=':
          output.append('=');
          i++;
          break;
        case ':':
          output.append(':');
          i++;
          break;
        case '"':
          output.append('"');
          i++;
          break;
        case '\'':
          output.append('\'');
          i++;
          break;
        case 'x':
          // \xHHHH: four hex digits form one UTF-16 char
          if (i < value.length() - 5) {
            char x1 = value.charAt(i + 2);
            char x2 = value.charAt(i + 3);
            char x3 = value.charAt(i + 4);
            char x4 = value.charAt(i + 5);
            if ((isHexDigit(x1)) && (isHexDigit(x2)) && (isHexDigit(x3)) && (isHexDigit(x4))) {
              char uc = (char)(hexValue(x1) << 12 | hexValue(x2) << 8 | hexValue(x3) << 4 | hexValue(x4));
              output.append(uc);
              i += 5;
            }
            else {
              // On a bad digit only the backslash is emitted, and the next pass copies 'x' and the
              // digits as plain text.
              output.append(curr); } 
          } else {
            output.append(curr);
          }
          break;
        default:
          // An unknown escape keeps its backslash, and the following character is copied on the
          // next pass, so "\q" stays "\q".
          output.append(curr);
        }

      }

    }

    return output.toString();
  }

  private static boolean isHexDigit(char c)
  {
    return ((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'F')) || ((c >= 'a') && (c <= 'f'));
  }

  private static int hexValue(char c)
  {
    // Letters map through their offset from '0': 'a' is 49, minus 32 gives 17, minus 7 gives 10;
    // 'A' is 17, minus 7 gives 10.
    int value = c - '0';
    if ((c >= 'a') && (c <= 'f')) {
      value -= 32;
    }
    if (value > 9) {
      value -= 7;
    }
    return value;
  }
}
