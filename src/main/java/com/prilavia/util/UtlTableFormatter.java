package com.prilavia.util;

import com.eaio.uuid.UUID;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.WordUtils;

/**
 * Provides funcitonality to format data as tabuar data.
 * 
 */
public class UtlTableFormatter {
    
    /**
     * The given format for a table of data. 
     */
    public enum Format { 
        TABULAR, 
        CSV, 
        HTML
    }
    
    /**
     * line separator
     */
    protected final static String newline = System.getProperty("line.separator");

    private final boolean isMultiLine;

    /**
     * Constructs a new instance.
     * 
     * @param isMultiLine
     *            if data being formatted can be multi-line
     */
    public UtlTableFormatter(boolean isMultiLine) {
        this.isMultiLine = isMultiLine;
    }

    /** 
     * Formats the given column value
     * @param columnHeader the columns name
     * @param columnType the columns type
     * @param value the value of the cell within the column
     * @param format the format to be used
     * @return the formatted cell
     */
    public final Object formatColumn(String columnHeader, Class<?> columnType, Object value, Format format) {
        if (value == null) {
            return null;
        }

        Class<?> valueClass = value.getClass();

        // handle arrays generically
        if (valueClass.isArray()) {
            // Arrays, collections and maps are shown only as their type and size, then formatted
            // again as a plain string. Example: an int array of length 3 becomes "int[3]", a
            // three-element ArrayList becomes "ArrayList3".
            return formatColumn(
                    columnHeader, 
                    String.class, 
                    valueClass.getComponentType().getSimpleName() + "[" + Array.getLength(value) + "]", 
                    format);
        }

        // handle collections generically
        if (value instanceof Collection) {
            return formatColumn(
                    columnHeader, 
                    String.class, 
                    valueClass.getSimpleName() + ((Collection<?>) value).size(), 
                    format);
        }

        // handle map generically
        if (value instanceof Map) {
            return formatColumn(
                    columnHeader, 
                    String.class, 
                    valueClass.getSimpleName() + ((Map<?, ?>) value).size(), 
                    format);
        }

        // Numbers, booleans, characters, UUIDs and enums are returned unchanged, so String.format
        // applies the column's own conversion to them.
        if (valueClass == int.class || valueClass == Integer.class) {
            return value;
        }

        else if (valueClass == boolean.class || valueClass == Boolean.class) {
            return value;
        }

        else if (valueClass == double.class || valueClass == Double.class) {
            // Doubles whose text is longer than 20 characters go through the BigDecimal branch,
            // which cuts them to 12 significant digits. The result is a BigDecimal, not the
            // original Double.
            if (String.valueOf(value).length() > 20) {
                double dbl = (Double) value;
                value = formatColumn(columnHeader, BigDecimal.class, BigDecimal.valueOf(dbl), format);
            }
            return value;
        }

        else if (valueClass == float.class || valueClass == Float.class) {
            if (String.valueOf(value).length() > 20) {
                double dbl = ((Float) value).doubleValue();
                value = formatColumn(columnHeader, BigDecimal.class, BigDecimal.valueOf(dbl), format);
            }
            return value;
        }

        else if (valueClass == long.class || valueClass == Long.class) {
            // A long is shown as a date only when the column counts as a timestamp; the recursive
            // call then goes to the Date branch.
            if (isTimestampColumn(columnHeader, columnType)) {
                value = formatColumn(columnHeader, columnType, new Date(((Long) value).longValue()), format);
            }
            return value;
        }

        else if (valueClass == byte.class || valueClass == Byte.class) {
            return value;
        }

        else if (valueClass == short.class || valueClass == Short.class) {
            return value;
        } else if (valueClass == Currency.class) {
            return value;
        } else if (valueClass == BigInteger.class) {
            return value;
        }

        else if (valueClass == BigDecimal.class) {
            BigDecimal bigDec = (BigDecimal) value;
            // Cuts the value to 12 significant digits by lowering the scale, rounding half up.
            // Example: 1234567.123456789 has precision 16 and scale 9; setting the scale to 5
            // gives 1234567.12346. The scale can go negative, which rounds off integer digits.
            if (bigDec.precision() > 12) {
                int digitsToRemove = bigDec.precision() - 12;
                value = bigDec.setScale(bigDec.scale() - digitsToRemove, RoundingMode.HALF_UP);
            }
            return value;
        }

        else if (valueClass == Character.class || valueClass == char.class) {
            return value;
        }

        else if (valueClass == Date.class) {

            Date date = (Date) value;
            
            // Epoch zero and -1 are treated as unset timestamps and shown as an empty cell in
            // every format.
            if (date.getTime() == 0 || date.getTime() == -1) {
                return "";
            }

            String str = UtlTime.format((Date) value);

            switch (format) {
            case TABULAR:
                if (!isMultiLine) {
                    value = formatForSingleLineColumn(str, calculateFieldLength(columnHeader, columnType));
                } else {
                    value = str;
                }
                break;

            case CSV:
                value = "\"" + str + "\"";
                break;

            case HTML:
                value = str;
                break;
            }
            return value;
        }

        else if (valueClass == UUID.class) {
            return value;
        }

        else if (valueClass.isEnum()) {
            return value;
        }

        // default toString() format
        String str = value.toString();
        // Any other value uses toString. CSV wraps the text in quotes and doubles quotes
        // inside it; HTML escapes entities.
        switch (format) {
        case TABULAR:
            if (!isMultiLine) {
                value = formatForSingleLineColumn(str, calculateFieldLength(columnHeader, columnType));
            } else {
                value = str;
            }
            break;
        case CSV:
            value = "\"" + str.replace("\"", "\"\"") + "\"";
            break;
        case HTML:
            value = StringEscapeUtils.escapeHtml(str);
            break;
        }

        return value;
    }
    
