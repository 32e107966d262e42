/*
 * Parses one XML element, with its attributes, text and nested elements, from a `PushbackReader`
 * by recursive descent. The constructor reads the opening tag, then either a self-closing '/>' or
 * a body in which each '<' starts a child `XmlElement` on the same reader, until '</' hands over
 * to `readClosingTag`. Children thus consume input in document order and leave the reader just
 * past their own end tag. Every read goes through `readChar`, which throws `EOFException` at end
 * of input and resolves the one supported entity reference to a '<' kept as text.
 */
package com.lantelio.java2com;

import java.io.EOFException;
import java.io.PushbackReader;
import java.util.Hashtable;
import java.util.Vector;

class XmlElement {

  private static String decode(String s) {
    // XORs each char with a constant chosen by index % 5. Applying it twice restores the input.
    char[] ca = s.toCharArray();
    int l = ca.length;
    for (int i=0; i<l; i++) {
      switch (i % 5) {
        case 0 :
          ca[i] ^= 115;
          break;
        case 1 :
          ca[i] ^= 78;
          break;
        case 2 :
          ca[i] ^= 80;
          break;
        case 3 :
          ca[i] ^= 64;
          break;
        default :
          ca[i] ^= 93;
      }
    }
    return new String(ca);
  }

  /**
   * Reads exactly one element and stops after its final '>', leaving any following input unread.
   * Malformed input raises a `RuntimeException` carrying a `Messages` text, and truncated input
   * raises `EOFException`.
   */
  XmlElement(PushbackReader reader) throws java.io.IOException {
    tagName = "";
    text = "";
    attributes = new Hashtable();
    children = new Vector();
    this.reader = reader;
    // read <something
    readTagName();
    // read attributes
    readAttributes();
    // read </ or >
    readChar();
    // A '/' here means a self-closing tag such as <a x="1"/>, with no text or children. Otherwise
    // the char is pushed back so that `readExpectedChar` can skip whitespace before '>'.
    if (ch=='/') {
      // </
      // read >
     readExpectedChar('>');
    } else {
      // push back ch
      reader.unread(ch);
      // read >
      readExpectedChar('>');
      // read children elements
      while (true) {
        readChar();
        // A '<' that came from an entity reference is content, not markup, which is why the entity
        // flag is checked.
        if (ch=='<' && !entity) {
          // it is a child element
          // skip white space and read the next char
          skipWhitespace();
          readChar();
          if (ch=='/') {
            // it is a closing tag
            break;
          } else {
            // Unread is last-in first-out, so `ch` goes back before '<' and the child reads '<'
            // first. This pushes back two chars and needs a pushback buffer of at least 2, or
            // `PushbackReader` throws `IOException`.
            reader.unread(ch);
            reader.unread('<');
            XmlElement child = new XmlElement(reader);
            children.addElement(child);
          }
        } else {
          // it is text content
          text = text + ch;
        }
      }
      // The '</' is already consumed, so the closing tag is read from its name onward.
      readClosingTag();
    }
  }

  String tagName;
  String text;
  /**
   * `attributes` maps each name to its raw value string. `children` holds `XmlElement` objects in
   * document order.
   */
  Hashtable attributes;
  Vector children;

  PushbackReader reader;
  /**
   * `ch` holds the last char read, and `entity` is true when that char came from an entity
   * reference. Each `readChar` overwrites both.
   */
  char ch;
  boolean entity;

  void readChar() throws java.io.IOException {
    int i = reader.read();
    if (i==-1) {
      throw new EOFException();
    } else {
      ch = (char)i;
    }
    // check for some well known &xxx;
    entity = (ch=='&');
    // `entityRef` replaces `ch` with the resolved char, so callers only ever see the result.
    if (entity) entityRef();
  }

