package com.prilavia.cli;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Writer that supports indentation
 *
 */
public class IndentingWriter {
    
    private final String indent;
    
    private final BufferedWriter writer;
    
    private int indentCount = 0;
    
    /**
     * True until something is written on the current line, so the indent is written at most once
     * per line.
     */
    boolean isNewline = true;
    
    /**
     * 
     * @param bw
     *            The underlying writer
     * @param indent
     *            The string written once per indentation level
     */
    public IndentingWriter(BufferedWriter bw, String indent) {
        this.writer = bw;
        this.indent = indent;
    }
    
    /**
     * Increases the indentation level
     * 
     * @return this writer
     */
    public IndentingWriter indent() {
        indentCount++;
        return this;
    }
    
    /**
     * Decreases the indentation level
     * 
     * @return this writer
     */
    public IndentingWriter deindent() {
        // No lower bound is enforced. A negative count writes no indentation, because the loop in
        // writeIndent then runs zero times.
        indentCount--;
        return this;
    }
    
    /**
     * Writes a line, optionally without indentation
     * 
     * @param line
     * @param ignoreIndent
     * @return this writer
     * @throws IOException
     */
    public IndentingWriter println(String line, boolean ignoreIndent) throws IOException {
        if(!ignoreIndent) {
            // Blank or whitespace-only lines are written without indentation, so no trailing
            // spaces are added.
            if(line.trim().length() > 0) {
                // print indent
                writeIndent();
            }
        }
        writer.write(line);
        newLine();
        
        return this;
    }

    /**
     * Writes an indented line
     * 
     * @param line
     * @return this writer
     * @throws IOException
     */
    public IndentingWriter println(String line) throws IOException {
        if(line.trim().length() > 0) {
            // print indent
            writeIndent();
        }
        writer.write(line);
        newLine();
        
        return this;
    }

    /**
     * Writes text without ending the line
     * 
     * @param line
     * @return this writer
     * @throws IOException
     */
    public IndentingWriter print(String line) throws IOException {
        // The indent is added only at the start of a line, so consecutive print calls share one
        // indent.
        writeIndent();
        writer.write(line);
        return this;
    }
    
    /**
     * Ends the current line
     * 
     * @throws IOException
     */
    public void newLine() throws IOException {
        // The line separator comes from BufferedWriter and depends on the platform, not "\n".
        writer.newLine();
        isNewline = true;
    }
    
    /**
     * Writes the indentation if at the start of a line
     * 
     * @throws IOException
     */
    private void writeIndent() throws IOException {
        if(isNewline) {
            for(int i=0; i < indentCount; i++) {
                writer.append(indent);
            }
            isNewline = false;
        }   
    }
    
    /**
     * Flushes and closes the underlying writer
     * 
     * @throws IOException
     */
    public void close() throws IOException {
        writer.flush();
        // Closing this writer also closes the BufferedWriter that the caller passed in.
        writer.close();
    }
}
