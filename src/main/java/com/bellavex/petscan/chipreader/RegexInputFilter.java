/*
 * Input filter that keeps an edit only when the whole inserted text matches a regular expression,
 * and drops it otherwise.
 */
package com.bellavex.petscan.chipreader;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexInputFilter implements InputFilter
{
    private static final String tag = "RegexInputFilter";
    private Pattern pattern;

    RegexInputFilter(String regex) {
        // Pattern.compile throws on an invalid expression.
        this(Pattern.compile(regex));
    }

    /**
     * Matches the entire source, not the sourceStart–sourceEnd range or the text that would
     * result. Returning "" replaces the insertion with nothing, and null keeps it as typed. A
     * deletion has an empty source, so a "" result still deletes.
     */
    @Override
    public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd, Spanned dest, int destStart, int destEnd)
    {
        Matcher matcher = pattern.matcher( source);
        if ( !matcher.matches() ) return "";
        else return null;
    }

    private RegexInputFilter(Pattern pattern) {
        if ( pattern == null ) throw new IllegalArgumentException( tag + " requires a regex." );
        this.pattern = pattern;
    }
}
