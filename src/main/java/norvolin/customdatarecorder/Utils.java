/*
 * Static helpers for a field data-recording app: reading, editing and printing latitude, longitude
 * and angle values, converting dates and times to and from short text, a line checksum, and the
 * per-form photo folder. Coordinate text flows from an EditText through MyParseDouble, getDegrees
 * and MyParseDoubleLocale into a signed decimal degree value. editDMS splits that value into
 * degree, minute and second fields in a dialog, then rebuilds it on OK and prints it with
 * formatDegrees. The only shared state is the default SharedPreferences keys LatLonDecPlaces and
 * LatLonFormat, which editDMS reads. DecimalFormat output follows the default locale, so the
 * parsers map the locale's decimal separator back to '.'.
 */
package norvolin.customdatarecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds no state of its own; every method is static, and DateInfo and TimeInfo are plain holders
 * filled by the string converters below.
 */
public class Utils {
    /**
     * Turns typed degree text into signed decimal degrees. Bad characters or non-numeric parts
     * show a Toast and give 0.0 instead of throwing, so callers cannot tell a failure from a real
     * zero.
     */
    public static double getDegrees(Activity act,String degStr) {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        // The default locale's separator is accepted as well as '.', so "12,5" is allowed through
        // the character check where ',' is the separator.
        char periodString = dfs.getDecimalSeparator();

        // degree values can have dd mm ss.sss format, dd mm.mmm format or dd.dddddd format
        // replace any ° ' " symbols with space, double space with single space
        degStr = degStr.replaceAll("°"," ");
        degStr = degStr.replaceAll("'"," ");
        degStr = degStr.replaceAll("\""," ");
        degStr = degStr.replaceAll("  "," ");
        // allow -+.periodString space and any 0-9 characters: [0-9-+.periodString]
        // parse string and detect any other characters to report invalid characters in string
        boolean bInvalid = false;
        for(int i=0,len=degStr.length(); i<len; ++i) {
            char c = degStr.charAt(i);
            if (c!='-' && c!='+' && c!=periodString && c!='.' && c!=' ' && (c < '0' || c > '9'))
                bInvalid = true;
        }
        if (bInvalid) {
            Toast.makeText(act,"Invalid characters in latitude or longitude",Toast.LENGTH_LONG).show();
            return 0.0;
        }
        // Trailing empty strings are dropped by split, so "12° 30'" becomes "12 30 " and then the
        // two parts 12 and 30. A leading space gives an empty first part, which fails to parse and
        // takes the catch path.
        String[] dParts = degStr.split(" ");

        double neg = 1.0; // assume positive
        try {
            // A single part is returned with its own sign. Parts beyond the third are ignored by
            // the last branch.
            if (dParts.length <= 1) { // just degrees - nothing more
                return MyParseDoubleLocale(dParts[0]);
            } else if (dParts.length == 2) { // Degrees and decimal minutes
                double deg = MyParseDoubleLocale(dParts[0]);
                // The startsWith test keeps the sign of "-0 30", where the parsed degrees are zero
                // and cannot carry it. Example: "-12 30" gives 12 + 30/60 = 12.5, returned as
                // -12.5.
                if (deg < 0 || dParts[0].trim().startsWith("-"))
                    neg = -1;
                deg = Math.abs(deg);
                deg += MyParseDoubleLocale(dParts[1]) / 60.0;
                return neg * deg;
            } else
            { // Degrees minutes and seconds
                double deg = MyParseDoubleLocale(dParts[0]);
                if (deg < 0 || dParts[0].trim().startsWith("-"))
                    neg = -1;
                deg = Math.abs(deg);
                deg += MyParseDoubleLocale(dParts[1]) / 60.0;
                // Minutes and seconds are added to the magnitude, so "100 49 39" gives 100 +
                // 0.8167 + 0.01083 = 100.8275.
                deg += MyParseDoubleLocale(dParts[2]) / 3600.0;
                deg *= neg;
                return deg;
            }

        } catch (Exception e) {
            Toast.makeText(act,"Degree values must be numeric",Toast.LENGTH_LONG ).show();
        }

        return 0.0;
    }

