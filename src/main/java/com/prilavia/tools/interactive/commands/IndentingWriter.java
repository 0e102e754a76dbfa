/*
 * Wraps a BufferedWriter and prefixes the current indent only at the start of a line. Chained
 * print calls stay on one line, and blank lines carry no indentation. The indent level changes
 * with indent and deindent, and both return this so they can be chained before a write.
 */
package com.prilavia.tools.interactive.commands;

import java.io.BufferedWriter;
import java.io.IOException;

public class IndentingWriter {
    private final String indent;
    private final BufferedWriter writer;
    private int indentCount = 0;
    /**
     * Set by newLine and cleared once an indent is written, so each line is indented at most once.
     */
    boolean isNewline = true;

    public IndentingWriter(BufferedWriter bw, String indent) {
        this.writer = bw;
        this.indent = indent;
    }

    public IndentingWriter indent() {
        ++indentCount;
        return this;
    }

    public IndentingWriter deindent() {
        --indentCount;
        return this;
    }

    public IndentingWriter println(String line, boolean ignoreIndent) throws IOException {
        // With ignoreIndent true, or when the line is blank, the text is written at column zero.
        if (!ignoreIndent && line.trim().length() > 0) {
            writeIndent();
        }
        writer.write(line);
        newLine();
        return this;
    }

    public IndentingWriter println(final String line) throws IOException {
        if (line.trim().length() > 0) {
            writeIndent();
        }
        writer.write(line);
        newLine();
        return this;
    }
    
    /**
     * Unlike println, this indents even for blank text and does not end the line.
     */
    public IndentingWriter print(String line) throws IOException {
        writeIndent();
        writer.write(line);
        return this;
    }

    public void newLine() throws IOException {
        writer.newLine();
        isNewline = true;
    }

    // Indents only at the start of a line
    private void writeIndent() throws IOException {
        if (isNewline) {
            // A level of zero or below writes no indent; with indent "  " and level 3, six spaces
            // are written.
            for (int i = 0; i < indentCount; i++) {
                writer.append(indent);
            }
            isNewline = false;
        }
    }

    /**
     * Flushes before closing so buffered text reaches the underlying writer.
     */
    public void close() throws IOException {
        writer.flush();
        writer.close();
    }
}
