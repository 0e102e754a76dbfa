/*
 * Base for interactive commands. Subclasses supply run, help and keywords, and report errors
 * through a Console. That console defaults to one shared instance that prints to System.out and
 * System.err until setConsole replaces it. Commands are visible and interruptible by default.
 */
package com.prilavia.tools.interactive.commands;

import java.io.PrintStream;

public abstract class Command {
    
    public interface Console {
        void error(String error, Throwable cause);
        void error(String error);
        void info(String message);
        PrintStream err();
        PrintStream out();
    }
    
    /**
     * A single lazily created instance serves every command that has not been given its own
     * console.
     */
    private static final class DefaultConsole implements Console {
        
        static DefaultConsole instance;
        
        private static Console get() {
            if (instance == null) {
                instance = new DefaultConsole();
            }
            return instance;
        }
        
        @Override
        public void error(final String error, final Throwable cause) {
            System.err.println(error);
            if (cause != null) {
                cause.printStackTrace();
            }
        }
        
        @Override
        public void error(final String error) {
            // A null cause makes the two-argument form print only the message, with no stack
            // trace.
            error(error, null);
        }
    
        @Override
        public void info(final String message) {
            System.out.println(message);
        }
        
        @Override
        public PrintStream err() {
            return System.err;
        }
        
        @Override
        public PrintStream out() {
            return System.out;
        }
    }

    abstract public void run(final String args[]);
    abstract public void help();
    abstract public String[] keywords();

    /**
     * Fixed per command at construction, so a console set later affects only this command.
     */
    private Console console = DefaultConsole.get();

    public final void error(final String error, final Throwable cause) {
        console.error(error, cause);
    }

    public final void error(final String error) {
        // Passes a null cause, so only the message is reported.
        console.error(error, null);
    }

    public void setConsole(final Console console) {
        this.console = console;
    }
    
    /**
     * Hidden commands are left out of generated documentation.
     */
    public boolean hidden() {
    	return false;
    }
    
    protected Console console() {
        return console;
    }
    
    public boolean interruptable() {
        return true;
    }
    
    /**
     * Thread.interrupt only takes effect if the command checks its interrupt status or is blocked
     * in an interruptible call.
     */
    public void interrupt(final Thread commandThread) {
        commandThread.interrupt();
    }
}