    /**
     * Non-degree text goes straight to Double.parseDouble and throws NumberFormatException on bad
     * input. Degree text never throws, because getDegrees catches and reports its own errors.
     */
    public static double  MyParseDouble(Activity act,String decDeg,boolean isDegrees)
    {
        // start by converting decimal separator to '.' format
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        char periodString = dfs.getDecimalSeparator();
        if (periodString != '.')
            decDeg = decDeg.replace(periodString,'.');

        if (isDegrees)
            return getDegrees(act,decDeg);

        return Double.parseDouble(decDeg);
    }

    /**
     * Any '.' already present is left as it is, so both "12.5" and, where ',' is the separator,
     * "12,5" parse to 12.5. Bad input throws NumberFormatException.
     */
    public static double MyParseDoubleLocale(String numstr)
    {
        // start by converting decimal separator to '.' format
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        char periodString = dfs.getDecimalSeparator();
        if (periodString != '.')
            numstr = numstr.replace(periodString,'.');

        return Double.parseDouble(numstr);
    }
    /**
     * Zero or a negative count gives an empty string.
     */
    public static String generateHashString(int charcount)
    {
        String val = "";
        for (int i=0; i<charcount; ++i)
            val += "#";
        return val;
    }
    /**
     * '#' digits are optional, so the pre-decimal count does not cap the integer digits and
     * trailing fraction zeros are dropped. makeDecFormat(3, 6) builds "###.######", which prints
     * 12.5 as "12.5". With postDecPlaces 0 the value is printed as a whole number.
     */
    public static DecimalFormat makeDecFormat(int preDecPlaces, int postDecPlaces)
    {
        String zerostring = generateHashString(preDecPlaces);

        if (postDecPlaces != 0)
            zerostring += "." + generateHashString(postDecPlaces);
        return new DecimalFormat(zerostring);
    }
    /**
     * Seconds keep at most two decimals and the sign goes in front of the degrees only, so -0.5
     * prints as "-0° 30' 0\"".
     */
    public static String formatDMS(double posdeg)
    {
        // formats decimal degrees value as a ### deg ## ' ##.# " value
        // for example 100 deg 49' 39.2"

        // work out sign
        int deg = 0;
        int min = 0;
        String sign = "";
        if (posdeg < 0)
        {
            sign = "-";
            posdeg = posdeg * -1;
        }
        deg = (int) posdeg;
        // Example: 100.8275 gives decMin 49.65, min 49 and seconds 39, printed as 100° 49' 39".
        // Rounding to a billionth of a minute takes off floating error, so 12.35 gives 21' 0" and
        // not 20' 60".
        double decMin = Math.round((posdeg - deg) * 60 * 1e9) / 1e9;
        min = (int) decMin;

        // the various parts must be ready, ready for formatting leading zero's and correct decimal places
        DecimalFormat decFormat = new DecimalFormat("##.##");


        return sign + Integer.toString(deg) + "° " + Integer.toString(min) + "' " +
                decFormat.format((decMin - min) * 60) + "\"";

    }
    /**
     * Unlike formatDMS there is no billionth rounding, so a value such as 49.99999 minutes prints
     * at up to four decimals. Example: 100.8275 gives 49.65 minutes, printed as "100° 49.65' "
     * with a trailing space.
     */
    public static String formatDM(double posdeg)
    {
        // formats decimal degrees value as a ## deg ##.### ' value
        // for example 100 deg 49.653'

        // work out sign
        int deg = 0;
        double min = 0;
        String sign = "";
        if (posdeg < 0)
        {
            sign = "-";
            posdeg = posdeg * -1;
        }
        deg = (int) posdeg;
        min = (posdeg - deg) * 60;

        // the various parts must be ready, ready for formatting leading zero's and correct decimal places
        DecimalFormat decFormat = new DecimalFormat("##.####");

        return sign + Integer.toString(deg) + "° " + decFormat.format(min) + "' ";

    }
    /**
     * decimalPlaces is used only for outputFormat 0. The DMS and DM branches call the one-argument
     * formatters, whose decimal places are fixed. Any format value other than 0 or 1 falls through
     * to degrees-minutes.
     */
    public static String formatDegrees(double decDeg, int outputFormat, int decimalPlaces)
    {
        if (outputFormat == 0)
            return makeDecFormat(3, decimalPlaces).format(decDeg);
        else if (outputFormat == 1) // degrees-minutes-seconds
            return formatDMS(decDeg);
        else // degrees-minutes
            return formatDM(decDeg);
    }