    /** 
     * Formats the given column value
     * @param columnHeader the columns name
     * @param columnType the columns type
     * @param value the value of the cell within the column
     * @param fieldLength desired length of the field
     * @param format the format to be used
     * @return the formatted cell
     */
    public final Object formatColumn(String columnHeader, Class<?> columnType, Object value, int fieldLength, Format format) {
        if (value == null) {
            return null;
        }

        Class<?> valueClass = value.getClass();

        // handle arrays generically
        if (valueClass.isArray()) {
            return formatColumn(
                    columnHeader, 
                    String.class, 
                    valueClass.getComponentType().getSimpleName() + "[" + Array.getLength(value) + "]", 
                    format);
        }

        // handle collections generically
        if (value instanceof Collection) {
            return formatColumn(
                    columnHeader, 
                    String.class, 
                    valueClass.getSimpleName() + ((Collection<?>) value).size(), 
                    format);
        }

        // handle map generically
        if (value instanceof Map) {
            return formatColumn(
                    columnHeader, 
                    String.class, 
                    valueClass.getSimpleName() + ((Map<?, ?>) value).size(), 
                    format);
        }

        if (valueClass == int.class || valueClass == Integer.class) {
            return value;
        }

        else if (valueClass == boolean.class || valueClass == Boolean.class) {
            return value;
        }

        else if (valueClass == double.class || valueClass == Double.class) {
            // This overload uses the caller's field length as the threshold for switching doubles
            // to BigDecimal, in place of the fixed 20.
            if (String.valueOf(value).length() > fieldLength) {
                double dbl = (Double) value;
                value = formatColumn(columnHeader, BigDecimal.class, BigDecimal.valueOf(dbl), format);
            }
            return value;
        }

        else if (valueClass == float.class || valueClass == Float.class) {
            if (String.valueOf(value).length() > fieldLength) {
                double dbl = ((Float) value).doubleValue();
                value = formatColumn(columnHeader, BigDecimal.class, BigDecimal.valueOf(dbl), format);
            }
            return value;
        }

        else if (valueClass == long.class || valueClass == Long.class) {
            if (isTimestampColumn(columnHeader, columnType)) {
                // Unlike the Date branch below, the recursive call does not pass fieldLength, so
                // in single-line tabular mode the date is fitted to calculateFieldLength.
                value = formatColumn(columnHeader, columnType, new Date(((Long) value).longValue()), format);
            }
            return value;
        }

        else if (valueClass == byte.class || valueClass == Byte.class) {
            return value;
        }

        else if (valueClass == short.class || valueClass == Short.class) {
            return value;
        } else if (valueClass == Currency.class) {
            return value;
        } else if (valueClass == BigInteger.class) {
            return value;
        }

        else if (valueClass == BigDecimal.class) {
            BigDecimal bigDec = (BigDecimal) value;
            if (bigDec.precision() > 12) {
                int digitsToRemove = bigDec.precision() - 12;
                value = bigDec.setScale(bigDec.scale() - digitsToRemove, RoundingMode.HALF_UP);
            }
            return value;
        }

        else if (valueClass == Character.class || valueClass == char.class) {
            return value;
        }

        else if (valueClass == Date.class) {
            
            Date date = (Date) value;
            
            if (date.getTime() == 0 || date.getTime() == -1) {
                return "";
            }

            String str = UtlTime.format((Date) value);

            switch (format) {
            case TABULAR:
                if (!isMultiLine) {
                    value = formatForSingleLineColumn(str, fieldLength);
                } else {
                    value = str;
                }
                break;

            case CSV:
                value = "\"" + str + "\"";
                break;

            case HTML:
                value = str;
                break;
            }
            return value;
        }

        else if (valueClass == UUID.class) {
            return value;
        }

        else if (valueClass.isEnum()) {
            return value;
        }

        // default toString() format
        String str = value.toString();
        switch (format) {
        case TABULAR:
            if (!isMultiLine) {
                value = formatForSingleLineColumn(str, fieldLength);
            } else {
                value = str;
            }
            break;
        case CSV:
            value = "\"" + str.replace("\"", "\"\"") + "\"";
            break;
        case HTML:
            value = StringEscapeUtils.escapeHtml(str);
            break;
        }

        return value;
    }

