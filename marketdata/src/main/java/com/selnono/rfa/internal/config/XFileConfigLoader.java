package com.selnono.rfa.internal.config;

import com.selnono.rfa.config.ConfigDb;
import com.selnono.rfa.config.ConfigProvider;
import com.selnono.rfa.res.ConfigKeys;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * XFileConfigLoader loads the configuration data from a file or a web resource.
 */
public class XFileConfigLoader {

    // white space chars that should be stripped off from the beginning of a
    // line, after a line continuation, or between a key and a value field
    private static final String whiteSpaceChars = " \t\r\n\f";

    // the complete set of characters that signify the end of a key or value
    private static final String keyValueSeparators = "=: \t\r\n\f";

    // special case for essentially picking the EITHER the equal or colon char,
    // outside of the normal white space chars
    private static final String strictKeyValueSeparators = "=:";

    /**
     * Only static factory methods are offered, so no instance is ever created.
     */
    private XFileConfigLoader() {
    }

    /**
     * Create a CondfigProvider instance by reading the named configuration
     * file.
     * 
     * @param filepath
     *            Filename of the configuration file
     * @return ConfigProvider instance
     * @exception IOException
     *                If file doesn't exist, or cannot be parsed.
     */
    public static ConfigProvider createFromFile(String filepath) throws IOException {
        File file = new File(filepath);
        
        // A missing file is reported with the ConfigKeys.UNABLE_TO_READ message rather than the
        // stream's own exception.
        if (!file.exists()) {
            String msg = ConfigKeys.UNABLE_TO_READ.format(filepath);
            throw new IOException(msg);
        }
        
        BufferedInputStream is = new BufferedInputStream(new FileInputStream(file));
        ConfigProvider config = createFromInputStream(is);
        is.close();
        return config;
    }
    
    /**
     * Create a ConfigProvider instance by reading a configuration file from a
     * web resource.
     * 
     * @param urlString
     *            URL to the web resource
     * @return ConfigProvider instance
     */
    public static ConfigProvider createFromUrl(String urlString) throws Exception {
        URL url = new URL(urlString);
        URLConnection connection = url.openConnection();
        connection.setUseCaches(true);
        // When the content length is reported, the whole body is read into one buffer of that
        // size; otherwise the stream is parsed directly until it ends.
        int len = connection.getContentLength();

        DataInputStream datain = new DataInputStream(connection.getInputStream());
        try {
            if (len < 0)
                return createFromInputStream(datain);
            byte buf[] = new byte[len];
            // readFully throws EOFException if the body ends before len bytes arrive.
            datain.readFully(buf);

            ByteArrayInputStream is = new ByteArrayInputStream(buf);

            return createFromInputStream(is);
        } finally {
            datain.close();
        }
    }


    /**
     * Parses input stream for ConfigProvider data.
     * 
     * @param is
     *            Input stream containing config data
     * @return ConfigProvider instance
     * @exception IOException
     *                If error reading data or incorrect format
     */
    static ConfigProvider createFromInputStream(InputStream is) throws IOException {
        ConfigDb configdb = new ConfigDb();
        // Every definition read is added to a fresh ConfigDb, so nothing carries over between
        // loads.
        load(is, configdb);
        return configdb;
    }