    /**
     * Opens a dialog to edit the coordinate or angle in etDecDeg as degrees with either minutes
     * and seconds or decimal minutes. OK writes the value back in the preferred format and passes
     * the same text to finalCB when it is not null. Cancel changes nothing.
     */
    public static void editDMS(
            final Activity act,final View view, final EditText etDecDeg,
            final boolean isLatitude,final boolean isAngle,final SimpleCalculatorCallback finalCB)
    {
        final Context con = view.getContext();

        double decDeg = 0.0;
        try {
            // Parsing in degree mode lets the field hold decimal, DM or DMS text. Blank or bad
            // text is reported by a Toast from getDegrees and starts the dialog at zero.
            decDeg = MyParseDouble(act,etDecDeg.getText().toString(), true);
        }
        catch(Exception e) {
            // if parse failed we got zero which is probably what we want anyway if original field value was blank/invalid
            decDeg = 0.0;
        }
        int deg = 0;
        boolean neg = false;

        // Inflate the dialog layout
        LayoutInflater inflater = LayoutInflater.from(act);

        View vg = inflater.inflate(R.layout.enter_dms, null);

        // we have three fields here Degrees, minutes and seconds with the intention of converting to a decimal figure

        // check DMS and DM
        final RadioButton rbDms = vg.findViewById(R.id.radioButtonDMS);
        final RadioButton rbDm = vg.findViewById(R.id.radioButtonDM);
        // The dialog always opens in DMS mode. The hidden decimal-minute field is still filled
        // below so a switch to DM has a value to show.
        rbDms.setChecked(true);

        final TextView eTVMinDec = vg.findViewById(R.id.textViewMinDec);
        final EditText eMinDec = vg.findViewById(R.id.editTextMinDec);
        final EditText eDeg = vg.findViewById(R.id.editTextDeg);
        final TextView eTVMinInt = vg.findViewById(R.id.textViewMinInt);
        final EditText eMinInt = vg.findViewById(R.id.editTextMinInt);
        final TextView eTVSec = vg.findViewById(R.id.textViewSec);
        final EditText eSec = vg.findViewById(R.id.editTextSec);
        TextView tvDeg = vg.findViewById(R.id.textViewDeg);
        if (isAngle)
            tvDeg.setText("Degrees");
        else tvDeg.setText("Degrees (" + (isLatitude ? "-ve for south" : "-ve for west") + ")");


        // fields will be made visible/invisible according to deg-min/deg-min-sec mode.
        eTVMinDec.setVisibility(View.GONE);
        eMinDec.setVisibility(View.GONE);
        // The sign is taken off here and handled on its own, so the minute and second fields
        // always show magnitudes.
        neg = decDeg < 0;
        decDeg = decDeg < 0 ? -1.0 * decDeg : decDeg;

        // Rounding to a billionth of a minute takes off floating error, so 12.35 shows 21 minutes
        // and 0 seconds, not 20 and 60.
        double min_dec = Math.round((decDeg - (int) decDeg) * 60.0 * 1e9) / 1e9;
        double sec_dec = (min_dec - (int) min_dec)*60.0;
        if (neg)
            deg = (int)decDeg * -1;
        else
            deg = (int) decDeg;
        // Integer.toString(0) would lose the sign of a value between -1 and 0, so -0.5 shows "-0"
        // in the degree field with 30 minutes and 0 seconds.
        if (deg == 0 && neg)
            eDeg.setText("-" + Integer.toString(deg));
        else
            eDeg.setText(Integer.toString(deg));
        eMinInt.setText(Integer.toString((int) min_dec));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
        int decPlaces = prefs.getInt("LatLonDecPlaces", 6);
        // With the default of 6 places, minutes get up to 4 decimals and seconds up to 2. With 9
        // places they get 7 and 5.
        final DecimalFormat dfMin = makeDecFormat(1, max(decPlaces - 2,4));
        final DecimalFormat dfSec = makeDecFormat(1,  max(decPlaces - 4,2));
        eSec.setText(dfSec.format(sec_dec));
        eMinDec.setText(dfMin.format(min_dec));
        rbDms.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        double minDecVal = 0;
                        try {
                            // Swapping ',' for '.' lets text written by a comma-locale
                            // DecimalFormat parse. Unparseable text leaves 0. Example: 49.65
                            // becomes 49 whole minutes and 39 seconds.
                            minDecVal = Double.parseDouble(eMinDec.getText().toString().replaceAll(",","."));
                        }
                        catch(Exception e) {}
                        eTVMinDec.setVisibility(View.GONE);
                        eMinDec.setVisibility(View.GONE);
                        eTVMinInt.setVisibility(View.VISIBLE);
                        eMinInt.setVisibility(View.VISIBLE);
                        eTVSec.setVisibility(View.VISIBLE);
                        eSec.setVisibility(View.VISIBLE);
                        eMinInt.setText(Integer.toString((int)minDecVal));
                        eSec.setText(dfSec.format((minDecVal-(int)minDecVal)*60));
                    }
                }
        );
        rbDm.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int minInt = 0;
                        try {
                            // A failed parse of either field leaves it as 0. Example: 49 minutes
                            // and 39 seconds combine to 49 + 39/60 = 49.65 decimal minutes.
                            minInt = Integer.parseInt(eMinInt.getText().toString());
                        }
                        catch(Exception e) {}
                        double secDecVal = 0;
                        try {
                            secDecVal = Double.parseDouble(eSec.getText().toString().replaceAll(",","."));
                        }
                        catch(Exception e) {}
                        eTVMinDec.setVisibility(View.VISIBLE);
                        eMinDec.setVisibility(View.VISIBLE);
                        eTVMinInt.setVisibility(View.GONE);
                        eMinInt.setVisibility(View.GONE);
                        eTVSec.setVisibility(View.GONE);
                        eSec.setVisibility(View.GONE);
                        eMinDec.setText(dfMin.format(minInt + secDecVal / 60.0));
                    }
                }
        );

        new AlertDialog.Builder(act)
                .setTitle(isLatitude ? "Enter latitude" : (isAngle ? "Enter angle" : "Enter longitude"))
                .setView(vg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        try {
                            // Trimming lets " -12" still be seen as negative. A degree field
                            // holding a decimal such as "12.5" fails Integer.parseInt and ends in
                            // the "Could not convert number" Toast with etDecDeg unchanged.
                            String sdeg = eDeg.getText().toString().trim();

                            double ddeg = -1;
                            boolean isneg = sdeg.startsWith("-");
                            int deg = Integer.parseInt(sdeg);
                            if (deg < 0) isneg = true;
                            deg = Math.abs(deg);

                            // if the seconds field is visible, we get minutes and seconds, otherwise decimal minutes
                            double decMin = -1;
                            // The visible fields decide the mode, so the radio buttons need no
                            // state of their own.
                            if (eSec.getVisibility() == View.VISIBLE) {
                                int min = Integer.parseInt( eMinInt.getText().toString());
                                // Degree-mode parsing accepts the locale separator. Bad seconds
                                // text shows a Toast and counts as 0 rather than aborting, while
                                // bad whole-minute text throws into the catch below.
                                double sec = MyParseDouble(act,eSec.getText().toString(), true);
                                decMin = min + sec / 60.0;
                                ddeg = deg + decMin / 60.0;
                            } else {
                                decMin = MyParseDouble(act,eMinDec.getText().toString(), true);
                                ddeg = deg + decMin / 60.0;
                            }
                            // isneg covers both a leading "-" and a negative parse, so "-0" with
                            // 30 minutes comes back as -0.5.
                            if (isneg) ddeg = -1.0 * ddeg;
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
                            int decplaces = prefs.getInt("LatLonDecPlaces", 6);
                            // LatLonFormat defaults to 0, the plain decimal format. Example: 12.5
                            // with 6 places is written back as "12.5".
                            String newVal = formatDegrees(ddeg, prefs.getInt("LatLonFormat", 0), decplaces);
                            etDecDeg.setText(newVal);
                            if (finalCB != null)
                                finalCB.onValueComputed(newVal);

                        } catch (Exception e) {
                            Toast.makeText(con, "Could not convert number", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * On a tie b is returned, which is the same value.
     */
    public static int max(int a,int b)
    {
        if (a > b) return a;
        return b;
    }
    /**
     * The leading digits are always optional '#'. The '.' is added only when postDecPlaces is
     * above zero. getDecimalFormatString(1, 3, true) gives "#.000" and (1, 3, false) gives
     * "#.###".
     */
    public static String getDecimalFormatString(int preDecPlaces,int postDecPlaces,boolean fillZeros)
    {
        String aVal = "";
        String filler = "#";
        if (fillZeros) filler = "0";
        for (int i=0; i<preDecPlaces; ++i)
            aVal += "#";
        for (int i=0; i<postDecPlaces; ++i) {
            if (i == 0)
                aVal += ".";
            aVal += filler;
        }

        return aVal;
    }

    /**
     * Seconds always show exactly decPlaces decimals, because the pattern pads with '0'. With
     * decPlaces 1, 100.8275 prints as "100° 49' 39.0\"", and with 0 the seconds are whole.
     */
    public static String formatDMS(double posdeg,int decPlaces)
    {
        // formats decimal degrees value as a ### deg ## ' ##.# " value
        // for example 100 deg 49' 39.2"

        // work out sign
        int deg = 0;
        int min = 0;
        String sign = "";
        if (posdeg < 0)
        {
            sign = "-";
            posdeg = posdeg * -1;
        }
        deg = (int) posdeg;
        // The same billionth-of-a-minute rounding as the one-argument formatDMS, so a minute
        // boundary does not print as 60 seconds.
        double decMin = Math.round((posdeg - deg) * 60 * 1e9) / 1e9;
        min = (int) decMin;

        // the various parts must be ready, ready for formatting leading zero's and correct decimal places
        DecimalFormat decFormat = new DecimalFormat(getDecimalFormatString(1,decPlaces,true));
        double secPlace = (decMin - min) * 60;

        return sign + Integer.toString(deg) + "° " + Integer.toString(min) + "' " +
                decFormat.format(secPlace) + "\"";

    }
    /**
     * Minutes show exactly decPlaces decimals and, unlike the one-argument formatDM, no space
     * follows the minute sign. With decPlaces 3, 100.8275 prints as "100° 49.650'".
     */
    public static String formatDM(double posdeg,int decPlaces)
    {
        // formats decimal degrees value as a ## deg ##.### ' value
        // for example 100 deg 49.653'

        // work out sign
        int deg = 0;
        double min = 0;
        String sign = "";
        if (posdeg < 0)
        {
            sign = "-";
            posdeg = posdeg * -1;
        }
        deg = (int) posdeg;
        min = (posdeg - deg) * 60;

        // the various parts must be ready, ready for formatting leading zero's and correct decimal places
        DecimalFormat decFormat = new DecimalFormat(getDecimalFormatString(1,decPlaces,true));

        return sign + Integer.toString(deg) + "° " + decFormat.format(min) + "'";

    }
    /**
     * The sign comes from deg alone and minutes and seconds are taken as magnitudes, so (-12, 30,
     * 0) gives -12.5. A degree of 0 cannot carry a negative sign.
     */
    public static double DMStoDecDeg(int deg,int minutes, double seconds)
    {
        double val = (Math.abs(deg) + minutes/60.0 + seconds/3600.0);
        if (deg < 0) val = -1.0*val;
        return val;
    }
    /**
     * The symbols are removed without leaving a space, so the parts must already be separated by
     * spaces. "12° 30'" becomes "12 30" and gives 12.5, but "12°30'" becomes "1230". Minutes must
     * be whole numbers, and any parse failure throws to the caller.
     */
    public static double parseDMS(String sDegrees)
    {
        // input can be ddd oo ss.sss, ddd oo, ddd.ddd
        sDegrees = sDegrees.replace("°", "");
        sDegrees = sDegrees.replace("'", "");
        sDegrees = sDegrees.replace("\"", "");
        String[] parts = sDegrees.split(" ");
        if (parts.length == 1)
            return Double.parseDouble(sDegrees);
        else if (parts.length == 2)
        {
            // degrees and whole minutes format
            return DMStoDecDeg(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), 0.0);
        }
        // assume third part is seconds
        return DMStoDecDeg(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Double.parseDouble(parts[2]));
    }
    /**
     * Returns a 12-bit value from 0 to 4095. Each trimmed character is XORed with 0xad and added
     * to a seed of startOffset*7, all masked to 12 bits, so the result does not depend on
     * character order. Example: "A" with offset 0 gives 0x41 ^ 0xad = 0xec = 236.
     */
    public static int ComputeChecksum(String line,int startOffset)
    {
        line = line.trim();
        // The mask also keeps a negative offset inside 0 to 4095.
        int cSum = (startOffset*7) & 0xfff; // 12 bits
        for (int i=0; i<line.length(); ++i)
        {
            char c = line.charAt(i);
            cSum = (cSum + (c ^ 0xad)) & 0xfff;
        }
        return cSum;
    }

    /**
     * month runs from 1 to 12, with 0 meaning an unknown month name.
     */
    public static class DateInfo
    {
        public int day;
        public int month;
        public int year;
    }
    /**
     * Only exact three-letter names match, ignoring case. "aug" gives 8 but "August" gives 0.
     */
    public static int monthIndex(String monthName)
    {
        if (monthName.compareToIgnoreCase("Jan")==0) return 1;
        if (monthName.compareToIgnoreCase("Feb")==0) return 2;
        if (monthName.compareToIgnoreCase("Mar")==0) return 3;
        if (monthName.compareToIgnoreCase("Apr")==0) return 4;
        if (monthName.compareToIgnoreCase("May")==0) return 5;
        if (monthName.compareToIgnoreCase("Jun")==0) return 6;
        if (monthName.compareToIgnoreCase("Jul")==0) return 7;
        if (monthName.compareToIgnoreCase("Aug")==0) return 8;
        if (monthName.compareToIgnoreCase("Sep")==0) return 9;
        if (monthName.compareToIgnoreCase("Oct")==0) return 10;
        if (monthName.compareToIgnoreCase("Nov")==0) return 11;
        if (monthName.compareToIgnoreCase("Dec")==0) return 12;
        return 0;
    }
    public static DateInfo StringToDateInfo(String sDate)
    {
        // date string is of form
        // 1 Aug 2018
        DateInfo di = new DateInfo();
        // "1 Aug 2018" gives day 1, month 8, year 2018.
        String[] parts = sDate.split(" ");
        if (parts.length >= 3) {
            try {
                di.day = Integer.parseInt(parts[0]);
                di.month = monthIndex(parts[1]);
                di.year = Integer.parseInt(parts[2]);
            }
            catch(NumberFormatException e) {}
        }
        else {
            // Text with fewer than three parts, such as an empty string, gives today's date.
            Calendar mcurrentTime = Calendar.getInstance();
            Date currDate = mcurrentTime.getTime();
            // Date counts years from 1900 and months from 0, hence the offsets to get a full year
            // and a 1-based month.
            di.year = currDate.getYear()+1900;
            di.month = currDate.getMonth()+1;
            di.day = currDate.getDate();
        }
        return di;
    }
    /**
     * Any index outside 1 to 12 gives an empty string.
     */
    public static String monthAbbreviation(int monthIndex)
    {
        switch(monthIndex)
        {
            case 1: return "Jan";
            case 2: return "Feb";
            case 3: return "Mar";
            case 4: return "Apr";
            case 5: return "May";
            case 6: return "Jun";
            case 7: return "Jul";
            case 8: return "Aug";
            case 9: return "Sep";
            case 10: return "Oct";
            case 11: return "Nov";
            case 12: return "Dec";
        }
        return "";
    }
    /**
     * Produces the "day Mon year" form that StringToDateInfo reads back, for months 1 to 12.
     */
    public static String DateInfoToString(DateInfo di)
    {
        String dateString = Integer.toString(di.day) + " " + monthAbbreviation(di.month) + " " + Integer.toString(di.year);
        return dateString;
    }
    public static class TimeInfo {
        public int hour;
        public int minute;
    }
    public static TimeInfo StringToTimeInfo(String sTime)
    {
        // time string is of form
        // 13:22
        TimeInfo ti = new TimeInfo();

        // "13:22" gives hour 13 and minute 22. Text without a colon gives the current time, and a
        // bad number leaves the fields from that point on at 0.
        String[] parts = sTime.split(":");
        if (parts.length >= 2) {
            try {
                ti.hour = Integer.parseInt(parts[0]);
                ti.minute = Integer.parseInt(parts[1]);
            }
            catch(NumberFormatException e) {}
        }
        else {
            Calendar mcurrentTime = Calendar.getInstance();
            Date currTime = mcurrentTime.getTime();
            // getHours counts 0 to 23, so the current time is on the 24-hour clock.
            ti.hour = currTime.getHours();
            ti.minute = currTime.getMinutes();
        }
        return ti;
    }
    public static String TimeInfoToString(TimeInfo ti)
    {
        // Both fields are zero-padded to two digits, so hour 9 and minute 5 give "09:05".
        String timeString = String.format("%02d",ti.hour) + ":" + String.format("%02d",ti.minute);
        return timeString;
    }
    public static String getCurrentTimestamp()
    {
        // The fields are zero-padded and fixed width and HH is the 24-hour clock, so these
        // local-time stamps sort as text in time order.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        java.util.Calendar cal = java.util.Calendar.getInstance();
        return dateFormat.format(cal.getTime());

    }
    /**
     * Returns the app's external files path plus "/CustomDataRecorder/Photos", followed by "/" and
     * the form's name when that name is not empty. The folder is created if it is missing.
     */
    public static String getPhotoDir(Context baseCon,long formID)
    {
        String PhotoDir = baseCon.getExternalFilesDir(null).getAbsolutePath() + "/CustomDataRecorder/Photos";
        MySQLiteHelper dbHelper = new MySQLiteHelper(baseCon);
        Form form = dbHelper.getForm(formID);
        // A form id unknown to MySQLiteHelper shows a Toast and returns an empty string, so
        // callers must check for "" before building file paths.
        if (form==null)
        {
            Toast.makeText(baseCon, "Invalid form", Toast.LENGTH_LONG).show();
            return "";
        }
        String photodir = form.getName();
        if (!photodir.isEmpty())
            PhotoDir += "/" + photodir;
        File dPhotoDir = new File(PhotoDir);
        // mkdirs also creates any missing parent folders along the path.
        if (!dPhotoDir.exists())
            dPhotoDir.mkdirs();
        return PhotoDir;
    }

}
