package com.drasatia.search;

import com.drasatia.tools.struts.util.LabelValueBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import neo.util.StringUtil;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * Extends {@link ArticleSearchForm} with autovalidation and advanced search
 * expression building features. The search expressions is based on the exacte phrase,
 * all, at least one, and not alternative like in most search engines.<br>
 * 
 * Also supports publication start and stop date.<br>
 * 
 * All methods are named with properties since that's the way stuts composes form fields.<br>
 * 
 * This allows searching with this separate fields for start-, stop-date(day, 
 * month, year), all, exact phrase, at least one, and not.
 */

public class AdvancedSearchForm extends ArticleSearchForm
{
    /**
     * Instance field, not static, so each form takes the current year when it is constructed. It
     * is the last entry of getYears() and the default start and end year.
     */
    private final int DEFAULT_YEARS_END = Calendar.getInstance().get(Calendar.YEAR);
    private static final int DEFAULT_YEARS_START = 1990;

    private static final String DEFAULT_START_DAY = "1";
    /**
     * Calendar months are zero-based, so "0" is January and the default search starts on the first
     * of January of the current year.
     */
    private static final String DEFAULT_START_MONTH = "0";
    private final String DEFAULT_START_YEAR = String
            .valueOf(DEFAULT_YEARS_END);
    /**
     * Today's day and zero-based month at construction time, so the default end date is the day
     * the form was created.
     */
    private final String DEFAULT_TO_DAY = String.valueOf(Calendar
            .getInstance().get(Calendar.DAY_OF_MONTH));
    private final String DEFAULT_TO_MONTH = String.valueOf(Calendar
            .getInstance().get(Calendar.MONTH));
    private final String DEFAULT_TO_YEAR = String.valueOf(DEFAULT_YEARS_END);

    /**
     * Default for all field.
     */
    private static final String DEFAULT_ALL = "";

    /**
     * Default for exact phrase field.
     */
    private static final String DEFAULT_EXACT_PHRASE = "";

    /**
     * Default for at least one field.
     */
    private static final String DEFAULT_AT_LEAST_ONE = "";

    /**
     * Default for without field.
     */
    private static final String DEFAULT_WITHOUT = "";

    /**
     * List with all days in a month.
     */
    private List mDays;

    /**
     * List with all months.
     */
    private List mMonths;

    /**
     * List with all years.
     */
    private List mYears;

    /**
     * Logger.
     */
    private Logger mLogger = Logger.getLogger(AdvancedSearchForm.class);

    /**
     * All words that need matching.
     */
    private String mAll = DEFAULT_ALL;

    /**
     * The exact phrase
     */
    private String mExactPhrase = DEFAULT_EXACT_PHRASE;

    /**
     * One of these words need matching.
     */
    private String mAtLeastOne = DEFAULT_AT_LEAST_ONE;

    /**
     * The bad words.
     */
    private String mWithout = DEFAULT_WITHOUT;
    /**
     * These initializers call the default getters, which read the instance constants above.
     * Instance fields are initialized in declaration order, so moving these lines above those
     * constants would leave the defaults null.
     */
    private String mStartDay = getDefaultStartDay();
    private String mStartMonth = getDefaultStartMonth();
    private String mStartYear = getDefaultStartYear();
    private String mToDay = getDefaultToDay();
    private String toMonth = getDefaultToMonth();
    private String toYear = getDefaultToYear();

    /**
     * @see com.drasatia.search.SearchForm#getSearchExpression()
     */
    @Override
    protected String getSearchExpression()
    {
        // The parts are appended in a fixed order. Each part after the first checks whether the
        // buffer is empty to decide on a leading AND. For example, all "a b", exact phrase "x y"
        // and without "c d" give (+a +b) AND ("x y") AND NOT (c) AND NOT (d). With every field
        // empty the result is "".
        StringBuffer expression = new StringBuffer();
        parseAll(expression);
        parseExactPhrase(expression);
        parseAtLeastOne(expression);
        parseWithout(expression);
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Expression:" + expression);
        }