    /**
     * Gets the format string for a column based on its type.
     * @param columnHeader the columns name
     * @param columnType the columns type
     * @param fieldLength desired length of the field
     * @return the format string to be used as a format argument to
     * String.format for this column
     */
    public final String getColumnFormat(String columnHeader, Class<?> columnType, int fieldLength) {
        // Floating point and BigDecimal columns use %s, because a cell may come back as a
        // BigDecimal or as text. They are right-justified like the integer formats.
        if (columnType == double.class || columnType == Double.class 
                || columnType == float.class || columnType == Float.class) {
            return "%" + fieldLength + "s";
        } else if (columnType == int.class || columnType == Integer.class) {
            return "%" + fieldLength + "d";
        } else if (columnType == long.class || columnType == Long.class) {
            if (isTimestampColumn(columnHeader, columnType)) {
                // A timestamp held as a long is printed as date text, so it needs a left-justified
                // string format and not %d.
                return "%-" + fieldLength + "s";
            }
            return "%" + fieldLength + "d";
        } else if (columnType == byte.class || columnType == Byte.class) {
            return "%" + fieldLength + "d";
        } else if (columnType == short.class || columnType == Short.class) {
            return "%" + fieldLength + "d";
        } else if (columnType == BigInteger.class) {
            return "%" + fieldLength + "d";
        } else if (columnType == BigDecimal.class) {
            return "%" + fieldLength + "s";
        }
        // default to left justification
        return "%-" + fieldLength + "s";
    }