    /**
     * Reads properties-style key/value definitions. Lines starting with '#'
     * or '!' are comments, and a value may itself start with a '='
     * character after the key/value separator.
     *
     * @param configdb
     *            ConfigProvider instance to stuff the properties into
     * @param is
     *            The input stream that we read the definitions from
     * @exception IOException
     *                If error reading data or incorrect format
     */
    private static void load(InputStream is, ConfigDb configdb) throws IOException {
        
        // create a buffered reader based on the input stream
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "8859_1"));

        // ISO 8859-1 maps each byte to exactly one char. Each pass builds one logical line and
        // adds at most one variable, and the loop ends at end of stream.
        for (;;) {
            // A comment is recognised only by '#' or '!' in the first column, and this is checked
            // before continuations. An indented '#' is parsed as a key, and a comment ending in
            // '\' does not swallow the next line.
            String line = reader.readLine();
            String key,
                value;

            if (line == null)
                break;

            // skip empty lines and comment lines
            if (line.length() == 0 || (line.charAt(0) == '#') || (line.charAt(0) == '!'))
                continue;

            // need to check for line continuations here, using the '\' char at
            // the end of the line
            while (continueLine(line)) {
                // read the next line
                String nextLine = reader.readLine();
                // A trailing '\' on the last line joins an empty line, so the backslash is simply
                // dropped.
                if (nextLine == null)
                    nextLine = "";

                // chop off the continuation char and append this line onto the
                // previous line
                String loppedOff = line.substring(0, line.length() - 1);

                // clean out white space chars from the front of the next line
                int startIdx = nextLine.length();

                // If the next line is all white space, startIdx stays at its length and the line
                // becomes empty.
                for (int idx = 0; idx < nextLine.length(); idx++) {
                    char ch = nextLine.charAt(idx);

                    if (whiteSpaceChars.indexOf(ch) == -1) {
                        startIdx = idx;
                        break;
                    }
                }

                nextLine = nextLine.substring(startIdx, nextLine.length());

                // append the lopped off data, with the new next line, then go
                // back around and see if we need to continue again
                line = loppedOff + nextLine;
            }

            // find start of key
            int idx = 0;
            // For "  a.b = x y", the key is "a.b" and the value is "x y". A line that starts with
            // '=' or ':' gives an empty key.
            int len = line.length();
            for (; idx < len; idx++)
                if (whiteSpaceChars.indexOf(line.charAt(idx)) == -1)
                    break;
            
            // blank line
            if (idx == len)
                continue;

            // store beginning of key
            int keyStart = idx;

            // parse out the key, looking for the '\' char for supported
            // embedded characters
            for (; idx < len; idx++) {
                char c = line.charAt(idx);

                // A backslash skips the following char, so "a\=b" stays one key. The backslash is
                // kept in the key, not unescaped.
                if (c == '\\')
                    idx++;
                else if (keyValueSeparators.indexOf(c) != -1)
                    break;
            }

            // save the key field here
            key = ((idx < len) ? line.substring(keyStart, idx) : line.substring(keyStart, idx));

            // skip white space between key and value field
            for (; idx < len; idx++)
                if (whiteSpaceChars.indexOf(line.charAt(idx)) == -1)
                    break;

            // check for the '=' or ':' char at the next non-white space
            // position, and if found, skip it
            if (idx < len) {
                // Only one '=' or ':' is consumed, so "k == v" gives the value "= v". "k v" also
                // works, with white space alone as the separator.
                if (strictKeyValueSeparators.indexOf(line.charAt(idx)) != -1)
                    idx++;
            }

            // now skip the rest of the white space between ending ':'/'=' and
            // the start of the value field
            for (; idx < len; idx++)
                if (whiteSpaceChars.indexOf(line.charAt(idx)) == -1)
                    break;

            // save the value field here
            value = ((idx < len) ? line.substring(idx, len) : "");

            configdb.addVariable(key, value);
        }
        return;
    }


    /**
     * Used to see if a line should be continued or not, depending on whether or
     * not the last character of the line is a continuation character '\'.
     * 
     * @param line
     *            The input line of text
     * @return True if the line should be continued, otherwise False
     */
    private static boolean continueLine(String line) {
        // count trailing number of '\' chars
        int slashCount = 0;
        // Counts the run of trailing backslashes. "a\\" (two) is an escaped backslash and does not
        // continue, while "a\\\" (three) does.
        for (int idx = line.length() - 1; idx >= 0; idx--) {
            if (line.charAt(idx) == '\\')
                slashCount++;
            else
                break;
        }

        // if odd number, then continue
        return ((slashCount % 2) == 1);
    }

}