        return expression.toString();
    }

    /**
     * Validates that the built search expression is not empty.
     * 
     * @param pActionErrors the errors.
     */
    public void validateSearchExpression(ActionErrors pActionErrors)
    {
        // The built expression is empty when all four text fields are empty.
        required("searchExpression", getSearchExpression(), pActionErrors,
                pActionErrors.size());
    }

    /**
     * @return the value of all the words.
     */
    public String getAll()
    {
        return mAll;
    }

    /**
     * Set the all the words.
     * 
     * @param pAllWords
     *            the all the words.
     */
    public void setAll(String pAllWords)
    {
        mAll = pAllWords;
    }

    /**
     * Resets all to {@link #DEFAULT_ALL}.
     * 
     * @param pMapping the mapping.
     * @param pRequest the request.
     */
    public void resetAll(ActionMapping pMapping, HttpServletRequest pRequest)
    {
        setAll(DEFAULT_ALL);
    }

    /**
     * Parses the all words into the search expression.
     * 
     * @param pExpression
     *            the expression.
     */
    private void parseAll(StringBuffer pExpression)
    {
        // Every whitespace-separated word gets a "+" prefix, and the group is wrapped in
        // parentheses, so "a b" becomes (+a +b). This part is always first, so it never needs a
        // leading AND.
        if (!StringUtil.isEmpty(getAll())) {
            StringTokenizer st = new StringTokenizer(getAll());
            pExpression.append("(");
            while (st.hasMoreTokens()) {
                pExpression.append("+");
                pExpression.append(st.nextToken());
                if (st.hasMoreTokens()) {
                    pExpression.append(" ");
                }
            }

            pExpression.append(")");
        }
    }

    /**
     * Gets the exact phrase.
     * 
     * @return the exact phrase.
     */
    public String getExactPhrase()
    {
        return mExactPhrase;
    }

    /**
     * Set the exactPhrase.
     * 
     * @param pPhrase
     *            the phrase.
     */
    public void setExactPhrase(String pPhrase)
    {
        mExactPhrase = pPhrase;
    }

    /**
     * Resets the exact phrase to "".
     * 
     * @param pMapping the mapping.
     * @param pRequest the request.
     */
    public void resetExactPhrase(ActionMapping pMapping,
            HttpServletRequest pRequest)
    {
        setExactPhrase(DEFAULT_EXACT_PHRASE);
    }

    /**
     * Adds the expression.
     * 
     * @param pExpression
     *            the expression
     */
    private void parseExactPhrase(StringBuffer pExpression)
    {
        if (!StringUtil.isEmpty(getExactPhrase())) {

            if (pExpression.length() != 0) {
                pExpression.append(" AND ");
            }

            // The phrase goes inside double quotes as typed, without being split into words.
            pExpression.append("(\"");
            pExpression.append(getExactPhrase());
            pExpression.append("\")");
        }
    }

    /**
     * Returns the at least one word (or).
     * 
     * @return the at least one word.
     */
    public String getAtLeastOne()
    {
        return mAtLeastOne;
    }

    /**
     * Sets the at least one word.
     * 
     * @param pOneWord
     *            the one word.
     */
    public void setAtLeastOne(String pOneWord)
    {
        mAtLeastOne = pOneWord;
    }

    /**
     * Resets mAtLeastOne to {@link #DEFAULT_AT_LEAST_ONE}.
     * 
     * @param pMapping the mapping.
     * @param pRequest the request.
     */
    public void resetAtLeastOne(ActionMapping pMapping,
            HttpServletRequest pRequest)
    {
        setAtLeastOne(DEFAULT_AT_LEAST_ONE);
    }

    /**
     * Adds the at least one words.
     * 
     * @param pExpression
     *            the expression.
     */
    private void parseAtLeastOne(StringBuffer pExpression)
    {
        if (!StringUtil.isEmpty(getAtLeastOne())) {
            if (pExpression.length() != 0) {
                pExpression.append(" AND ");
            }

            // The text goes in unsplit and with no operator between words, so how the words
            // combine is left to the search syntax.
            pExpression.append("(");
            pExpression.append(getAtLeastOne());
            pExpression.append(")");
        }
    }

    /**
     * @return the not
     */
    public String getWithout()
    {
        return mWithout;
    }

    /**
     * Sets not word to the form.
     * 
     * @param pNotWord
     *            the not word.
     */
    public void setWithout(String pNotWord)
    {
        mWithout = pNotWord;
    }

    /**
     * Resets the mWithout to {@link #DEFAULT_WITHOUT}.
     * 
     * @param pMapping the mapping.
     * @param pRequest the request.
     */
    public void resetWithout(ActionMapping pMapping,
            HttpServletRequest pRequest)
    {
        setWithout(DEFAULT_WITHOUT);
    }

    /**
     * @param pExpression the search expression.
     */
    private void parseWithout(StringBuffer pExpression)
    {
        if (!StringUtil.isEmpty(getWithout())) {
            StringTokenizer st = new StringTokenizer(getWithout());

            // When nothing precedes it, the part opens with "NOT " instead of " AND NOT ". Each
            // word becomes its own negated group, so "c d" alone gives NOT (c) AND NOT (d).
            if (pExpression.length() != 0) {
                pExpression.append(" AND NOT ");
            }
            else {
                pExpression.append("NOT ");
            }

            while (st.hasMoreTokens()) {
                pExpression.append("(" + st.nextToken() + ")");

                if (st.hasMoreTokens()) {
                    pExpression.append(" AND NOT ");
                }
            }
        }
    }

    /**
     * Gets the default day to start the search from.
     * 
     * @return the default day to start on.
     */
    public String getDefaultStartDay()
    {
        return DEFAULT_START_DAY;
    }

    /**
     * @return the day to start on in a month.
     */
    public String getStartDay()
    {
        return mStartDay;
    }

    /**
     * Set the day do start search on.
     * 
     * @param pStartDay
     *            the start day.
     */
    public void setStartDay(String pStartDay)
    {
        mStartDay = pStartDay;
    }

    /**
     * Resets the start day on form to {@link #DEFAULT_START_DAY}.
     * 
     * @param pMapping the mapping.
     * @param pRequest the request.
     */
    public void resetStartDay(ActionMapping pMapping,
            HttpServletRequest pRequest)
    {
        setStartDay(getDefaultStartDay());
    }

    /**
     * Validates start day.
     * 
     * @param pActionErrors
     *            the errors.
     */
    void doValidateStartDay(ActionErrors pActionErrors)
    {
        final String propertyName = "startDay";
        // The error count is taken once before the checks, so all three compare against the same
        // baseline.
        final int errors = pActionErrors.size();

        required(propertyName, getStartDay(), pActionErrors, errors);
        integer(propertyName, getStartDay(), pActionErrors, errors);
        // The 1 to 31 range does not depend on the month. A day such as 31 in a 30-day month is
        // caught by the round-trip check in validateFromDate.
        range(propertyName, getStartDay(), pActionErrors, errors, 1, 31);
    }

    /**
     * Gets the default month to start from.
     * 
     * @return the month to start from.
     */
    public String getDefaultStartMonth()
    {
        return DEFAULT_START_MONTH;
    }

    /**
     * @return the month to start from.
     */
    public String getStartMonth()
    {
        return mStartMonth;
    }

    /**
     * Set the month to start from.
     * 
     * @param pStartMonth
     *            the month.
     */
    public void setStartMonth(String pStartMonth)
    {
        mStartMonth = pStartMonth;
    }

    /**
     * Resets start month on form to {@link #DEFAULT_START_MONTH}.
     * 
     * @param pMapping the mapping.
     * @param pRequest the request.
     */
    public void resetStartMonth(ActionMapping pMapping,
            HttpServletRequest pRequest)
    {
        setStartMonth(getDefaultStartMonth());
    }

    /**
     * Validates the start month.
     * 
     * @param pActionErrors
     *            the error.
     */
    void doValidateStartMonth(ActionErrors pActionErrors)
    {
        final String propertyName = "startMonth";
        final int errors = pActionErrors.size();
        required(propertyName, getStartMonth(), pActionErrors, errors);
        integer(propertyName, getStartMonth(), pActionErrors, errors);
        // Zero-based months, 0 to Calendar.DECEMBER (11), matching the values from getMonths().
        range(propertyName, getStartMonth(), pActionErrors, errors, 0,
              Calendar.DECEMBER);
    }

    /**
     * @return the default start year.
     */
    public String getDefaultStartYear()
    {
        return DEFAULT_START_YEAR;
    }

    /**
     * @return the year string.
     */
    public String getStartYear()
    {
        return mStartYear;
    }

    /**
     * Sets the start year.
     * 
     * @param pStartYear
     *            the year.
     */
    public void setStartYear(String pStartYear)
    {
        mStartYear = pStartYear;
    }

    /**
     * Sets the start year to {@link #DEFAULT_START_YEAR}.
     * 
     * @param pMapping the mapping.
     * @param pRequest the request.
     */
    public void resetStartYear(ActionMapping pMapping,
            HttpServletRequest pRequest)
    {
        setStartYear(getDefaultStartYear());
    }

    /**
     * Validates the start year.
     * 
     * @param pActionErrors
     *            the errors.
     */
    void doValidateStartYear(ActionErrors pActionErrors)
    {
        final String propertyName = "startYear";
        final int errors = pActionErrors.size();
        required(propertyName, getStartYear(), pActionErrors, errors);
        integer(propertyName, getStartYear(), pActionErrors, errors);

        // Only a lower bound applies, so any non-negative year passes, not just the years offered
        // by getYears().
        minValue(propertyName, getStartYear(), pActionErrors, errors, 0);

    }

    /**
     * Gets the from date based on the start day, start month and start year
     * fields.
     * 
     * @return the date.
     * @see com.drasatia.search.SearchForm#getFromDate()
     */
    @Override
    protected Date getFromDate()
    {
        // Truncation zeroes hour, minute, second and millisecond, so the result is midnight at the
        // start of the chosen day in the default time zone. Integer.parseInt throws
        // NumberFormatException on a non-numeric field, so the fields need to be validated before
        // this is called.
        Calendar result = DateUtils.truncate(Calendar.getInstance(),
                                             Calendar.DAY_OF_MONTH);

        result.set(Integer.parseInt(getStartYear()),
                Integer.parseInt(getStartMonth()),
                Integer.parseInt(getStartDay()));

        return result.getTime();
    }

    /**
     * Validates the from date.
     * 
     * @param pActionErrors
     *            the errors.
     */
    public void validateFromDate(ActionErrors pActionErrors)
    {
        final int errors = pActionErrors.size();
        doValidateStartDay(pActionErrors);
        doValidateStartMonth(pActionErrors);
        doValidateStartYear(pActionErrors);

        // Stops if any field check failed, so the parseInt calls below only see fields that passed
        // the integer checks.
        if (pActionErrors.size() > errors) {
            return;
        }

        // Calendar is lenient by default, so an impossible day rolls into the next month. Reading
        // the fields back detects that: day 31 with month 3 (April) becomes the first of May, and
        // the day no longer matches.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getFromDate());

        if (calendar.get(Calendar.DAY_OF_MONTH) != Integer
                .parseInt(getStartDay())
                || calendar.get(Calendar.MONTH) != Integer
                        .parseInt(getStartMonth())
                || calendar.get(Calendar.YEAR) != Integer
                        .parseInt(getStartYear())) {
            addError(pActionErrors, "fromDate", "errors.date");
        }
    }

    /**
     * @return the default day of the month to end the search on.
     */
    public String getDefaultToDay()
    {
        return DEFAULT_TO_DAY;
    }

    /**
     * @return the day to end on.
     */
    public String getToDay()
    {
        return mToDay;
    }

    /**
     * Sets the day to end on.
     * 
     * @param pToDay
     *            the day.
     */
    public void setToDay(String pToDay)
    {
        mToDay = pToDay;
    }

    /**
     * Resets the end day on form.
     * 
     * @param pMapping the mapping.
     * @param pRequest the request.
     */
    public void resetToDay(ActionMapping pMapping, HttpServletRequest pRequest)
    {
        setToDay(getDefaultToDay());
    }

    /**
     * Validates the end date day.
     * 
     * @param pActionErrors
     *            the errors to add errors to.
     */
    void doValidateToDay(ActionErrors pActionErrors)
    {
        final String propertyName = "toDay";
        final int errors = pActionErrors.size();

        required(propertyName, getToDay(), pActionErrors, errors);
        integer(propertyName, getToDay(), pActionErrors, errors);
        range(propertyName, getToDay(), pActionErrors, errors, 1, 31);
    }

    /**
     * @return the default month to end on.
     */
    public String getDefaultToMonth()
    {
        return DEFAULT_TO_MONTH;
    }

    /**
     * @return the month to end on.
     */
    public String getToMonth()
    {
        return toMonth;
    }

    /**
     * Set the end month.
     * 
     * @param pToMonth
     *            the month.
     */
    public void setToMonth(String pToMonth)
    {
        this.toMonth = pToMonth;
    }

    /**
     * Resets the to month to {@link #DEFAULT_TO_MONTH}.
     * 
     * @param pMapping the mapping.
     * @param pRequest the request.
     */
    public void resetToMonth(ActionMapping pMapping,
            HttpServletRequest pRequest)
    {
        setToMonth(getDefaultToMonth());
    }

    /**
     * Validates the to month.
     * 
     * @param pActionErrors
     *            the error to add to.
     */
    void doValidateToMonth(ActionErrors pActionErrors)
    {
        final String propertyName = "toMonth";
        final int errors = pActionErrors.size();

        required(propertyName, getToMonth(), pActionErrors, errors);
        integer(propertyName, getToMonth(), pActionErrors, errors);
        range(propertyName, getToMonth(), pActionErrors, errors, 0,
              Calendar.DECEMBER);
    }

    /**
     * @return the default to year.
     */
    public String getDefaultToYear()
    {
        return DEFAULT_TO_YEAR;
    }

    /**
     * @return the year to end on.
     */
    public String getToYear()
    {
        return toYear;
    }

    /**
     * Sets the end year.
     * 
     * @param pToYear
     *            the year.
     */
    public void setToYear(String pToYear)
    {
        this.toYear = pToYear;
    }

    /**
     * Resets the to year on form.
     * 
     * @param pMapping the mapping.
     * @param pRequest the request.
     */
    public void resetToYear(ActionMapping pMapping, HttpServletRequest pRequest)
    {
        setToYear(getDefaultToYear());
    }

    /**
     * Validates the year to end the search on.
     * 
     * @param pActionErrors
     *            the errors to add errors to.
     */
    void doValidateToYear(ActionErrors pActionErrors)
    {
        final String propertyName = "toYear";
        final int errors = pActionErrors.size();
        required(propertyName, getToYear(), pActionErrors, errors);
        integer(propertyName, getToYear(), pActionErrors, errors);
        minValue(propertyName, getToYear(), pActionErrors, errors, 0);
    }

    /**
     * Gets the end date.
     * 
     * @return the end date.
     * @see com.drasatia.search.SearchForm#getToDate()
     */
    @Override
    protected Date getToDate()
    {
        // Hour and minute become 23:59, while seconds and milliseconds stay zero from truncation.
        // The end point is therefore 23:59:00.000 on the chosen day.
        Calendar result = DateUtils.truncate(Calendar.getInstance(),
                                             Calendar.DAY_OF_MONTH);

        result.set(Integer.parseInt(getToYear()),
                Integer.parseInt(getToMonth()),
                Integer.parseInt(getToDay()),
                23,
                59);

        return result.getTime();
    }

    /**
     * Validates the to date of the search expression.
     * 
     * @param pActionErrors
     *            the errors
     */
    public void validateToDate(ActionErrors pActionErrors)
    {
        final int errors = pActionErrors.size();
        doValidateToDay(pActionErrors);
        doValidateToMonth(pActionErrors);
        doValidateToYear(pActionErrors);

        if (pActionErrors.size() > errors) {
            return;
        }

        // Same lenient round-trip check as in validateFromDate.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getToDate());

        if (calendar.get(Calendar.DAY_OF_MONTH) != Integer
                .parseInt(getToDay())
                || calendar.get(Calendar.MONTH) != Integer
                        .parseInt(getToMonth())
                || calendar.get(Calendar.YEAR) != Integer
                        .parseInt(getToYear())) {
            addError(pActionErrors, "toDate", "errors.date");
        }

        // This parses the start fields through getFromDate, so it runs only when they make a
        // date. The range check runs even when the round-trip check above has added an error.
        ActionErrors fromErrors = new ActionErrors();
        validateFromDate(fromErrors);
        if (fromErrors.isEmpty() && getFromDate().getTime() > getToDate().getTime()) {
            addError(pActionErrors, "toDate", "errors.dateRange", "fromDate");
        }
    }

    /**
     * Gets the days of a month. This isn't dependent on month or year - will
     * always get the same list.
     * 
     * @return the days.
     */
    public List getDays()
    {
        // Built once per form and cached. Labels and values are "1" to "31" whatever the month.
        if (mDays == null) {
            List list = new ArrayList();
            final int length = 31;
            for (int i = 0; i < length; i++) {
                list.add(new LabelValueBean(String.valueOf(i + 1), String
                        .valueOf(i + 1)));
            }
            mDays = Collections.unmodifiableList(list);
        }

        return mDays;
    }

    /**
     * Gets a list of month with the current locale.
     * 
     * @return the array.
     */
    public List getMonths()
    {
        if (mMonths == null) {
            List list = new ArrayList();
            final Locale locale = Locale.getDefault();
            // Labels are full month names in the default locale at the first call. The list is
            // then cached, so later locale changes are not reflected. Values "0" to "11" follow
            // Calendar.MONTH.
            SimpleDateFormat formater = new SimpleDateFormat("MMMM", locale);
            Calendar cal = Calendar.getInstance(locale);
            // The first of each month, so that no month rolls over into the next one.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            final int length = Calendar.DECEMBER + 1;
            for (int i = 0; i < length; i++) {
                cal.set(Calendar.MONTH, i);
                list.add(new LabelValueBean(formater.format(cal.getTime()),
                        String.valueOf(i)));
            }
            mMonths = Collections.unmodifiableList(list);
        }

        return mMonths;
    }

    public int getYearsStart()
    {
        return DEFAULT_YEARS_START;
    }

    public int getYearsEnd()
    {
        return DEFAULT_YEARS_END;
    }

    /**
     * Gets a list of years with labels and values.
     * 
     * @return the years.
     */
    public List getYears()
    {
        if (mYears == null) {
            List list = new ArrayList();
            
            // Inclusive range from 1990 to the year the form was created, with labels equal to
            // values.
            for (int i = getYearsStart(); i <= getYearsEnd(); i++) {
                list.add(new LabelValueBean(String.valueOf(i), String
                        .valueOf(i)));
            }
            mYears = Collections.unmodifiableList(list);
        }

        return mYears;

    }
}