    /**
     * Calculates the field size to use for the column based on its type.
     * @param columnHeader the columns name
     * @param columnType the columns type
     * @return the calculated field length to be used
     */
    public int calculateFieldLength(String columnHeader, Class<?> columnType) {
        // Types not listed below, String among them, default to a width of 20. The result is never
        // narrower than the header.
        int typeLength = 20;
        if (columnType == String.class) {
            typeLength = 20;
        } else if (columnType == int.class || columnType == Integer.class) {
            typeLength = 11;
        } else if (columnType == boolean.class || columnType == Boolean.class) {
            typeLength = 5;
        } else if (columnType == double.class || columnType == Double.class) {
            typeLength = 20;
        } else if (columnType == float.class || columnType == Float.class) {
            typeLength = 20;
        } else if (columnType == long.class || columnType == Long.class) {
            if (isTimestampColumn(columnHeader, columnType)) {
                typeLength = dateFormatLength();
            } else {
                typeLength = 20;
            }
        } else if (columnType == byte.class || columnType == Byte.class) {
            typeLength = 4;
        } else if (columnType == short.class || columnType == Short.class) {
            typeLength = 7;
        } else if (columnType == Currency.class) {
            typeLength = 3;
        } else if (columnType == BigInteger.class) {
            typeLength = 10;
        } else if (columnType == BigDecimal.class) {
            typeLength = 20;
        } else if (columnType == Character.class || columnType == char.class) {
            typeLength = 1;
        } else if (columnType == Date.class) {
            typeLength = dateFormatLength();
        } else if (columnType == UUID.class) {
            typeLength = 36;
        } else if (columnType.isEnum()) {
            try {
                // An enum column is as wide as the longest constant name, found through its static
                // values() method.
                Object values[] = (Object[]) columnType.getMethod("values").invoke(null);
                typeLength = 0;
                for (Object value : values) {
                    typeLength = Math.max(typeLength, value.toString().length());
                }
            } catch (Exception e) {
                // default if can't determine the length of the enum values
                typeLength = 10;
            }
        }

        // A null header throws a NullPointerException here.
        return Math.max(typeLength, columnHeader.length());
    }

    /**
     * Calculates the length that the given object; this is used for String
     * data in order to get field lengths fit to the data.
     * @param columnHeader the columns name
     * @param value the object whose length is to be calculated
     * @return the length
     */
    public int calculateDesiredFieldLength(String columnHeader, Object value) {
        if (value == null) {
            // A null cell needs 4 characters, the length of the word null that String.format
            // prints.
            return Math.max(4, columnHeader.length());
        }

        Class<?> columnType = value.getClass();
        int typeLength = 20;
        if (columnType == String.class) {
            // Strings return their exact length and skip the header minimum used by every other
            // type.
            return value.toString().length();
        } else if (columnType == int.class || columnType == Integer.class) {
            typeLength = 11;
        } else if (columnType == boolean.class || columnType == Boolean.class) {
            typeLength = 5;
        } else if (columnType == double.class || columnType == Double.class) {
            typeLength = 20;
        } else if (columnType == float.class || columnType == Float.class) {
            typeLength = 20;
        } else if (columnType == long.class || columnType == Long.class) {
            // The value's class is passed as the column type, so a Long counts as a timestamp only
            // when its header ends in Ts or imestamp.
            if (isTimestampColumn(columnHeader, columnType)) {
                typeLength = dateFormatLength();
            } else {
                typeLength = 20;
            }
        } else if (columnType == byte.class || columnType == Byte.class) {
            typeLength = 4;
        } else if (columnType == short.class || columnType == Short.class) {
            typeLength = 7;
        } else if (columnType == Currency.class) {
            typeLength = 3;
        } else if (columnType == BigInteger.class) {
            typeLength = 10;
        } else if (columnType == BigDecimal.class) {
            typeLength = 20;
        } else if (columnType == Character.class || columnType == char.class) {
            typeLength = 1;
        } else if (columnType == Date.class) {
            typeLength = dateFormatLength();
        } else if (columnType == UUID.class) {
            typeLength = 36;
        } else if (columnType.isEnum()) {
            try {
                Object values[] = (Object[]) columnType.getMethod("values").invoke(null);
                typeLength = 0;
                for (Object enumValue : values) {
                    typeLength = Math.max(typeLength, enumValue.toString().length());
                }
            } catch (Exception e) {
                // default if can't determine the length of the enum values
                typeLength = 10;
            }
        }

        return Math.max(typeLength, columnHeader.length());
    }

