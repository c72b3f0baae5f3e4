/*
 * Static helpers for building share text and for measuring or parsing dates. A static initializer
 * fills a map from two-letter region codes to dial-code digits, which getDialCode reads.
 * buildShareMessage assembles a localized header, an optional tagged block of caller text and the
 * footer from buildFooter, which reads counters from MainActivity.prefs. getDateFormats builds a
 * cached list of SimpleDateFormat candidates from every available locale on first use. As a side
 * effect it records am/pm symbols in amPmSymbols, and both collections are public static state
 * shared by all callers.
 */
package app.util.text;

import android.os.Build;

import com.tallezo.xeroand.MainActivity;
import com.tallezo.xeroand.R;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ShareTextUtils {

    /**
     * Keys are upper-case two-letter region codes and values are digits with no leading plus sign;
     * lookups are case-sensitive.
     */
    static public Map<String, String> countryDialCodes;
    /**
     * Filled only by getDateFormats and empty until its first call; the field is then replaced by
     * a new list.
     */
    static public List<SimpleDateFormat> formatosFecha = new ArrayList<>();
    /**
     * Maps each am/pm string to the DateFormatSymbols of the first locale, in getAvailableLocales
     * order, that produced it; filled as a side effect of getDateFormats.
     */
    static public Map<String, DateFormatSymbols> amPmSymbols = new HashMap<>();

    static {
        // A key put twice keeps only its last value, because HashMap.put replaces the earlier
        // entry: AZ ends as 994, CY as 357 and MD as 373. Several keys also share one value, such
        // as CA and US.
        countryDialCodes = new HashMap<>();
        countryDialCodes.put("AC", "247");
        countryDialCodes.put("AD", "376");
        countryDialCodes.put("AE", "971");
        countryDialCodes.put("AF", "93");
        countryDialCodes.put("AG", "1268");
        countryDialCodes.put("AI", "1264");
        countryDialCodes.put("AL", "355");
        countryDialCodes.put("AM", "374");
        countryDialCodes.put("AN", "599");
        countryDialCodes.put("AO", "244");
        countryDialCodes.put("AR", "54");
        countryDialCodes.put("AS", "1684");
        countryDialCodes.put("AT", "43");
        countryDialCodes.put("AU", "61");
        countryDialCodes.put("AW", "297");
        countryDialCodes.put("AX", "35818");
        countryDialCodes.put("AZ", "37497");
        countryDialCodes.put("AZ", "994");
        countryDialCodes.put("BA", "387");
        countryDialCodes.put("BB", "1246");
        countryDialCodes.put("BD", "880");
        countryDialCodes.put("BE", "32");
        countryDialCodes.put("BF", "226");
        countryDialCodes.put("BG", "359");
        countryDialCodes.put("BH", "973");
        countryDialCodes.put("BI", "257");
        countryDialCodes.put("BJ", "229");
        countryDialCodes.put("BM", "1441");
        countryDialCodes.put("BN", "673");
        countryDialCodes.put("BO", "591");
        countryDialCodes.put("BR", "55");
        countryDialCodes.put("BS", "1242");
        countryDialCodes.put("BT", "975");
        countryDialCodes.put("BW", "267");
        countryDialCodes.put("BY", "375");
        countryDialCodes.put("BZ", "501");
        countryDialCodes.put("CA", "1");
        countryDialCodes.put("CC", "61");
        countryDialCodes.put("CD", "243");
        countryDialCodes.put("CF", "236");
        countryDialCodes.put("CG", "242");
        countryDialCodes.put("CH", "41");
        countryDialCodes.put("CI", "225");
        countryDialCodes.put("CK", "682");
        countryDialCodes.put("CL", "56");
        countryDialCodes.put("CM", "237");
        countryDialCodes.put("CN", "86");
        countryDialCodes.put("CO", "57");
        countryDialCodes.put("CR", "506");
        countryDialCodes.put("CS", "381");
        countryDialCodes.put("CU", "53");
        countryDialCodes.put("CV", "238");
        countryDialCodes.put("CX", "61");
        countryDialCodes.put("CY", "90392");
        countryDialCodes.put("CY", "357");
        countryDialCodes.put("CZ", "420");
        countryDialCodes.put("DE", "49");
        countryDialCodes.put("DJ", "253");
        countryDialCodes.put("DK", "45");
        countryDialCodes.put("DM", "1767");
        countryDialCodes.put("DO", "1809");
        countryDialCodes.put("DZ", "213");
        countryDialCodes.put("EC", "593");
        countryDialCodes.put("EE", "372");
        countryDialCodes.put("EG", "20");
        countryDialCodes.put("EH", "212");
        countryDialCodes.put("ER", "291");
        countryDialCodes.put("ES", "34");
        countryDialCodes.put("ET", "251");
        countryDialCodes.put("FI", "358");
        countryDialCodes.put("FJ", "679");
        countryDialCodes.put("FK", "500");
        countryDialCodes.put("FM", "691");
        countryDialCodes.put("FO", "298");
        countryDialCodes.put("FR", "33");
        countryDialCodes.put("GA", "241");
        countryDialCodes.put("GB", "44");
        countryDialCodes.put("GD", "1473");
        countryDialCodes.put("GE", "995");
        countryDialCodes.put("GF", "594");
        countryDialCodes.put("GG", "44");
        countryDialCodes.put("GH", "233");
        countryDialCodes.put("GI", "350");
        countryDialCodes.put("GL", "299");
        countryDialCodes.put("GM", "220");
        countryDialCodes.put("GN", "224");
        countryDialCodes.put("GP", "590");
        countryDialCodes.put("GQ", "240");
        countryDialCodes.put("GR", "30");
        countryDialCodes.put("GT", "502");
        countryDialCodes.put("GU", "1671");
        countryDialCodes.put("GW", "245");
        countryDialCodes.put("GY", "592");
        countryDialCodes.put("HK", "852");
        countryDialCodes.put("HN", "504");
        countryDialCodes.put("HR", "385");
        countryDialCodes.put("HT", "509");
        countryDialCodes.put("HU", "36");
        countryDialCodes.put("ID", "62");
        countryDialCodes.put("IE", "353");
        countryDialCodes.put("IL", "972");
        countryDialCodes.put("IM", "44");
        countryDialCodes.put("IN", "91");
        countryDialCodes.put("IO", "246");
        countryDialCodes.put("IQ", "964");
        countryDialCodes.put("IR", "98");
        countryDialCodes.put("IS", "354");
        countryDialCodes.put("IT", "39");
        countryDialCodes.put("JE", "44");
        countryDialCodes.put("JM", "1876");
        countryDialCodes.put("JO", "962");
        countryDialCodes.put("JP", "81");
        countryDialCodes.put("KE", "254");
        countryDialCodes.put("KG", "996");
        countryDialCodes.put("KH", "855");
        countryDialCodes.put("KI", "686");
        countryDialCodes.put("KM", "269");
        countryDialCodes.put("KN", "1869");
        countryDialCodes.put("KP", "850");
        countryDialCodes.put("KR", "82");
        countryDialCodes.put("KW", "965");
        countryDialCodes.put("KY", "1345");
        countryDialCodes.put("KZ", "7");
        countryDialCodes.put("LA", "856");
        countryDialCodes.put("LB", "961");
        countryDialCodes.put("LC", "1758");
        countryDialCodes.put("LI", "423");
        countryDialCodes.put("LK", "94");
        countryDialCodes.put("LR", "231");
        countryDialCodes.put("LS", "266");
        countryDialCodes.put("LT", "370");
        countryDialCodes.put("LU", "352");
        countryDialCodes.put("LV", "371");
        countryDialCodes.put("LY", "218");
        countryDialCodes.put("MA", "212");
        countryDialCodes.put("MC", "377");
        countryDialCodes.put("MD", "373533");
        countryDialCodes.put("MD", "373");
        countryDialCodes.put("ME", "382");
        countryDialCodes.put("MG", "261");
        countryDialCodes.put("MH", "692");
        countryDialCodes.put("MK", "389");
        countryDialCodes.put("ML", "223");
        countryDialCodes.put("MM", "95");
        countryDialCodes.put("MN", "976");
        countryDialCodes.put("MO", "853");
        countryDialCodes.put("MP", "1670");
        countryDialCodes.put("MQ", "596");
        countryDialCodes.put("MR", "222");
        countryDialCodes.put("MS", "1664");
        countryDialCodes.put("MT", "356");
        countryDialCodes.put("MU", "230");
        countryDialCodes.put("MV", "960");
        countryDialCodes.put("MW", "265");
        countryDialCodes.put("MX", "52");
        countryDialCodes.put("MY", "60");
        countryDialCodes.put("MZ", "258");
        countryDialCodes.put("NA", "264");
        countryDialCodes.put("NC", "687");
        countryDialCodes.put("NE", "227");
        countryDialCodes.put("NF", "672");
        countryDialCodes.put("NG", "234");
        countryDialCodes.put("NI", "505");
        countryDialCodes.put("NL", "31");
        countryDialCodes.put("NO", "47");
        countryDialCodes.put("NP", "977");
        countryDialCodes.put("NR", "674");
        countryDialCodes.put("NU", "683");
        countryDialCodes.put("NZ", "64");
        countryDialCodes.put("OM", "968");
        countryDialCodes.put("PA", "507");
        countryDialCodes.put("PE", "51");
        countryDialCodes.put("PF", "689");
        countryDialCodes.put("PG", "675");
        countryDialCodes.put("PH", "63");
        countryDialCodes.put("PK", "92");
        countryDialCodes.put("PL", "48");
        countryDialCodes.put("PM", "508");
        countryDialCodes.put("PR", "1787");
        countryDialCodes.put("PS", "970");
        countryDialCodes.put("PT", "351");
        countryDialCodes.put("PW", "680");
        countryDialCodes.put("PY", "595");
        countryDialCodes.put("QA", "974");
        countryDialCodes.put("RE", "262");
        countryDialCodes.put("RO", "40");
        countryDialCodes.put("RS", "381");
        countryDialCodes.put("RU", "7");
        countryDialCodes.put("RW", "250");
        countryDialCodes.put("SA", "966");
        countryDialCodes.put("SB", "677");
        countryDialCodes.put("SC", "248");
        countryDialCodes.put("SD", "249");
        countryDialCodes.put("SE", "46");
        countryDialCodes.put("SG", "65");
        countryDialCodes.put("SH", "290");
        countryDialCodes.put("SI", "386");
        countryDialCodes.put("SJ", "47");
        countryDialCodes.put("SK", "421");
        countryDialCodes.put("SL", "232");
        countryDialCodes.put("SM", "378");
        countryDialCodes.put("SN", "221");
        countryDialCodes.put("SO", "252");
        countryDialCodes.put("SO", "252");
        countryDialCodes.put("SR", "597");
        countryDialCodes.put("ST", "239");
        countryDialCodes.put("SV", "503");
        countryDialCodes.put("SY", "963");
        countryDialCodes.put("SZ", "268");
        countryDialCodes.put("TA", "290");
        countryDialCodes.put("TC", "1649");
        countryDialCodes.put("TD", "235");
        countryDialCodes.put("TG", "228");
        countryDialCodes.put("TH", "66");
        countryDialCodes.put("TJ", "992");
        countryDialCodes.put("TK", "690");
        countryDialCodes.put("TL", "670");
        countryDialCodes.put("TM", "993");
        countryDialCodes.put("TN", "216");
        countryDialCodes.put("TO", "676");
        countryDialCodes.put("TR", "90");
        countryDialCodes.put("TT", "1868");
        countryDialCodes.put("TV", "688");
        countryDialCodes.put("TW", "886");
        countryDialCodes.put("TZ", "255");
        countryDialCodes.put("UA", "380");
        countryDialCodes.put("UG", "256");
        countryDialCodes.put("US", "1");
        countryDialCodes.put("UY", "598");
        countryDialCodes.put("UZ", "998");
        countryDialCodes.put("VA", "379");
        countryDialCodes.put("VC", "1784");
        countryDialCodes.put("VE", "58");
        countryDialCodes.put("VG", "1284");
        countryDialCodes.put("VI", "1340");
        countryDialCodes.put("VN", "84");
        countryDialCodes.put("VU", "678");
        countryDialCodes.put("WF", "681");
        countryDialCodes.put("WS", "685");
        countryDialCodes.put("YE", "967");
        countryDialCodes.put("YT", "262");
        countryDialCodes.put("ZA", "27");
        countryDialCodes.put("ZM", "260");
        countryDialCodes.put("ZW", "263");
    }

    /**
     * Counts calendar days from start to end inclusive, whatever the argument order. Both times
     * are moved to hour 0 and minute 0 of their day in the default time zone, while seconds and
     * milliseconds stay as they were. Two times on the same day give 1, and times on neighbouring
     * days give 2.
     */
    static public long daysBetween(Date startDate, Date endDate) {
        Calendar sDate = Calendar.getInstance();
        sDate.setTime(startDate);
        sDate.set(Calendar.HOUR_OF_DAY, 0);
        sDate.set(Calendar.MINUTE, 0);

        Calendar eDate = Calendar.getInstance();
        eDate.setTime(endDate);
        eDate.set(Calendar.HOUR_OF_DAY, 0);
        eDate.set(Calendar.MINUTE, 0);

        long daysBetween;
        // Math.abs makes argument order irrelevant. Rounding to whole days absorbs the seconds
        // left in each time and an hour gained or lost to daylight saving.
        long datediff = Math.abs(sDate.getTimeInMillis() - eDate.getTimeInMillis());

        daysBetween = Math.round((double) datediff / TimeUnit.DAYS.toMillis(1));

        // Adding one makes the count include both end days: a difference of 2 whole days returns
        // 3.
        return daysBetween + 1;
    }

    /**
     * Builds the text placed in a share from the localized header resource plus a newline. Only
     * when textoEspecial is non-empty does it add a blank line, a second resource string, a dashed
     * divider and a tagged copy of textoEspecial; the footer always comes last. A null
     * textoEspecial throws NullPointerException at the first equals call.
     */
    static public String buildShareMessage(MainActivity main, String textoEspecial) {

        String titulo = main.getApplicationContext().getResources().getString(R.string.el_chat_seleccionado_no_tiene_el_formato_esperado);
        titulo += "\n";
        // The WA tag is used only when main.fromShare is true; a non-empty text without that flag
        // takes the TXT branch instead.
        if (!textoEspecial.equals("") && main.fromShare) {
            titulo += "\n";
            titulo += main.getApplicationContext().getResources().getString(R.string.mensajes_de_documento_de_texto);
            titulo += "\n\n-----------------------";
            titulo += "\nWA ";
            titulo += textoEspecial;
        } else if (!textoEspecial.equals("")) {
            // Swaps the Spanish and English wording for chat into file. The replace calls change
            // nothing when the resource text lacks those exact phrases, for example in other
            // languages.
            titulo = titulo.replace("chat seleccionado", "fichero seleccionado");
            titulo = titulo.replace("selected chat", "selected file");
            titulo += "\n";
            titulo += main.getApplicationContext().getResources().getString(R.string.mensajes_de_documento_de_texto);
            titulo += "\n\n-----------------------";
            titulo += "\nTXT ";
            titulo += textoEspecial;
        }

        // With an empty textoEspecial the result is just the header, one newline and the footer.
        return titulo + buildFooter();
    }

    /**
     * Returns the digits for an exact key match, or an empty string for an unknown, lower-case or
     * null code; for example US gives 1 while us gives an empty string.
     */
    static public String getDialCode(String countryCode) {
        String r = countryDialCodes.get(countryCode);
        return (r == null) ? "" : r;
    }

    /**
     * Returns at most the first i characters, so truncate of abcdef with 3 gives abc. A string of
     * length i or less comes back unchanged, and any negative i makes substring throw
     * StringIndexOutOfBoundsException.
     */
    static public String truncate(String s, int i) {
        if (s.length() > i)
            s = s.substring(0, i);
        return s;
    }

    /**
     * Builds the list only while it is empty and later returns the same cached list, not a copy,
     * so changes a caller makes are seen by every caller. Patterns containing the letter a go to
     * the front, while other locale patterns and stripped 24-hour variants follow in locale order.
     * After them come the default locale's pattern, two fixed patterns and the default-locale
     * format instance.
     */
    static public List<SimpleDateFormat> getDateFormats() {
        if (formatosFecha.size() == 0) {
            // Patterns are gathered as strings first so that contains can drop duplicates before
            // any SimpleDateFormat is created.
            ArrayList<String> formatos = new ArrayList<>();
            for (Locale locale : Locale.getAvailableLocales()) {
                DateFormatSymbols dfs = new DateFormatSymbols(locale);
                for (String ampm : dfs.getAmPmStrings()) {
                    if (!amPmSymbols.containsKey(ampm)) {
                        amPmSymbols.put(ampm, dfs);
                    }
                }
                String formato = ((SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, locale)).toPattern();
                // Commas are removed from the short date-time pattern; a pattern such as M/d/yy,
                // h:mm a becomes M/d/yy h:mm a.
                String formatoRec = formato.replace(",", "");
                if (!formatos.contains(formatoRec)) {
                    // Any a in the pattern, including one inside quoted literal text, sends it to
                    // index 0, so 12-hour patterns found later end up ahead of ones found earlier.
                    if (formatoRec.contains("a")) {
                        formatos.add(0, formatoRec);
                    } else {
                        formatos.add(formatoRec);
                    }
                }

                // Variante en formato de 24 horas sin texto AM/PM
                formatoRec = formatoRec.replace("h", "H");
                // Keeps only d, M, y, H, m, whitespace, colon, slash, dot and hyphen, which drops
                // the a marker, seconds, quotes and any other letters.
                formatoRec = formatoRec.replaceAll("[^dMyHm\\s\\:\\/\\.\\-]", "");
                // Replaces the trailing run of non-letter characters, and any run of two or more
                // whitespace characters, with one space; the trim that follows removes the space
                // at the end. Trace: M/d/yy h:mm a becomes M/d/yy H:mm a, then M/d/yy H:mm
                // followed by a space after the filter, and finally M/d/yy H:mm.
                formatoRec = formatoRec.replaceAll("[^\\p{L}]*$|[\\s]{2,}", " ");
                formatoRec = formatoRec.trim();
                // A 24-hour result equal to a pattern already collected, such as one from a locale
                // that already uses H, is not added again.
                if (!formatos.contains(formatoRec)) {
                    formatos.add(formatoRec);
                }

            }

            // The default locale's pattern is kept unstripped, commas included, and the format
            // instance itself is also appended at the very end.
            SimpleDateFormat format = ((SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, Locale.getDefault()));
            // Agrega el formato local al final
            String formatoLocalPatron = format.toPattern();
            if (!formatos.contains(formatoLocalPatron)) {
                formatos.add(formatoLocalPatron);
            }
            // SimpleDateFormat built from a bare pattern uses the default locale's symbols, so
            // month names and am/pm text follow the default locale whichever locale supplied the
            // pattern.
            formatosFecha = new ArrayList<>();
            for (String formatoString : formatos) {
                formatosFecha.add(new SimpleDateFormat(formatoString));
            }

            // These two fixed time-first patterns are appended after every locale-derived one on
            // each build.
            formatosFecha.add(new SimpleDateFormat("HH:mm dd/MM/yy"));
            formatosFecha.add(new SimpleDateFormat("HH:mm dd/MM/yyyy"));
            formatosFecha.add(format);
        }

        return formatosFecha;
    }

    /**
     * Builds the footer from a divider, the app name line with a dot-separated days and counter
     * suffix, and today's date in the default locale's short style. The default locale's language
     * and country and the Android release follow, then a closing divider.
     */
    static public String buildFooter() {
        String version = "\n-----------------------";

        version += "\nW-Seen - Tracker and Stat 6.1";

        // Controlar si no se pudo obtener la fecha de instalación
        String diasEjecutado = "";
        // Any exception while reading prefs, such as from a null prefs field, is swallowed and
        // leaves the suffix empty, so the footer is still produced.
        try {
            // A missing key reads as 0, so the day count then measures days since the epoch start.
            long fechaInstalacion = MainActivity.prefs.getLong("fechaInstalacion", 0);
            Date hoy = new Date();
            // The division is done on longs, so partial days are cut off before Math.round sees
            // them; 36 hours after the stored time gives 1.
            long dias = Math.round((hoy.getTime() - fechaInstalacion) / (1000 * 60 * 60 * 24));
            long contadorEstadisticas = MainActivity.prefs.getLong("contadorEstadisticas", 0);
            diasEjecutado += "." + String.valueOf(dias);
            diasEjecutado += "." + String.valueOf(contadorEstadisticas);

        } catch (Exception exec) {
        }
        // The suffix is either empty or has the form .12.345, with the day count first and the
        // contadorEstadisticas value second.
        version += diasEjecutado;
        // Only the date is formatted, with no time, in the default locale's short layout.
        SimpleDateFormat formatDateTime = (SimpleDateFormat) DateFormat.getDateInstance(SimpleDateFormat.SHORT, Locale.getDefault());
        version += "\n";
        version += formatDateTime.format(new Date());
        version += " (";
        // The country part is empty when the default locale has none, which leaves a bare
        // underscore before the closing parenthesis.
        version += Locale.getDefault().getLanguage();
        version += "_";
        version += Locale.getDefault().getCountry();
        version += ") Android ";
        version += Build.VERSION.RELEASE;
        version += "\n-----------------------";
        return version;
    }

}
