/*
 * Stand-in for the content engine's search API; see README.md.
 */
package neo.xredsys.content.search;

import java.util.ArrayList;
import java.util.List;

/**
 * A search string read plainly: words and "quoted phrases", grouped by parentheses; +word and
 * a clause after AND are required, -word and NOT word are excluded, the other clauses of a group
 * are optional (at least one of them must match when nothing is required). Words are matched
 * whole and without regard to case. A match scores the number of occurrences found.
 */
final class Query {

    private static final int SHOULD = 0;

    private static final int MUST = 1;

    private static final int NOT = 2;

    /** The text and the read position; only the root query, which reads the text, has them. */
    private final String mText;

    private int mPos;

    private final List<Query> mClauses = new ArrayList<Query>();

    private final List<Integer> mOccurs = new ArrayList<Integer>();

    /** The words of a phrase; null for a group. */
    private final String[] mWords;

    private Query(String pText, String[] pWords) {
        mText = pText;
        mWords = pWords;
    }

    static Query parse(String pText) {
        Query parser = new Query(pText == null ? "" : pText, null);
        return parser.group(parser);
    }

    /** @return the lower-cased words of the text; none for null. */
    static String[] words(String pText) {
        List<String> words = new ArrayList<String>();
        if (pText != null) {
            for (String word : pText.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
                if (word.length() > 0) {
                    words.add(word);
                }
            }
        }
        return words.toArray(new String[0]);
    }

    /** Reads clauses into the group up to its closing parenthesis or the end of the text. */
    private Query group(Query pGroup) {
        int prefix = -1;
        boolean and = false;
        while (true) {
            while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
                mPos++;
            }
            if (mPos >= mText.length()) {
                return pGroup;
            }
            char c = mText.charAt(mPos);
            Query clause;
            if (c == ')') {
                mPos++;
                if (pGroup != this) {
                    return pGroup;
                }
                continue;
            } else if (c == '+' || c == '-') {
                mPos++;
                prefix = c == '+' ? MUST : NOT;
                continue;
            } else if (c == '(') {
                mPos++;
                clause = group(new Query(null, null));
            } else if (c == '"') {
                int end = mText.indexOf('"', mPos + 1);
                end = end < 0 ? mText.length() : end;
                clause = phrase(mText.substring(mPos + 1, end));
                mPos = Math.min(end + 1, mText.length());
            } else {
                int start = mPos;
                while (mPos < mText.length() && !Character.isWhitespace(mText.charAt(mPos))
                        && "()\"".indexOf(mText.charAt(mPos)) < 0) {
                    mPos++;
                }
                String word = mText.substring(start, mPos);
                if (word.equals("AND")) {
                    int last = pGroup.mOccurs.size() - 1;
                    if (last >= 0 && pGroup.mOccurs.get(last) == SHOULD) {
                        pGroup.mOccurs.set(last, MUST);
                    }
                    and = true;
                    continue;
                } else if (word.equals("NOT")) {
                    prefix = NOT;
                    continue;
                } else if (word.equals("OR")) {
                    continue;
                }
                clause = phrase(word);
            }
            if (clause != null) {
                pGroup.mClauses.add(clause);
                pGroup.mOccurs.add(prefix >= 0 ? prefix : and ? MUST : SHOULD);
            }
            prefix = -1;
            and = false;
        }
    }

    private static Query phrase(String pText) {
        String[] words = words(pText);
        return words.length == 0 ? null : new Query(null, words);
    }

    /**
     * @param pFields the words of each field searched.
     * @return 0 when the fields don't match, else the score.
     */
    int score(List<String[]> pFields) {
        if (mWords != null) {
            int count = 0;
            for (String[] field : pFields) {
                for (int i = 0; i + mWords.length <= field.length; i++) {
                    int j = 0;
                    while (j < mWords.length && mWords[j].equals(field[i + j])) {
                        j++;
                    }
                    count += j == mWords.length ? 1 : 0;
                }
            }
            return count;
        }
        int sum = 0;
        boolean must = false;
        boolean should = false;
        boolean shouldMatched = false;
        for (int i = 0; i < mClauses.size(); i++) {
            int score = mClauses.get(i).score(pFields);
            int occur = mOccurs.get(i);
            if (occur == NOT) {
                if (score > 0) {
                    return 0;
                }
            } else if (occur == MUST) {
                if (score == 0) {
                    return 0;
                }
                must = true;
                sum += score;
            } else {
                should = true;
                shouldMatched |= score > 0;
                sum += score;
            }
        }
        return should && !must && !shouldMatched ? 0 : Math.max(sum, 1);
    }
}