  void entityRef() throws java.io.IOException {
    // read the entity name up to ';'
    String entityName = "";
    int i = reader.read();
    if (i==-1) {
      throw new EOFException();
    } else {
      ch = (char)i;
    }
    while (true) {
      if (ch==';') {
        // Only one entity name is accepted and it always resolves to '<'. Any other name throws
        // `UNKNOWN_TH` formatted with that name.
        if (entityName.equals(decode(""))) {
          ch = '<';
        } else {
          throw new RuntimeException(Messages.translate(Messages.UNKNOWN_TH,entityName));
        }
        break;
      } else {
        entityName = entityName+ch;
      }
      i = reader.read();
      if (i==-1) {
        throw new EOFException();
      } else {
        ch = (char)i;
      }
    }
  }

  private void readTagName() throws java.io.IOException {
    // read <
    readExpectedChar('<');
    // check if it is a ?
    readChar();
    // A leading '<?' is treated as a header: everything up to the first '>' is skipped and the tag
    // is read again. Other markup such as '<!' fails in `readName` with `NAME_EXPECTED`.
    if (ch=='?') {
      // it is the xml header - skip it
      while (true) {
        if (ch=='>') {
          readTagName();
          break;
        }
        readChar();
      }
      return;
    }
    // push back ch
    reader.unread(ch);
    // read tagName
    tagName = readName();
    skipWhitespace();
  }

  private void readAttributes() throws java.io.IOException {
    skipWhitespace();
    // read ch
    readChar();
    while (true) {
      // '/' or '>' ends the attribute list and is pushed back for the constructor to read.
      if ((ch=='/') || (ch=='>')) {
        // push back ch
        reader.unread(ch);
        break;
      } else {
        // push back ch
        reader.unread(ch);
        // read attribute name
        String attName = readName();
        // read =
        String attValue = "";
        readExpectedChar('=');
        // read "
        readExpectedChar('"');
        // read attribute value
        readChar();
        // The value is taken raw up to the next '"', with entity references resolved by
        // `readChar`. A repeated attribute name overwrites the earlier value.
        while (true) {
          if (ch=='"') {
            // end of attribute value
            attributes.put(attName, attValue);
            skipWhitespace();
            readChar();
            break;
          }
          attValue = attValue+ch;
          readChar();
        }
      }
    }
  }

  void readClosingTag() throws java.io.IOException {
    // read tagName
    String name = readName();
    // A mismatched end tag throws with both names; for example, <a>...</b> reports b and a.
    if (!name.equals(this.tagName))
      throw new RuntimeException(
        Messages.translate(Messages.CLOSE_TAG_NAME_NOT_MATCHED,name,this.tagName)
      );
    // read >
    readExpectedChar('>');
  }

  String readName() throws java.io.IOException {
    String name = "";
    readChar();
    while (true) {
      // `readName` skips no leading whitespace, so a name must follow directly. The char that ends
      // the name is pushed back for the next reader.
      if (!Character.isLetterOrDigit(ch)
        && ch!='_') {
        if (ch==-1) {
          throw new EOFException();
        }
        reader.unread(ch);
        if (name.length()==0) {
          throw new RuntimeException(Messages.NAME_EXPECTED);
        }
        break;
      }
      name = name+ch;
      readChar();
    }
    return name;
  }

  /**
   * Leaves the first non-whitespace char pushed back. At end of input `readChar` throws
   * `EOFException` instead of returning.
   */
  void skipWhitespace() throws java.io.IOException {
    readChar();
    while (true) {
      if ((ch==-1)||(!Character.isWhitespace(ch))) {
        reader.unread(ch);
        break;
      }
      readChar();
    }
  }

  /**
   * Whitespace is skipped first, so x = "1" and x="1" are both accepted. Any other char throws
   * `CHAR_EXPECTED` naming the expected char.
   */
  void readExpectedChar(char expected) throws java.io.IOException {
    // read white space
    skipWhitespace();
    // read the char
    readChar();
    if (ch!=expected) {
      throw new RuntimeException(
        Messages.translate(Messages.CHAR_EXPECTED,new Character(expected))
      );
    }
  }

}
