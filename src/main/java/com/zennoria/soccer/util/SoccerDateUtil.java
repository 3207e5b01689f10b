/*
 * Formats match dates and times that arrive as dd-MM-yyyy and H:mm text in the Europe/London zone,
 * for display in the device's zone and locale. The instance methods share the locale and zones
 * captured at construction, so later changes to the device defaults are not seen until a new
 * instance is made. dateLocalHour and dateLocalDate cut pieces from dateLocal's output, and
 * relative labels come from string resources.
 */
package com.zennoria.soccer.util;

import android.content.Context;
import android.content.res.Resources;

import com.zennoria.soccer.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class SoccerDateUtil
{
    private Locale locale;
    private TimeZone tzGMT;
    private Resources resources;
    private TimeZone timeZone;

    public SoccerDateUtil(Context context)
    {
        locale = Locale.getDefault();
        // Source zone of match times. It follows British summer time, so it equals GMT only in
        // winter.
        tzGMT = TimeZone.getTimeZone("Europe/London");
        timeZone = TimeZone.getDefault();
        resources = context.getResources();
    }

    public SoccerDateUtil(Resources res)
    {
        locale = Locale.getDefault();
        tzGMT = TimeZone.getTimeZone("Europe/London");
        timeZone = TimeZone.getDefault();
        resources = res;
    }

    /**
     * Takes the text before the first space and compares it with today, yesterday and tomorrow in
     * the device zone, returning the matching label or else the weekday name plus day.month. If
     * parsing fails, the bare date text is returned.
     */
    public String dateLong(String matchDate)
    {
        String ret = matchDate;
        int ix = ret.indexOf(' ');
        if (ix >= 0)
            ret = ret.substring(0, ix);

        try
        {
            SimpleDateFormat matchDateFormat = new SimpleDateFormat("dd-MM-yyyy", locale);
            Calendar cal = Calendar.getInstance();
            if (ret.equals(matchDateFormat.format(cal.getTime())))
                ret = resources.getString(R.string.today);
            else
            {
                cal.add(Calendar.DAY_OF_MONTH, -1);
                if (ret.equals(matchDateFormat.format(cal.getTime())))
                    ret = resources.getString(R.string.yesterday);
                else
                {
                    // Plus two, because the calendar was already moved back one day.
                    cal.add(Calendar.DAY_OF_MONTH, 2);
                    if (ret.equals(matchDateFormat.format(cal.getTime())))
                        ret = resources.getString(R.string.tomorrow);
                    else
                    {
                        SimpleDateFormat textDateFormat = new SimpleDateFormat("EEEE, dd.MM", locale);
                        ret = textDateFormat.format(matchDateFormat.parse(ret));
                    }

                }

            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return ret;
    }

    /**
     * Reads the text as London time and formats the same instant in the device zone. Example:
     * 15:00 in London becomes 16:00 in a zone one hour ahead. Text that does not match dd-MM-yyyy
     * H:mm throws ParseException.
     */
    public String toLocal(String dGMT) throws ParseException
    {
        SimpleDateFormat dateFormatGMT = new SimpleDateFormat("dd-MM-yyyy H:mm", locale);
        dateFormatGMT.setTimeZone(tzGMT);

        SimpleDateFormat dateFormatLocal = new SimpleDateFormat("dd-MM-yyyy H:mm", locale);
        dateFormatLocal.setTimeZone(timeZone);

        Date d = dateFormatGMT.parse(dGMT);

        return dateFormatLocal.format(d);
    }

    /**
     * Formats epoch milliseconds as dd-MM-yyyy H:mm; the formatter uses the default zone current
     * when it is created.
     */
    public String utcMillisToLocal(long dGMT)
    {
        GregorianCalendar gc = new GregorianCalendar(timeZone);
        gc.setTimeInMillis(dGMT);
        SimpleDateFormat dateFormatLocal = new SimpleDateFormat("dd-MM-yyyy H:mm", locale);
        return dateFormatLocal.format(gc.getTime());
    }

    /**
     * postTime is in epoch seconds. Example: 90 s ago gives "1m" and 7200 s gives "2h". From
     * 86400 s on, the local date is shown. A future timestamp gives a negative seconds value.
     */
    public String getTextoDiferencia(long postTime)
    {
        long seconds = System.currentTimeMillis() / 1000;
        String text = "";
        try
        {
            seconds -= postTime;
            if (seconds < 60)
                text = seconds + "s";
            else if (seconds < 3600)
                text = (seconds / 60) + "m";
            else if (seconds < 86400)
                text = (seconds / 3600) + "h";
            else
            {
                // The first 10 characters are the dd-MM-yyyy part.
                text = utcMillisToLocal(postTime * 1000).substring(0, 10);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return text;
    }

    /**
     * A blank date is replaced by a fixed placeholder day so the hour can still be converted, and
     * the first 11 characters (date and space) are cut afterwards, leaving only the local hour. If
     * parsing fails the joined text is kept unconverted, and the cut still applies.
     */
    public String dateLocal(String matchDate, String matchHour)
    {
        String ret;
        if (matchDate.trim().equals(""))
            ret = "01-01-2013 " + matchHour.trim();
        else
            ret = matchDate.trim() + " " + matchHour.trim();

        try
        {
            ret = toLocal(ret);
        }
        catch (ParseException pex)
        {
            // nothing
        }

        if (matchDate.trim().equals(""))
            ret = ret.substring(11);

        return ret;
    }

    /**
     * Returns the text after the first space of dateLocal. With no space, as in the hour-only
     * result for a blank date, indexOf gives -1, substring throws and the whole string is
     * returned.
     */
    public String dateLocalHour(String matchDate, String matchHour)
    {
        String ret;
        ret = dateLocal(matchDate, matchHour);
        try
        {
            ret = ret.substring(ret.indexOf(' ')).trim();
        }
        catch (Exception ex)
        {
        }
        return ret;
    }

    /**
     * Keeps the first 10 characters. Shorter text, such as the hour-only result for a blank date,
     * is returned whole because the exception is caught.
     */
    public String dateLocalDate(String matchDate, String matchHour)
    {
        String ret;
        ret = dateLocal(matchDate, matchHour);
        try
        {
            ret = ret.substring(0, 10);
        }
        catch (Exception ex)
        {
        }
        return ret;
    }

    /**
     * Today shifted by addDays in the device zone, formatted as dd-MM-yyyy; negative values go
     * back in time.
     */
    public static String dateString(int addDays)
    {
        DateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, addDays);
        return df.format(c.getTime());
    }

    /**
     * Adding days keeps the wall-clock time, so this returns the current local H:mm for any
     * addDays.
     */
    public static String hourString(int addDays)
    {
        DateFormat df = new SimpleDateFormat("H:mm", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, addDays);
        return df.format(c.getTime());
    }

    /**
     * Compares now with a fixed day parsed at midnight in the default zone. The result is true
     * only after that instant, and it stays true if parsing throws.
     */
    public static Boolean isAfterWorldCupFinalDate()
    {
        Date today = new Date();
        Date worldCupEnd = null;
        Boolean result = true;
        try
        {
            worldCupEnd = new SimpleDateFormat("yyyyMMdd").parse("20180715");
            result = today.compareTo(worldCupEnd) > 0;
        }
        catch (Exception ex)
        {
        }
        return result;
    }

}
