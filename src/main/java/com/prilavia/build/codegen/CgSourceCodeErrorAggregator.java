/*
 * Collects compiler-style diagnostics, groups them by the source URL each one points to, keeps a
 * count per severity and caps how many errors are stored. Callers feed messages through add, which
 * takes the URL from the given source info or from the default URL. It then files each message
 * into an insertion-ordered set for that URL, or into a separate set when the URL is null.
 * getErrors, toMap and toString read those shared collections back as a flat list, a nested map or
 * a numbered text report.
 */
package com.prilavia.build.codegen;

import com.prilavia.config.Config;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class CgSourceCodeErrorAggregator implements
        CgMappable {

    public static enum Severity {
        ERROR,
        WARNING,
        INFO;
    }

    /**
     * Messages are values: equality and hash come from the toString text, so severity, source and
     * text decide identity and the cause is ignored; two messages differing only in cause become
     * one entry of a set.
     */
    public static class Message implements
    CgMappable {

        private String message;
        private Severity severity;
        private CgCodeSource srcInfo;
        private Throwable cause;

        public Message(
                String message,
                Severity severity,
                CgCodeSource srcInfo,
                Throwable cause
        ) {
            if (message == null || message.isEmpty()) {
                throw new IllegalArgumentException("'message' cannot be null or empty string.");
            }
            if (severity == null) {
                throw new IllegalArgumentException("'severity' cannot be null.");
            }
            this.message = message;
            this.severity = severity;
            this.srcInfo = srcInfo;
            this.cause = cause;
        }

        public String getMessage() {
            return message;
        }

        public CgCodeSource getSrcInfo() {
            return srcInfo;
        }

        public Severity getSeverity() {
            return severity;
        }

        public final Throwable getCause() {
            return cause;
        }

        @Override
        public Map<String, Object> toMap() {
            // TreeMap sorts the keys, so the output is ordered message, severity, srcInfo; srcInfo
            // is left out rather than stored as null.
            Map<String,Object> retVal = new TreeMap<>();
            retVal.put("message", message);
            retVal.put("severity", this.severity.toString());
            if (srcInfo != null) {
                retVal.put("srcInfo", srcInfo.toMap());
            }
            return retVal;
        }

        @Override
        public String toString() {
            // Produces text like "[ERROR] <source>: text"; hashCode and equals depend on this
            // exact format, so changing it changes which messages count as duplicates.
            String retVal = "[" + this.severity + "]";
            if (srcInfo != null) {
                retVal += " " + srcInfo;
            }
            retVal += ": " + message;

            return retVal;
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Message && toString().equals(obj.toString());
        }
    }

    /**
     * Read once per instance at construction; with the default of 50, the 51st ERROR passed to add
     * is dropped and numErrors stays at 50.
     */
    private final int maxErrors = Config.getValue("nvx.adm.codegen.max_errors", 50);

    /**
     * Keyed by URL in first-seen order; each value is a LinkedHashSet, so repeated equal messages
     * are stored once, in arrival order.
     */
    private Map<URL,Set<Message>>  errorMessages = new LinkedHashMap<>();
    /**
     * Holds messages whose source info carries a null URL.
     */
    private Set<Message> nonURLErrorMessages = new LinkedHashSet<>();
    private int numErrors = 0;
    private int numWarnings = 0;
    private int numMessages = 0;

    /**
     * Stays null with the no-arg constructor, and then every add call must supply srcInfo.
     */
    private URL defaultURL = null;

    public CgSourceCodeErrorAggregator() {
    }

    public CgSourceCodeErrorAggregator(
            URL defaultURL
    ) {
        if (defaultURL == null) {
            throw new IllegalArgumentException("'defaultURL' cannot be null.");
        }
        this.defaultURL = defaultURL;
    }

    public void add(
            String message,
            Severity severity,
            CgCodeSource srcInfo,
            Throwable cause
    ) {

        // With neither a source nor a default URL there is no location to attach, so the call
        // fails before anything is stored or counted.
        if (srcInfo == null && defaultURL == null) {
            throw new IllegalArgumentException("'srcInfo' cannot be null for this instance because 'defaultURL' is not defined.");
        }

        URL url = this.defaultURL;
        CgCodeSource finalSrcInfo = srcInfo;
        if (finalSrcInfo != null) {
            url = finalSrcInfo.getUrl();
        } else {
            finalSrcInfo = new CgCodeSource(url, 1, 1);
        }

        // Only errors are capped; warnings and info messages are always kept. The check runs
        // before storing, so a dropped error changes neither the sets nor the counter.
        if (severity == Severity.ERROR && numErrors >= maxErrors) {
            return;
        }

        getOrCreateForUrl(url).add(new Message(message, severity, finalSrcInfo, cause));

        // Counters rise even when the set already held an equal message, so they count accepted
        // add calls rather than distinct stored messages.
        switch (severity) {
        case ERROR:
            ++numErrors;
            break;
        case WARNING:
            ++numWarnings;
            break;
        case INFO:
            ++numMessages;
            break;
        }
    }

    public final Collection<Message> getErrors() {
        // Order is per URL in first-seen order, then the messages without a URL; the list is a
        // fresh copy, unlike getErrorMessages, which returns the live internal map.
        ArrayList<Message> retVal = new ArrayList<>();
        for(final Set<Message> urlMessages : this.errorMessages.values()) {
            retVal.addAll(urlMessages);
        }

        retVal.addAll(this.nonURLErrorMessages);

        return retVal;
    }


    public final Map<URL, Set<Message>> getErrorMessages() {
        return this.errorMessages;
    }

    public final int getNumWarnings() {
        return this.numWarnings;
    }

    public final int getNumMessages() {
        return this.numMessages;

    }
    public int getNumErrors() {
        return this.numErrors;
    }

    private Set<Message> getOrCreateForUrl(URL url) {
        Set<Message> retVal = null;
        // A null URL shares the single non-URL set; any other URL gets its own set, created on
        // first use.
        if (url == null) {
            retVal = this.nonURLErrorMessages;
        } else {
            retVal = this.errorMessages.get(url);
            if (retVal == null) {
                retVal = new LinkedHashSet<>();
                this.errorMessages.put(url, retVal);
            }
        }
        return retVal;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> toMap() {
        Map<String,Object> retVal = new TreeMap<>();

        // Keys are URL strings in a TreeMap, so here the groups are sorted by URL text rather than
        // kept in insertion order as in getErrors.
        Map<String,ArrayList<Map<String,Object>>> errorMessagesAsMaps = new TreeMap<>();

        for(final Map.Entry<URL, Set<Message>> entry : this.errorMessages.entrySet()) {
            ArrayList<Map<String,Object>> messagesForURL = new ArrayList<>();

            for(final Message message : entry.getValue()) {
                messagesForURL.add(message.toMap());
            }

            errorMessagesAsMaps.put(entry.getKey().toString(), messagesForURL);
        }

        retVal.put("errorMessages", errorMessagesAsMaps);

        ArrayList<Map<String,Object>> allErrorMessagesAsMaps = new ArrayList<>();
        // Built from the sorted map above, so this flat list follows URL string order and then
        // appends the messages without a URL.
        for(final ArrayList<Map<String,Object>> messagesForURL : errorMessagesAsMaps.values()) {
            allErrorMessagesAsMaps.addAll(messagesForURL);
        }
        for(final Message nonURLMessage : this.nonURLErrorMessages) {
            allErrorMessagesAsMaps.add(nonURLMessage.toMap());
        }

        retVal.put("allErrorMessages", allErrorMessagesAsMaps);

        retVal.put("numErrors", this.numErrors);
        retVal.put("numWarnings", this.numWarnings);
        retVal.put("numMessages", this.numMessages);

        return retVal;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (URL source : errorMessages.keySet()) {
            sb.append(source).append(":\n");
            // Numbering restarts at 1 for each URL group; two files with two messages each both
            // print (1) and (2) under their own headings.
            int i = 1;
            for (Message message : errorMessages.get(source)) {
                sb.append(" (")
                    .append(i++)
                    .append(") [")
                    .append(message.getSeverity())
                    .append(", (line: ")
                    .append(message.getSrcInfo().getLine())
                    .append(", col: ")
                    .append(message.getSrcInfo().getColumnStart())
                    .append(")]: ")
                    .append(message.getMessage()).append("\n");
            }
        }
        {
            int i = 1;
            // The heading is printed only when messages follow it; numbering for this group also
            // starts at 1.
            if (!nonURLErrorMessages.isEmpty()) {
                sb.append("unknown source:\n");
            }
            for (Message message : nonURLErrorMessages) {
                sb.append(" (")
                    .append(i++)
                    .append(") [")
                    .append(message.getSeverity())
                    .append(", (line: ")
                    .append(message.getSrcInfo().getLine())
                    .append(", col: ")
                    .append(message.getSrcInfo().getColumnStart())
                    .append(")]: ").append(message.getMessage()).append("\n");
            }
        }

        return sb.toString();
    }
}
