package com.zalvazo.adapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * This class parses SQL syntax allowing PreparedStatement style
 * parameters along with the C8 extensions (qry statement params)
 * 
 * Using the extension code looks like this:
SELECT ?p1 where here is something where ?p2 = 0
 * 
 * Using standard PreparedStatement code looks like this:
SELECT ? where here is something where ? = 0
 * 
 * Mixing them throws an IllegalArgumentException.
 *
 */
public class PreparedStatementExtension {
    
    // States
    private static final int NONE = 0;
    /**
     * AFTER_DASH and AFTER_SLASH wait for the second character of a comment opener.
     * IN_QUOTE_AFTER_TICK has just seen a tick that may close the string or start a doubled tick.
     * IN_C_COMMENT_BEFORE_SLASH has seen a star inside a block comment.
     */
    private static final int AFTER_DASH = 1;
    private static final int IN_QUOTE = 2;
    private static final int AFTER_SLASH = 3;
    private static final int IN_QUOTE_AFTER_TICK = 5;
    private static final int IN_C_COMMENT = 6;
    private static final int IN_LINE_COMMENT = 7;
    private static final int IN_C_COMMENT_BEFORE_SLASH = 8;

    /**
     * Input text with every ?name reduced to ?, line breaks turned into \n by readLine, and outer
     * whitespace trimmed.
     */
    private String qry;
    /** a list of fields read from expressions ?<name> */
    private List fldsAry = new ArrayList();
    
    // whether to use the c8 extension q ?<name>
    private boolean useC8Extension = true;
    
    public PreparedStatementExtension(String qry) {
        parse(qry);
    }
    public String getQuery() {
        return qry;
    }
    /**
     * True for text with no ? at all, because the flag starts true and only a bare ? turns it off.
     */
    public boolean useExtensions() {
        return useC8Extension;
    }
    /**
     * Names in order of appearance; stays empty for bare-? queries, since a bare ? records
     * nothing.
     */
    public List getFields() {
        return fldsAry;
    }
    
