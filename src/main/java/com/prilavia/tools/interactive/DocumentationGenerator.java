/*
 * Writes an HTML usage page for an interactive tool. It reads the tool's config property handlers
 * and command table directly. Properties go first as a formatted table, then one div per visible
 * command. Annotated commands render their own help and the others get a pointer to the help
 * command. Output goes through an IndentingWriter, so the indent() and deindent() calls must pair
 * up for the markup to nest.
 */
package com.prilavia.tools.interactive;

import com.prilavia.tools.interactive.commands.AnnotatedCommand;
import com.prilavia.tools.interactive.commands.Command;
import com.prilavia.tools.interactive.commands.IndentingWriter;
import com.prilavia.util.UtlTableFormatter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

/**
 * Package-private construction ties each generator to one tool, whose commands and property
 * handlers it reads at generate time.
 */
public class DocumentationGenerator {

    /**
     * Html is the only format, so generate's default branch is reached only for a constant without
     * a case.
     */
    public enum Format {
        Html
    }

    private final InteractiveTool tool;

    DocumentationGenerator(InteractiveTool tool) {
        this.tool = tool;
    }

    /**
     * Dispatches on format and passes the tool's current command values, so it documents whatever
     * is registered at the moment of the call.
     */
    public final void generate(String name, Format format, File outputDir) throws IOException {
        switch (format) {
        case Html:
            generateHtml(name, outputDir, tool.commands.values());
            break;
        default:
            throw new IllegalArgumentException("Unsupported format: " + format);
        }
    }

    private final void generateHtml(String name, File outputDir, Collection<Command> commands) throws IOException {

        // A null name falls back to the tool's name, which then serves as both the file name and
        // the page title.
        if (name == null) {
            name = tool.getName();
        }

        // For example, name "ConfigTool" writes outputDir/ConfigTool.html; an existing file is
        // overwritten by the FileWriter.
        File file = new File(outputDir, name + ".html");
        if (!file.exists()) {
            file.getParentFile().mkdirs();
        }

        final IndentingWriter out = new IndentingWriter(new BufferedWriter(new FileWriter(file)), "  ");
        try {
            out.println("<html>").indent();
            out.println("<head>").indent();

            // The title is assembled on a single line with chained print calls, and the following
            // println ends that line.
            out.print("<title>").print(name).print(" Usage").print("</title>");
            out.println("</head>");
            out.println("");
            out.println("<body>").indent();
            out.println("");

            // Tracks command classes, not instances, so the same command reached through several
            // entries is documented once.
            final HashSet<Class<?>> alreadyShown = new HashSet<Class<?>>();

            if (!tool.configPropertyHandlers.isEmpty()) {
                out.print("<h1>Properties</h1>");
                final UtlTableFormatter.Table table = UtlTableFormatter.createTable("Property Name", "Default Value", "Description");
                for (final InteractiveTool.ConfigPropertyHandler property : tool.configPropertyHandlers.values()) {
                    // A handler that fails is printed and skipped, so one bad property does not
                    // stop the page.
                    try {
                        property.appendUsage(table);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                StringBuffer sb = new StringBuffer();
                table.write(sb, UtlTableFormatter.Format.HTML, true, -1);
                out.println(sb.toString());
            }

            // The heading is written only when there are commands, though all of them may turn out
            // hidden.
            if (!commands.isEmpty()) {
                out.print("<h1>Commands</h1>");
            }

            for (final Command command : commands) {

                // hidden commands are excluded
                if (command.hidden()) {
                    continue;
                }

                // don't show duplicates
                if (!alreadyShown.add(command.getClass())) {
                    continue;
                }

                // divify the command
                out.println("<div class=\"command\">").indent();

                // Print command keywords using a h2 tag
                out.print("<h2>");
                // Several keywords are joined with " | ", so {"quit", "exit"} becomes "quit |
                // exit". A single keyword is printed as is, and an empty array fails at
                // keywords()[0].
                if (command.keywords().length > 1) {
                    boolean first = true;
                    for (final String keyword : command.keywords()) {
                        if (!first) {
                            out.print(" | ");
                        } else {
                            first = false;
                        }
                        out.print(keyword);
                    }
                } else {
                    out.print(command.keywords()[0]);
                }
                out.println("</h2>");

                // Annotated commands write their own HTML help; the others get a preformatted
                // panel that points to the help command.
                if (command instanceof AnnotatedCommand) {
                    AnnotatedCommand acmd = (AnnotatedCommand) command;
                    acmd.helpHtml(out);
                } else {
                    out.println("<div class=\"preformatted panel\" style=\"border-width: 1px;\">").indent();
                    out.println("<div class=\"preformattedContent panelContent\">").indent();
                    out.println("<pre>").indent();
                    out.println("Use 'help " + command.keywords()[0] + "' for usage");
                    out.deindent().println("</pre>");
                    out.deindent().println("</div>");
                    out.deindent().println("</div>");
                }
                // Closes the command div opened above; each indent() has a matching deindent() so
                // nesting returns to body level.
                out.deindent().println("</div>");
            }

            out.deindent().println("</body>");
            out.deindent().println("</html>");
        } finally {
            // Closing in finally flushes the buffered writer and releases the file even when
            // writing fails partway.
            out.close();
        }
    }

}
