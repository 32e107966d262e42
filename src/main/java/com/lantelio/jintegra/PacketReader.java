/*
 * Reads values from a byte stream in the layout the surrounding NDRStream code describes: integers
 * in either byte order, floats, doubles, strings, decimals, dates and UUIDs. Every read pulls
 * bytes from the wrapped InputStream and advances the inherited position counter. alignTo uses
 * that counter to skip padding when alignmentEnabled is set, so that a value starts at the
 * boundary its read asks for. The littleEndian flag picks the byte order for multi-byte values,
 * and the reads hand each decoded value, prefix and label to trace. fromBytes lets a caller parse
 * a sub-buffer with a fresh reader that keeps this one's byte order and context, and the short
 * methods near the end forward to the core reads under other names.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UTFDataFormatException;
import java.math.BigDecimal;
import java.util.Date;

final class PacketReader extends NDRStream {
   /**
    * The only source of bytes, with no buffering here, so anything else consuming this stream
    * would leave position out of step with the real offset.
    */
   private InputStream input;
   /**
    * Set only by the four-argument constructor; the other constructor and fromBytes leave it null.
    */
   String name;

   String getName() {
      return this.name;
   }

   PacketReader fromBytes(byte[] bytes) {
      ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
      // The new reader takes this reader's byte order but the default log stream, and reads only
      // from bytes, so consuming it leaves this reader's stream and position untouched.
      PacketReader reader = new PacketReader(this.littleEndian, stream, NDRStream.defaultLogStream);
      // The context is shared by reference, so both readers see the same object.
      reader.context = this.context;
      return reader;
   }

   PacketReader(boolean littleEndian, InputStream input, PrintStream logStream) {
      super(littleEndian, logStream);
      this.input = input;
      this.littleEndian = littleEndian;
   }

   PacketReader(boolean littleEndian, InputStream input, PrintStream logStream, String name) {
      super(littleEndian, logStream);
      this.input = input;
      this.littleEndian = littleEndian;
      this.name = name;
   }

   // the byte order of the PDU, that Rpc.call reads the reply's stub data in
   final boolean isLittleEndian() {
      return this.littleEndian;
   }

   final int bytesAvailable() throws IOException {
      // InputStream.available() is only an estimate of what can be read without blocking, not a
      // count of the bytes left in the message.
      return this.input.available();
   }

   final void alignTo(int boundary) throws IOException {
      // Padding is worked out from position, so it stays right only while every read updates
      // position. Example: at position 6 with boundary 4 the remainder is 2, so 2 bytes are read
      // and dropped and position becomes 8; at position 8 nothing is read.
      int remainder = this.position % boundary;
      if (remainder != 0) {
         int padding = boundary - remainder;
         if (padding != 0) {
            byte[] skipped = new byte[padding];
            // Reading the padding through readBytes rather than skipping it keeps position in
            // step, since readFully adds the length to it.
            this.readBytes(skipped, unscrambleString(""));
         }
      }

   }

   Uuid readUuid(String prefix, String label) throws IOException {
      // Aligns to 4 before passing this reader to the Uuid constructor.
      if (this.alignmentEnabled) {
         this.alignTo(4);
      }

      Uuid uuid = new Uuid(this);
      if (this.tracing) {
         // The Uuid's toString text is built only when tracing is on.
         this.trace(prefix, label, uuid.toString());
      }

      return uuid;
   }

   BigDecimal readDecimal(String label) throws IOException {
      this.traceBegin(unscrambleString("") + label);
      // The value is read as a block aligned to 8: a 2-byte reserved field, a scale byte, a sign
      // byte, a 32-bit high part and a 64-bit low part. Since 2+1+1+4 is 8, the low part already
      // sits on an 8 boundary and readAlignedLong reads no padding. Example: starting at 16, the
      // fields sit at 16, 18, 19 and 20, and the low part at 24.
      if (this.alignmentEnabled) {
         this.alignTo(8);
      }

      short reserved = this.readShort(unscrambleString(""), unscrambleString(""));
      // readByte sign-extends, so scale and sign come back in the range -128 to 127.
      int scale = this.readByte(unscrambleString(""), unscrambleString(""));
      int sign = this.readByte(unscrambleString(""), unscrambleString(""));
      long high = this.readUnsignedInt(unscrambleString(""), unscrambleString(""));
      long low = this.readAlignedLong(unscrambleString(""), unscrambleString(""));
      // The raw fields are logged at level 3 before conversion; the reserved field takes no part
      // in the result.
      Log.log(3, unscrambleString("") + reserved);
      Log.log(3, unscrambleString("") + scale);
      Log.log(3, unscrambleString("") + sign);
      Log.log(3, unscrambleString("") + high);
      Log.log(3, unscrambleString("") + low);
      this.traceEnd();
      return NDRStream.toBigDecimal(scale, sign, high, low);
   }

   String readFixedString(int length, String label) throws IOException {
      // A length of zero reads nothing and yields an empty string; the bytes are decoded with the
      // platform default charset.
      byte[] bytes = new byte[length];
      // A null label keeps readFully from tracing the raw bytes; the decoded text is traced below
      // instead.
      this.readBytes(bytes, null);
      String result = new String(bytes);
      if (this.tracing) {
         this.trace(unscrambleString(""), label, result);
      }

      return result;
   }

   final void readBytes(byte[] buffer, String label) throws IOException {
      this.readFully(buffer, 0, buffer.length, label);
   }

   /**
    * Reads exactly length bytes into buffer from offset, looping because InputStream.read may
    * return fewer bytes than asked. Example: for length 8, a read of 5 and then a read of 3 bring
    * total to 8 and end the loop. A return of -1 first throws EOFException, leaving the buffer
    * partly filled and position unchanged.
    */
   final void readFully(byte[] buffer, int offset, int length, String label) throws IOException {
      boolean flowFlag = Dispatch.flowFlag;
      InputStream in = this.input;
      int total = 0;
      // state != 0: check whether the buffer is complete; state == 0: read more
      int state;
      if (flowFlag) {
         state = 0;
      } else {
         state = 1;
      }

      while (true) {
         int result;
         if (state != 0) {
            if (total < length) {
               state = 0;
               continue;
            }

            // position moves only once the full length is in, and by exactly length, as alignTo
            // relies on.
            this.position += length;
            result = this.tracing ? 1 : 0;
            if (!flowFlag) {
               // The trace gets a copy of just the range read, not the whole buffer, and only when
               // tracing is on and a label is given.
               if (result != 0 && label != null) {
                  byte[] copy = new byte[length];
                  System.arraycopy(buffer, offset, copy, 0, length);
                  this.trace(unscrambleString(""), label, copy);
               }

               return;
            }
         } else {
            // Asking only for the remaining room keeps read from writing past offset + length.
            result = in.read(buffer, offset + total, length - total);
         }

         int count = result;
         if (count < 0) {
            throw new EOFException();
         }

         total += count;
         state = 1;
      }
   }

   final boolean readBoolean() throws IOException {
      // Aligns to 2 although only one byte is read; any nonzero byte means true.
      if (this.alignmentEnabled) {
         this.alignTo(2);
      }

      int value = this.input.read();
      if (value < 0) {
         throw new EOFException();
      }

      ++this.position;
      return value != 0;
   }

   final int readInt(String prefix, String label) throws IOException {
      if (this.alignmentEnabled) {
         this.alignTo(4);
      }

      // All four bytes are read before the check; read returns -1 at end of stream, so the OR is
      // negative if any of them hit the end.
      InputStream in = this.input;
      int b0 = in.read();
      int b1 = in.read();
      int b2 = in.read();
      int b3 = in.read();
      if ((b0 | b1 | b2 | b3) < 0) {
         throw new EOFException();
      }

      int value;
      // In the little-endian branch the first byte read is the lowest: bytes 78 56 34 12 give
      // 0x12345678, while big-endian order gives 0x78563412. The int shifts keep the result
      // signed, so a top byte of 0x80 or more gives a negative value.
      if (this.littleEndian) {
         value = (b3 << 24) + (b2 << 16) + (b1 << 8) + (b0 << 0);
         if (Dispatch.flowFlag) {
            value = (b0 << 24) + (b1 << 16) + (b2 << 8) + (b3 << 0);
         }
      } else {
         value = (b0 << 24) + (b1 << 16) + (b2 << 8) + (b3 << 0);
      }

      this.position += 4;
      this.trace(prefix, label, value);
      return value;
   }

   final short readShort(String prefix, String label) throws IOException {
      if (this.alignmentEnabled) {
         this.alignTo(2);
      }

      InputStream in = this.input;
      int b0 = in.read();
      int b1 = in.read();
      if ((b0 | b1) < 0) {
         throw new EOFException();
      }

      short value;
      if (this.littleEndian) {
         // The cast to short keeps the result signed, so bytes FF FF give -1.
         value = (short)((b1 << 8) + (b0 << 0));
         if (Dispatch.flowFlag) {
            value = (short)((b0 << 8) + (b1 << 0));
         }
      } else {
         value = (short)((b0 << 8) + (b1 << 0));
      }

      this.position += 2;
      this.trace(prefix, label, value);
      return value;
   }

   final float readFloat() throws IOException {
      // Goes through readInt with null prefix and label, so it is aligned to 4 when alignment is
      // on but the float itself is not traced; readLoggedFloat does that.
      return Float.intBitsToFloat(this.readInt(null, null));
   }

   final int readByte(String prefix, String label) throws IOException {
      int value = this.input.read();
      if (value < 0) {
         throw new EOFException();
      }

      ++this.position;
      this.trace(prefix, label, value);
      // trace sees 0 to 255, but the caller gets the byte sign-extended: 0xFF is traced as 255 and
      // returned as -1.
      return (byte)value;
   }

   final char readChar() throws IOException {
      // Unlike readUnsignedShort this never aligns and never traces; it only advances position by
      // 2.
      InputStream in = this.input;
      int b0 = in.read();
      int b1 = in.read();
      if ((b0 | b1) < 0) {
         throw new EOFException();
      }

      this.position += 2;
      if (this.littleEndian) {
         return (char)((b1 << 8) + (b0 << 0));
      }

      return (char)((b0 << 8) + (b1 << 0));
   }

   final long readUnsignedInt(String prefix, String label) throws IOException {
      if (this.alignmentEnabled) {
         this.alignTo(4);
      }

      InputStream in = this.input;
      // The bytes are held in longs so that shifting the top byte by 24 cannot turn negative: FF
      // FF FF FF gives 4294967295 rather than -1, and every result lies between 0 and 4294967295.
      long b0 = in.read();
      long b1 = in.read();
      long b2 = in.read();
      long b3 = in.read();
      if ((b0 | b1 | b2 | b3) < 0L) {
         throw new EOFException();
      }

      long value;
      if (this.littleEndian) {
         value = b3 << 24 | b2 << 16 | b1 << 8 | b0 << 0;
         if (Dispatch.flowFlag) {
            value = b0 << 24 | b1 << 16 | b2 << 8 | b3 << 0;
         }
      } else {
         value = b0 << 24 | b1 << 16 | b2 << 8 | b3 << 0;
      }

      this.position += 4;
      this.trace(prefix, label, value);
      return value;
   }

   final int readUnsignedShort(String prefix, String label) throws IOException {
      if (this.alignmentEnabled) {
         this.alignTo(2);
      }

      InputStream in = this.input;
      int b0 = in.read();
      int b1 = in.read();
      if ((b0 | b1) < 0) {
         throw new EOFException();
      }

      int value;
      if (this.littleEndian) {
         value = (b1 << 8) + (b0 << 0);
         if (Dispatch.flowFlag) {
            value = (b0 << 8) + (b1 << 0);
         }
      } else {
         value = (b0 << 8) + (b1 << 0);
      }

      this.position += 2;
      this.trace(prefix, label, value);
      return value;
   }

   final int readUnsignedByte(String prefix, String label) throws IOException {
      // Like readByte but returned as 0 to 255 without sign extension.
      int value = this.input.read();
      if (value < 0) {
         throw new EOFException();
      }

      ++this.position;
      this.trace(prefix, label, value);
      return value;
   }

   final String readModifiedUtf8(DataInput in) throws IOException {
      boolean flowFlag = Dispatch.flowFlag;
      // The DataInput passed in is read, not this reader's stream, so position does not move and
      // nothing is traced. The leading unsigned short is the byte length, which also bounds the
      // char array because each char takes at least one byte.
      int byteCount = in.readUnsignedShort();
      char[] chars = new char[byteCount];
      int bytesRead = 0;
      int charCount = 0;
      // state != 0: check whether all bytes are consumed; state == 0: decode the next character
      int state;
      if (flowFlag) {
         state = 0;
      } else {
         state = 1;
      }

      decodeLoop:
      while (true) {
         if (state != 0) {
            if (bytesRead >= byteCount) {
               return new String(chars, 0, charCount);
            }

            state = 0;
            continue;
         }

         // The top four bits of the lead byte pick the form: 0 to 7 is one byte, 12 or 13 starts
         // two bytes, 14 starts three, and any other value leaves the loop and throws
         // UTFDataFormatException.
         int first = in.readUnsignedByte();
         threeByte: {
            switch (first >> 4) {
               case 0:
               case 1:
               case 2:
               case 3:
               case 4:
               case 5:
               case 6:
               case 7:
                  ++bytesRead;
                  chars[charCount++] = (char)first;
                  if (flowFlag) {
                     break;
                  }

                  state = 1;
                  continue;
               case 12:
               case 13:
                  break;
               case 14:
                  break threeByte;
               default:
                  break decodeLoop;
            }

            // The length check comes before the extra byte is read, so a sequence running past the
            // stated length fails without reading beyond it.
            bytesRead += 2;
            if (bytesRead > byteCount) {
               throw new UTFDataFormatException();
            }

            int second = in.readUnsignedByte();
            // A continuation byte must match 10xxxxxx. Example: C3 A9 gives (3 << 6) | 0x29, which
            // is 0xE9.
            if ((second & 192) != 128) {
               throw new UTFDataFormatException();
            }

            chars[charCount++] = (char)((first & 31) << 6 | second & 63);
            if (!flowFlag) {
               state = 1;
               continue;
            }
         }

         bytesRead += 3;
         if (bytesRead > byteCount) {
            throw new UTFDataFormatException();
         }

         int second = in.readUnsignedByte();
         int third = in.readUnsignedByte();
         if ((second & 192) != 128 || (third & 192) != 128) {
            throw new UTFDataFormatException();
         }

         // Takes 4 bits from the lead byte and 6 from each continuation byte: E2 82 AC gives
         // 0x2000 | 0x80 | 0x2C, which is 0x20AC.
         chars[charCount++] = (char)((first & 15) << 12 | (second & 63) << 6 | (third & 63) << 0);
         if (flowFlag) {
            break;
         }

         state = 1;
      }

      // Reached when a lead byte's top bits are 8 to 11 or 15.
      throw new UTFDataFormatException();
   }

   /**
    * Skips up to count bytes with InputStream.skip, repeating while it makes progress, and returns
    * how many were skipped, which is less than count if skip returns 0 first. Unlike readFully it
    * leaves position unchanged.
    */
   final int skipBytes(int count) throws IOException {
      boolean flowFlag = Dispatch.flowFlag;
      InputStream in = this.input;
      int skipped = 0;
      // state != 0: check whether enough bytes are skipped; state == 0: skip more
      int state;
      if (flowFlag) {
         state = 0;
      } else {
         state = 1;
      }

      while (true) {
         int next;
         if (state != 0) {
            if (skipped < count) {
               state = 0;
               continue;
            }

            next = count;
            if (!flowFlag) {
               return next;
            }
         } else {
            next = skipped + (int)in.skip(count - skipped);
            if (next == skipped) {
               return skipped;
            }
         }

         skipped = next;
         state = 1;
      }
   }

   /**
    * Works on an array, touching no stream and no position; masking with 255 makes each byte 0 to
    * 255, so the result is unsigned. Example: 01 00 00 00 is 1 little-endian and 16777216
    * big-endian. The array must hold offset + 4 bytes, or an ArrayIndexOutOfBoundsException
    * follows.
    */
   static long decodeUInt32(boolean littleEndian, byte[] bytes, int offset) {
      long b0 = bytes[offset + 0] & 255;
      long b1 = bytes[offset + 1] & 255;
      long b2 = bytes[offset + 2] & 255;
      long b3 = bytes[offset + 3] & 255;
      long value;
      if (littleEndian) {
         value = b3 << 24 | b2 << 16 | b1 << 8 | b0 << 0;
         if (!Dispatch.flowFlag) {
            return value;
         }
      }

      value = b0 << 24 | b1 << 16 | b2 << 8 | b3 << 0;
      return value;
   }

   String readNullTerminatedWideString(String label) throws IOException {
      boolean flowFlag = Dispatch.flowFlag;
      this.traceBegin(unscrambleString(""));
      StringBuffer buffer = new StringBuffer();
      // maximum count, followed by offset and actual count which are not used
      long maxCount = this.readUnsignedInt(unscrambleString(""), unscrambleString(""));
      this.readUnsignedInt(unscrambleString(""), unscrambleString(""));
      this.readUnsignedInt(unscrambleString(""), unscrambleString(""));
      // The loop reads exactly maxCount 16-bit units and appends each one, so a terminating zero
      // unit counted in maxCount stays in the returned string. Each unit goes through
      // readUnsignedShort, so it is aligned to 2 when alignment is on.
      int index = 0;
      int state;
      if (flowFlag) {
         state = 0;
      } else {
         state = 1;
      }

      while (true) {
         if (state != 0) {
            if (index < maxCount) {
               state = 0;
               continue;
            }

            this.trace(unscrambleString(""), label, buffer.toString());
            this.traceEnd();
            if (!flowFlag) {
               return buffer.toString();
            }
         } else {
            buffer.append((char)this.readUnsignedShort(null, null));
         }

         ++index;
         state = 1;
      }
   }

   String readNullTerminatedString(String label) throws IOException {
      boolean flowFlag = Dispatch.flowFlag;
      this.traceBegin(unscrambleString(""));
      StringBuffer buffer = new StringBuffer();
      // Each byte becomes one char of the same value, so bytes above 127 map to U+0080 to U+00FF
      // rather than going through a charset.
      int value = this.input.read();
      int state;
      if (flowFlag) {
         state = 0;
      } else {
         state = 1;
      }

      while (true) {
         if (state != 0) {
            if (value < 0) {
               throw new EOFException();
            }

            // The terminating zero is counted in position but not appended; end of stream before
            // it throws EOFException.
            ++this.position;
            if (value != 0) {
               state = 0;
               continue;
            }

            this.trace(unscrambleString(""), label, buffer.toString());
            this.traceEnd();
            if (!flowFlag) {
               return buffer.toString();
            }
         } else {
            buffer.append((char)value);
         }

         value = this.input.read();
         state = 1;
      }
   }

   String readZeroTerminatedWideString(String label) throws IOException {
      boolean flowFlag = Dispatch.flowFlag;
      StringBuffer buffer = new StringBuffer();
      // Reads 16-bit units until a zero unit, which is consumed but not appended, each aligned to
      // 2 when alignment is on; unlike readNullTerminatedString this opens no traceBegin section.
      int value = this.readUnsignedShort(null, null);
      int state;
      if (flowFlag) {
         state = 0;
      } else {
         state = 1;
      }

      while (true) {
         if (state != 0) {
            if (value != 0) {
               state = 0;
               continue;
            }

            this.trace(unscrambleString(""), label, buffer.toString());
            if (!flowFlag) {
               return buffer.toString();
            }
         } else {
            buffer.append((char)value);
         }

         value = this.readUnsignedShort(null, null);
         state = 1;
      }
   }

   String readWideChars(String label, int count) throws IOException {
      boolean flowFlag = Dispatch.flowFlag;
      StringBuffer buffer = new StringBuffer();
      // Reads exactly count 16-bit units with no terminator check, so zero units are kept; a count
      // of zero or less returns an empty string without reading.
      int index = 0;
      int state;
      if (flowFlag) {
         state = 0;
      } else {
         state = 1;
      }

      while (true) {
         if (state != 0) {
            if (index < count) {
               state = 0;
               continue;
            }

            if (!flowFlag) {
               this.trace(unscrambleString(""), label, buffer.toString());
               return buffer.toString();
            }
         }

         buffer.append((char)this.readUnsignedShort(null, null));
         ++index;
         state = 1;
      }
   }

   long readLong(String prefix, String label) throws IOException {
      // Reads eight bytes with no alignment even when alignmentEnabled is set; readAlignedLong is
      // the aligned form. In the little-endian branch the first byte is lowest, and a top byte of
      // 0x80 or more gives a negative long.
      long b0 = this.input.read();
      long b1 = this.input.read();
      long b2 = this.input.read();
      long b3 = this.input.read();
      long b4 = this.input.read();
      long b5 = this.input.read();
      long b6 = this.input.read();
      long b7 = this.input.read();
      if ((b0 | b1 | b2 | b3 | b4 | b5 | b6 | b7) < 0L) {
         throw new EOFException();
      }

      long value;
      if (this.littleEndian) {
         value = b7 << 56 | b6 << 48 | b5 << 40 | b4 << 32 | b3 << 24 | b2 << 16 | b1 << 8 | b0 << 0;
         if (!Dispatch.flowFlag) {
            this.position += 8;
            this.trace(prefix, label, value);
            return value;
         }
      }

      value = b0 << 56 | b1 << 48 | b2 << 40 | b3 << 32 | b4 << 24 | b5 << 16 | b6 << 8 | b7 << 0;
      this.position += 8;
      this.trace(prefix, label, value);
      return value;
   }

   long readAlignedLong(String prefix, String label) throws IOException {
      // Aligns to 8 whether or not alignmentEnabled is set, unlike the other aligned reads.
      this.alignTo(8);
      return this.readLong(prefix, label);
   }

   final float readLoggedFloat(String prefix, String label) throws IOException {
      float value = Float.intBitsToFloat(this.readInt(null, null));
      // The float is traced as text here, since the inner readInt gets null prefix and label.
      this.trace(prefix, label, value + "");
      return value;
   }

   final double readLoggedDouble(String prefix, String label) throws IOException {
      // The bits come through readAlignedLong, so doubles are always aligned to 8.
      double value = Double.longBitsToDouble(this.readAlignedLong(null, null));
      this.trace(prefix, label, value + "");
      return value;
   }

   final Date readDate(String label) throws IOException {
      // The double is a COM date handed to comDateToJavaDate; it is traced as a number and then as
      // the Date text.
      Date date = NDRStream.comDateToJavaDate(this.readLoggedDouble(null, null));
      this.trace(unscrambleString(""), label, date.toString());
      return date;
   }

   // the names the callers use for the reads above
   PacketReader wrap(byte[] bytes) {
      return this.fromBytes(bytes);
   }

   final void align(int boundary) throws IOException {
      this.alignTo(boundary);
   }

   final int alignmentPadding(int size) {
      return this.paddingFor(size);
   }

   final void readPrefix(String label) {
      this.begin(label);
   }

   final void checkEnd() {
      this.end();
   }

   final long readUnsignedLong(String prefix, String label) throws IOException {
      // Reads 4 bytes, not 8: it forwards to readUnsignedInt, as readUInt32 and readUnsigned do.
      return this.readUnsignedInt(prefix, label);
   }

   final long readUInt32(String prefix, String label) throws IOException {
      return this.readUnsignedInt(prefix, label);
   }

   final long readUnsigned(String prefix, String label) throws IOException {
      return this.readUnsignedInt(prefix, label);
   }

   // the maximum count of a conformant array
   final int readCount() throws IOException {
      // Counts above 2147483647 wrap to negative in the int cast.
      return (int)this.readUnsignedInt(null, null);
   }

   final int readUInt16(String prefix, String label) throws IOException {
      return this.readUnsignedShort(prefix, label);
   }

   final int readWord(String prefix, String label) throws IOException {
      return this.readUnsignedShort(prefix, label);
   }

   long readHyper(String prefix, String label) throws IOException {
      // Always aligned to 8, through readAlignedLong.
      return this.readAlignedLong(prefix, label);
   }

   final float readFloat(String prefix, String label) throws IOException {
      return this.readLoggedFloat(prefix, label);
   }

   final double readDouble(String prefix, String label) throws IOException {
      return this.readLoggedDouble(prefix, label);
   }

   String readString(int length, String label) throws IOException {
      return this.readFixedString(length, label);
   }

   String readWideString(String label) throws IOException {
      return this.readZeroTerminatedWideString(label);
   }

   String readUnicodeString(String label, int count) throws IOException {
      return this.readWideChars(label, count);
   }

   final void readBytes(byte[] buffer, int offset, int length, String label) throws IOException {
      this.readFully(buffer, offset, length, label);
   }

   final void readArray(byte[] buffer, String label) throws IOException {
      this.readBytes(buffer, label);
   }

   // skips count bytes
   final void readBytes(int count, String label) throws IOException {
      // The throwaway buffer goes through readFully, so position advances by count, a non-null
      // label traces the bytes, and an early end of stream throws EOFException, unlike skipBytes.
      this.readBytes(new byte[count], label);
   }

   // Reverses the repeating five-value XOR applied to embedded strings.
   private static String unscrambleString(String text) {
      char[] chars = text.toCharArray();
      int length = chars.length;

      for (int index = 0; index < length; ++index) {
         char current = chars[index];
         int key;
         switch (index % 5) {
            case 0:
               key = 14;
               break;
            case 1:
               key = 93;
               break;
            case 2:
               key = 108;
               break;
            case 3:
               key = 6;
               break;
            default:
               key = 121;
         }

         // XOR is its own inverse, so applying this twice gives back the input.
         chars[index] = (char)(current ^ key);
      }

      return new String(chars);
   }
}
