/*
 * Static checks for user-supplied profile and contact fields. Each text check first tests for null
 * and a length range, then requires the whole string to match a regular expression. The numeric
 * checks parse the string and test a range. Age and Birthday compare a millisecond timestamp with
 * the current clock. Country filters its input before looking it up in the countryCode table, and
 * gives 0 on any failure.
 */
package su.prineno.app.stations;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import su.prineno.app.stations.tool.Tool;

public class Validator {
    static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Pairs of a country code and a numeric id, both held as strings. countryToID parses the
     * second element of the first pair whose code equals its input.
     */
    static final String[][] countryCode = {{"RU","1"},{"UA","2"},{"US","3"},{"DZ","7"},{"AR","14"},{"AM","15"},{"AU","17"},{"AT","18"},{"AZ","19"},{"BY","24"},{"BE","25"},{"BR","35"},{"BG","38"},{"KH","41"},{"CA","43"},{"CL","48"},{"CN","49"},{"HR","59"},{"CY","62"},{"CZ","63"},{"DK","64"},{"DO","67"},{"EC","68"},{"EG","69"},{"EE","73"},{"FI","78"},{"FR","79"},{"GE","85"},{"DE","86"},{"GR","89"}};
    public static final short min_height = 140;
    public static final short max_height = 250;
    public static final short min_weight = 40;
    public static final short max_weight = 200;

    /**
     * A 365-day year in milliseconds, which is 31,536,000,000. The 1000L literal keeps the product
     * in long arithmetic. Leap days are not counted, so the 16 and 80 year limits fall a few days
     * short of calendar years.
     */
    public static final long year = 1000L * 60 * 60 * 24 * 365;
    public static final long min_age = year * 16;
    public static final long max_age = year * 80;

    public static boolean description(String text){
        return (text != null && text.length() >= 5 && text.length() <= 100 && text.matches("^[ A-Za-zА-Яа-я0-9,.]*"));
    }
    public static boolean phone(String text){
        return (text != null && text.length() >= 5 && text.length() <= 15 && text.matches("^[0-9+]*"));
    }
    public static boolean Email(String email){
        if (email != null && email.length() >= 5 && email.length() <= 50) {
            // The pattern is compiled anew on each call, and only a whole-string match counts.
            Pattern pattern = Pattern.compile(EMAIL_PATTERN);
            Matcher matcher = pattern.matcher(email);
            if(matcher.matches()) return true;
        }
        return false;
    }
    public static boolean Comment(String str_comment) {
        return (str_comment != null && str_comment.length() >= 3 && str_comment.length() <= 200 && str_comment.matches("^[ A-Za-zА-Яа-я,.!:()\n]*"));
    }
    public static boolean Pass(String pass) {
        return (pass != null && pass.length() >= 5 && pass.length() <= 32 && pass.matches("^[_A-Za-z0-9-!]*"));
    }
    public static boolean Gender(String gender) {
        if (gender != null){
            try {
                // parseInt does not trim, so " 1" or "1.0" throw and give false. Only the values 1
                // and 2 pass.
                int g = Integer.parseInt(gender);
                return (g == 1 || g == 2);
            } catch (NumberFormatException e){
                return false;
            }
        }
        return false;
    }
    public static boolean Age(long birthday){
        // A value of 0 is rejected outright, and a future timestamp gives a negative delta and
        // fails. Both bounds are inclusive here, unlike in Birthday.
        if (birthday != 0){
            long delta = System.currentTimeMillis() - birthday;
            return (delta >= min_age && delta <= max_age);
        }
        return false;
    }
    public static boolean Name(String name) {
        return (name != null && name.length() >= 3 && name.length() <= 100 && name.matches("^[ A-Za-zА-Яа-я0-9-]*"));
    }
    public static boolean City(String hex){
        if (hex != null) {
            // Passes only when Tool.toByte turns the hex text into a non-null array of exactly 12
            // bytes.
            byte[] geo_data = su.prineno.app.stations.tool.Tool.toByte(hex);
            if (geo_data != null && geo_data.length == 12) return true;
        }
        return false;
    }
    public static int Country(String country) {
        // Accepts 2 to 4 characters made of spaces and ASCII letters. Lowercase input passes this
        // test but matches no table code, so "ru" gives 0.
        return (country != null && country.length() > 1 && country.length() < 5 && country.matches("^[ A-Za-z]*")) ? countryToID(country) : 0;
    }
    /**
     * The match is exact and case-sensitive. An unknown code gives 0, which no table entry uses.
     */
    public static int countryToID(String code){
        int cid = 0;
        for (int c = 0; c < countryCode.length; c++)
            if (countryCode[c][0].equals(code)){
                cid = Integer.parseInt(countryCode[c][1]);
                break;
            }
        return cid;
    }
    public static boolean Birthday(String str_birthday){
        long birthday;
        try {
            // A null or non-numeric string makes parseLong throw NumberFormatException, so both
            // cases give false.
            birthday = Long.parseLong(str_birthday);
        } catch (NumberFormatException e){ return false; }
        long age_delta = System.currentTimeMillis() - birthday;
        // The bounds are exclusive here: a delta of exactly 16 or 80 years fails, whereas Age
        // accepts it.
        if (age_delta > min_age && age_delta < max_age)
            return true;
        return false;
    }
}