    /**
     * Determines if a column is a timestamp column by looking at the type
     * and information about the column name.
     * @param columnHeader the columns name
     * @param columnType the columns type
     * @return true if the column is a timestamp
     */
    public final boolean isTimestampColumn(String columnHeader, Class<?> columnType) {
        if (columnType == Date.class) {
            return true;
        }
        // Only long columns are checked by name; a header ending in Ts or imestamp marks epoch
        // milliseconds.
        if ((columnType == Long.class || (columnType == long.class)) && columnHeader != null) {
            if (columnHeader.endsWith("Ts") || (columnHeader.endsWith("imestamp"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Formats the given string for a single line column entry.
     */
    public final String formatForSingleLineColumn(String str, int columnWidth) {
        boolean newLinesHandled = false;

        // If the string is less than the column width, format escaping new lines only
        if (str.length() <= columnWidth) {
            // Runs of tabs and line breaks become a literal backslash-n so the cell stays on one
            // line. The escaped text can end up longer than the column; in that case it falls
            // through to truncation, and escaping is not done again.
            str = str.replaceAll("(\\t|\\r?\\n)+", "\\\\n");
            if (str.length() <= columnWidth) {
                return str;
            }
            newLinesHandled = true;
        }

        String h1 = null;
        String h2 = null;

        // h2 will hold second half (slightly smaller)
        int h2Len = Math.max(0, (columnWidth / 2) - 3);

        // h1 will hold first half
        int h1Len = Math.max(0, columnWidth - h2Len - 3);

        // The string is cut first and only then escaped, so each half may grow past its length and
        // is cut back below.
        h1 = str.substring(0, h1Len);

        // h2 will hold the second half - an elipsis goes between the halves
        h2 = str.substring(str.length() - h2Len);

        if (!newLinesHandled) {
            // now escape newlines
            h1 = h1.replaceAll("(\\t|\\r?\\n)+", "\\\\n");
            if (h1.length() > h1Len) {
                h1 = h1.substring(0, h1Len);
            }

            // now escape newlines
            h2 = h2.replaceAll("(\\t|\\r?\\n)+", "\\\\n");
            if (h2.length() > h2Len) {
                // The tail half is cut from the right so it still ends with the last characters of
                // the value.
                h2 = h2.substring(h2.length() - h2Len);
            }
        }

        return h1.concat("...").concat(h2);
    }

    private static int dateFormatLength() {
        // The width of a formatted date is measured from the current time, which assumes
        // UtlTime.format returns text of fixed length.
        return UtlTime.format(new Date()).length();
    }

    /**
     * Creates a table with the given columnHeaders
     * @param columnHeaders the headers for the columns
     * @return table
     */
    public static final Table createTable(String ...columnHeaders) {
        return new Table(columnHeaders);
    }

    /**
     * Models a table
     */
    public static final class Table {
        final String[] columnHeaders;
        final Class<?>[] columnTypes;
        boolean autoSizeColumns = true;
        int columnWidths[];
        /**
         * The shared formatter is multi-line, so cells are wrapped in write and never cut with an
         * ellipsis.
         */
        static final UtlTableFormatter formatter = new UtlTableFormatter(true);
        LinkedList<Object[]> rows = new LinkedList<Object[]>();
        
        private Table(String ...columnHeaders) {
            this.columnHeaders = columnHeaders;
            this.columnTypes = new Class<?>[columnHeaders.length];
            this.columnWidths = new int[columnHeaders.length];
        }
        
        public void setColumnWidths(int ...widths) {
            // Fixed widths turn off auto-sizing. The array is stored as given and must have one
            // entry per column.
            this.columnWidths = widths;
            autoSizeColumns = false;
        }
        
        /**
         * Adds a row to the table
         * @param values the row values
         */
        public void addRow(Object ...values) {
            // Rows may have fewer values than there are headers but never more. A null row is
            // rejected with the same message.
            if (values != null && values.length <= columnHeaders.length) {
                rows.add(values);
                for (int i=0;i<values.length;i++) { 
                    if (values[i] != null) {
                        // A column's type comes from its first non-null value. When later values
                        // differ in class, the column falls back to String so %s formats them.
                        if (columnTypes[i] == null) {
                            columnTypes[i] = values[i].getClass();
                        } else if (columnTypes[i] != values[i].getClass()) {
                            columnTypes[i] = String.class;
                        }
                    }
                }
            } else {
                throw new IllegalArgumentException("Too many columns in row");
            }
        }
        
        /**
         * Writes the table out
         * @param sb the string buffer to write out to  
         * @param format the format to use
         * @param includeHeaders true to include headers
         * @param maxWidth the maximum width available to the table
         */
        public void write(StringBuffer sb, Format format, boolean includeHeaders, int maxWidth) {
            // Widths are recalculated for tabular output with auto-sizing on; they are shrunk to
            // fit only when maxWidth is positive, and every column keeps a width of at least 1.
            if (autoSizeColumns && format == Format.TABULAR) {
                for (int i=0;i<columnWidths.length;i++) {
                    if (!includeHeaders) {
                        columnWidths[i] = 0;
                    } else {
                        columnWidths[i] = columnHeaders[i].length();
                    }
                }
                for (Object[] rowValues : rows) {
                    for (int i=0;i<rowValues.length;i++) {
                        columnWidths[i] = Math.max(
                                columnWidths[i], 
                                formatter.calculateDesiredFieldLength(this.columnHeaders[i], rowValues[i]));
                    }
                }
                
                // attempt to shrink the columns to size
                int uniformColumnSize = (maxWidth - (columnHeaders.length + 1)) / columnHeaders.length;
                int columnsUnderSize = 0;
                int columnsOver = 0;
                for (int columnWidth : columnWidths) {
                    // Columns that already fit keep their width and use up that width plus one
                    // separator; only the wider columns are shrunk.
                    if (columnWidth <= uniformColumnSize) {
                        columnsUnderSize +=  columnWidth + 1;
                    } else {
                        columnsOver++;
                    }
                }
                
                if (columnsOver > 0 && maxWidth > 0) {
                    // The wider columns share what is left after the narrow columns, one separator
                    // each and the closing bar. This can come out zero or negative when the narrow
                    // columns already fill maxWidth; the width is then raised to 1 below.
                    int spacePerColumnOver = (maxWidth - columnsUnderSize - columnsOver - 1) / columnsOver;   
                    for (int i=0;i<columnWidths.length;i++) {
                        if (columnWidths[i] > uniformColumnSize) {
                            columnWidths[i] = spacePerColumnOver;
                        }
                    }
                }
                for (int i=0;i<columnWidths.length;i++) {
                    columnWidths[i] = Math.max(1, columnWidths[i]);
                }
            }
            if (includeHeaders) {
                sb.append(getHeader(format));
            }
            String rowFormat = getRowFormatString(format);
            
            for (Object[] rowValues : rows) {
                if (format == Format.TABULAR) {
                    // account for multiple line data
                    String[][] columnLines = new String[columnHeaders.length][];
                    int lines=1;
                    for (int i=0;i<columnHeaders.length;i++) {
                        // A row shorter than the header count prints its missing cells empty.
                        columnLines[i] = new String [] {i >= rowValues.length ? "" : String.format(
                                formatter.getColumnFormat(
                                        columnHeaders[i], 
                                        columnTypes[i], 
                                        columnWidths[i]), 
                                        rowValues[i])};
                        // A cell is wrapped when its formatted text is wider than its column or
                        // holds a line break. Each embedded line is wrapped on its own, so the
                        // cell can span several output lines.
                        if (columnLines[i][0].length() > columnWidths[i] || columnLines[i][0].indexOf('\n') >= 0) {
                            // word wrap
                            String[] lineBroken = columnLines[i][0].split("\\r?\\n");
                            String wrapped = "";
                            for (String line : lineBroken) {
                                // Long words are broken too (last argument true), so no wrapped
                                // piece is wider than the column.
                                wrapped += WordUtils.wrap(line, columnWidths[i], "\n", true);
                                wrapped += '\n';
                            }
                            // Splitting again turns the wrapped text into one entry per output
                            // line. The trailing newline added to each piece yields no empty final
                            // entry, because split drops trailing empty strings.
                            columnLines[i] = wrapped.split("\\r?\\n");             
                            lines=Math.max(lines, columnLines[i].length);
                        }
                    }
                    // Each source row is printed as as many lines as its tallest cell; shorter
                    // cells are padded with empty strings on the lines they lack.
                    for (int r=0;r<lines;r++) {
                        // The cells are already formatted, so the tabular row format takes each
                        // one as a string.
                        Object[] lineValues = new String[columnHeaders.length];
                        for (int c=0;c<lineValues.length;c++) {
                            lineValues[c] = columnLines[c].length > r ? columnLines[c][r] : "";
                        }
                        // CSV and HTML rows are passed through as given; only tabular rows are
                        // split into lines here.
                        sb.append(String.format(rowFormat, lineValues));
                    }
                } else {
                    final Object[] cells = Arrays.copyOf(rowValues, columnHeaders.length, Object[].class);
                    Arrays.fill(cells, rowValues.length, cells.length, "");
                    sb.append(String.format(rowFormat, cells));
                }
            }
            
            sb.append(getFooter(format));
        }
        
        /**
         * Gets the row format for the given format
         * @param format the format
         * @return the row format
         */
        private final String getRowFormatString(Format format) {
            StringBuilder sb = new StringBuilder();
            
            boolean first = true;
            if (format == Format.HTML) {
                sb.append("     <tr>");
            }
            for (int i=0;i<columnHeaders.length;i++) {
                String name = columnHeaders[i];
                switch (format) {
                case CSV:
                    // CSV rows use bare %s without quoting; values are expected to be quoted by
                    // formatColumn before they are added.
                    if (!first) {
                        sb.append(',');
                    }
                    sb.append("%s");
                    break;
                case HTML:
                    sb.append("<td>%s</td>");
                    break;
                case TABULAR:
                    sb.append('|');
                    sb.append("%-" + columnWidths[i] + "s");
                    break;
                }
                first = false; 
            }

            switch (format) {
            case CSV:
                sb.append(newline);
                break;
            case HTML:
                sb.append("</tr>").append(newline);
                break;
            case TABULAR:
                sb.append("|").append(newline);
                break;
            }
            return sb.toString();
        }
        
        /**
         * @param format the format to use
         * @return the header to use for the givn format
         */
        private final String getHeader(Format format) {
            StringBuilder sb = new StringBuilder();

            boolean first=true;
            if (format == Format.HTML) {
                sb.append("<table border=\"1\">").append(newline);
                sb.append("  <thead>\n").append(newline);
                sb.append("     <tr>").append(newline);
            }
            for (int i=0;i<columnHeaders.length;i++) {
                String name = columnHeaders[i];
                switch (format) {
                case CSV:
                    if (!first) {
                        sb.append(',');
                    }
                    sb.append(name);
                    break;
                case HTML:
                    sb.append("<th>").append(name).append("</th>");
                    break;
                case TABULAR:
                    // Header names are right-justified to the column width.
                    sb.append('|').append(String.format("%" + columnWidths[i] + "s", name));
                    break;
                }
                first = false;
            }

            switch (format) {
            case CSV:
                sb.append(newline);
                break;
            case HTML:
                sb.append("     </tr>").append(newline);
                sb.append("  </thead>").append(newline);
                sb.append("  <tbody>").append(newline);
                break;
            case TABULAR:
                // The header line ends with a bare \n here, while the rows use the platform line
                // separator.
                sb.append("|\n");
                for (int i=0;i<columnHeaders.length;i++) {
                    sb.append('+');
                    int length = columnWidths[i];
                    for (int c=0; c < length; c++) {
                        sb.append("-");
                    }
                }
                sb.append("+").append(newline);
                break;
            }
            return sb.toString();
        }
        
        /**
         * @param format the format to use
         * @return the footer to use for the givn format
         */
        private final String getFooter(Format format) {
            StringBuilder sb = new StringBuilder();
            switch (format) {
            case HTML:
                sb.append("</table>").append(newline);
                break;
            case TABULAR:
                for (int i=0;i<columnHeaders.length;i++) {
                    sb.append('+');
                    int length = columnWidths[i];
                    for (int c=0; c < length; c++) {
                        sb.append("-");
                    }
                }
                sb.append("+").append(newline);
                break;
            }
            return sb.toString();
        }
    }
}
