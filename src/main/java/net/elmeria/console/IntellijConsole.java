package net.elmeria.console;

import java.io.BufferedReader;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Reads lines from standard input and writes to standard output, for when no terminal is attached.
 */
public class IntellijConsole implements Console {

  private final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
  private final PrintWriter writer = new PrintWriter(System.out);

  public String readLine() {
    try {
      return reader.readLine();
    } catch (IOException e) {
      throw new IOError(e);
    }
  }

  public PrintWriter getWriter() {
    return writer;
  }

}
