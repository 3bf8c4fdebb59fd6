/*
 * Delegates line reads and output directly to the java.io.Console given to the constructor, adding
 * no state or checks of its own.
 */
package net.elmeria.console;

import java.io.PrintWriter;

/**
 * Talks through the terminal's java.io.Console.
 */
public class JavaIoConsole implements Console {

  private final java.io.Console console;

  public JavaIoConsole(java.io.Console console) {
    this.console = console;
  }

  public String readLine() {
    return console.readLine();
  }

  public PrintWriter getWriter() {
    return console.writer();
  }

}