    /**
     * Every character is appended to sb as it is read, except the name after a named marker. At
     * line end, an open quote fails and a line comment ends; block-comment states and the pending
     * dash or slash states carry over to the next line.
     */
    public void parse(String text) {
        BufferedReader r = new BufferedReader(new StringReader(text));
        StringBuffer sb = new StringBuffer();
        int state = 0;
        int lineNo = 0;
        boolean styleSet = false;
        for (;;) {
            String s;
            try {
                s = r.readLine();
            } catch (IOException e) {
                throw new IllegalArgumentException("Couldn't read line: "+e);
            }
            // Counted before the end check, so messages give one-based line numbers.
            lineNo++;
            if (null == s) break;
            boolean redo = false;
            // redo keeps the loop going even past the line end. The for step raises i, and the
            // check below takes it back by one, so the character that closed a string is scanned
            // again in NONE without being appended twice.
            for (int i = 0; redo || (i < s.length()); i++) {
                if (redo) {
                    i--;
                }
                char cc = s.charAt(i);
                if (!redo) {
                    sb.append(cc);
                }
                redo = false;
                switch (state) {
                case NONE:
                    switch (cc) {
                    case '-':
                        state = AFTER_DASH; 
                        break;
                    case '/':
                        state = AFTER_SLASH;
                        break;
                    case '\'':
                        state = IN_QUOTE; 
                        break;
                    case '?':
                        // Collects the following a-z, A-Z, 0-9, _ and $ characters; for "?qrs '"
                        // the scan stops at the blank with fldBuf holding qrs.
                        StringBuffer fldBuf = new StringBuffer();
                        int j;
                        for (j = i+1; j < s.length(); j++) {
                            char dd = s.charAt(j);
                            if (j == i+1 && dd == '?') {
                                throw new IllegalArgumentException("?? not allowed in line "+lineNo);
                            }
                            if ((dd < 'a' || dd > 'z') 
                                    && (dd < 'A' || dd > 'Z')
                                    && (dd < '0' || dd > '9')
                                    && (dd != '_' && dd != '$')) {
                                break;
                            }
                            fldBuf.append(dd);
                        }
                        // No name follows, so this is a bare ?, including a ? at the very end of a
                        // line.
                        if (j == i+1) {
                            if (!styleSet) {
                                styleSet = true;
                                useC8Extension = false;
                            } else if (useC8Extension) {
                                throw new IllegalArgumentException("Error near line "+lineNo
                                        +" character "+(i+1)+": "
                                        +"mixing ? and ?<name> not allowed");
                            }
                        } else {
                            if (!styleSet) {
                                styleSet = true;
                                useC8Extension = true;
                            } else if (!useC8Extension) {
                                throw new IllegalArgumentException("Error near line "+lineNo
                                        +" character "+(i+1)+": "
                                        +"mixing ? and ?<name> not allowed");
                            }
                            fldsAry.add(fldBuf.toString());
                        }
                        // Skips the name so it never reaches sb. With ? at index 4 and name qrs, j
                        // is 8, i becomes 7, and the for step resumes at the blank at index 8.
                        i = j-1;
                        break;
                    }
                    break;

                case AFTER_SLASH:
                    switch (cc) {
                    case '*':
                        state = IN_C_COMMENT; 
                        break;
                    case '/':
                        // we'll swallow the rest of this line here
                        state = IN_LINE_COMMENT; 
                        break;
                    default:
                        state = NONE;
                        break;
                    }
                    break;
                case IN_C_COMMENT: // no quote parsing here!
                    switch (cc) {
                    case '*':
                        state = IN_C_COMMENT_BEFORE_SLASH; 
                        break;
                    }
                    break;
                case IN_C_COMMENT_BEFORE_SLASH: // no quote parsing here!
                    switch (cc) {
                    case '/':
                        state = NONE; 
                        break;
                    default:
                        state = IN_C_COMMENT;
                        break;
                    }
                    break;
                case IN_LINE_COMMENT: // no quote parsing here, rest of the line is ignored
                    break;
                case AFTER_DASH:
                    switch (cc) {
                    case '-':
                        state = IN_LINE_COMMENT;
                        break;
                    default:
                        state = NONE;
                        break;
                    }
                    break;
                case IN_QUOTE:
                    switch (cc) {
                    // The closing decision waits for the next character, since a doubled tick such
                    // as in 'it''s' stays inside the string.
                    case '\'':
                        state = IN_QUOTE_AFTER_TICK;
                        break;
                    }
                    break;
                case IN_QUOTE_AFTER_TICK:
                    switch (cc) {
                    case '\'':
                        state = IN_QUOTE;
                        break;
                    default:
                        state = NONE;
                        // Any other character ends the string and may itself start a quote,
                        // comment or marker; in "'a'?x" the ? is rescanned and records x.
                        redo = true;
                        break;
                    }
                    break;
                }
            }
            switch (state) {
            case IN_QUOTE:
                // A string may not continue onto the next line.
                throw new IllegalArgumentException(
                        "Unterminated quote in line "+lineNo);
            case IN_LINE_COMMENT: // line comment ends at line end
                state = NONE; 
                // overflow
            case IN_QUOTE_AFTER_TICK: // end of string after tick is terminated.
                state = NONE; 
                // overflow
            default:
                break;
            }
            // readLine drops the line break, so \n is restored here; the trim at the end removes
            // the last one.
            sb.append("\n");
        }
        qry = sb.toString().trim();
    }
    
    /**
     * The checks use assert, so they test anything only when assertions are enabled. The last case
     * mixes ?qrs with a bare ?, and its IllegalArgumentException is swallowed.
     */
    public static void main(String[] args) {
        PreparedStatementExtension s;
        s = new PreparedStatementExtension("abcdef");
        assert s.getFields().isEmpty();
        assert s.getQuery().equals("abcdef");
        assert s.useExtensions();
        s = new PreparedStatementExtension("abcdef -- ?asdf ? ?");
        assert s.getFields().isEmpty();
        assert s.getQuery().equals("abcdef -- ?asdf ? ?");
        assert s.useExtensions();
        // Mixes a quoted ?, a // comment and a block comment that spans a line break and holds
        // ticks, leaving exactly qrs, zzz and yyy.
        s = new PreparedStatementExtension(
                "abc ?qrs '?foo ?--' // ???\n?zzz /* ?bar ?-- / * '''\nthis still is"
                +" a comment */ ?yyy//");
        assert s.getFields().size() == 3;
        assert s.getFields().get(0).equals("qrs");
        assert s.getFields().get(1).equals("zzz");
        assert s.getFields().get(2).equals("yyy");
        assert s.getQuery().equals("abc ? '?foo ?--' // ???\n? /* ?bar ?-- / * '''\n"
        		+"this still is a comment */ ?//");

        try {
            s = new PreparedStatementExtension(
                    "abc ?qrs ? '?foo ?--' // ???\n?zzz /* ?bar ?-- / * '''\nthis still is"
                    +" a comment */ ?yyy//");
        } catch (Exception txe) {
        }
        
    }
}
