package com.milador.live.penaccess.client;

import java.io.InputStream;
import java.util.Vector;

/**
 * Stream over byte chunks appended with addPackage. Reads walk the chunks in the order they were
 * added.
 */
public class PenInputStream extends InputStream {
  private int _available;
  private int _read;
  private Vector<byte[]> _arrays = new Vector<byte[]>();
  private int _bufferPtr;
  private int _bytePtr;
  public void addPackage(final byte[] aBytes) {
    _arrays.add(aBytes);
    // _available is the total number of bytes added. available() leaves out those read since the
    // last reset, and toArray and the reads into arrays size themselves by it.
    _available += aBytes.length;
  }

  public byte[] getCommand() {
    return null;
  }

  @Override
  public int available() {
    return _available - _read;
  }

  public byte[] toArray() {
    final byte[] newArr = new byte[available()];
    for (int i=0;i<newArr.length;i++) {
      newArr[i] = (byte)read();
    }
    return newArr;
  }

  public byte[] toJSONArray() {
    // Copies all bytes but the last, e.g. 10 available gives 9. With nothing left the size is -1
    // and array creation throws.
    final byte[] newArr = new byte[available()-1];
    for (int i=0;i<newArr.length;i++) {
      newArr[i] = (byte)read();
    }
    return newArr;
  }

  @Override
  public int read() {
    int result;
    if (_bufferPtr < _arrays.size()) {
      final byte[] curBuf = _arrays.elementAt(_bufferPtr);
      if (_bytePtr < curBuf.length) {
        result = curBuf[_bytePtr++];
        _read++;
      } else {
        // An exhausted or empty chunk moves on to the next one. Each consecutive empty chunk adds
        // one level of recursion.
        _bufferPtr++;
        _bytePtr = 0;
        result = read();
      }
    } else {
      result = -1;
    }
    return result;
  }

  public int read(final byte[] aArray) {
    final int available = available();
    int i = 0;
    while ((i < aArray.length) && (i < available)) {
      aArray[i++] = (byte)read();
    }
    return i;
  }

  public int read(final byte[] aArray, final int aOffset, final int aLength) {
    final int available = available();
    // At the end of the stream nothing is read, and -1 says so.
    if (available == 0 && aLength > 0) {
      return -1;
    }
    int i = 0;
    for (i=0;(i<aLength) && (i<available);i++) {
      aArray[i+aOffset] = (byte)read();
    }
    return i;
  }

  @Override
  public void close() {
  }

  @Override
  public void reset() {
    // Rewinds to the first byte of the first chunk. The chunks themselves are kept.
    _bufferPtr = 0;
    _bytePtr = 0;
    _read = 0;
  }
}
