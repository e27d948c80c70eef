/*
 * Validates license serials and turns them into a count of days left, with -1 meaning rejected.
 * One decoder reads letter-tagged decimal fields and checks two four-character SHA-1 checksums
 * placed at a position the serial itself gives. The other maps each character to five bits,
 * descrambles them with a key seeded from the first six bits and reads fixed bit fields. Both
 * store a per-serial install date in STORE under the app's files directory, take the earlier of a
 * generation-based and an install-based expiry, and save the serial as current when the result is
 * non-negative.
 */
package com.pridavex.pridavex;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;

public class SERIAL extends AppCompatActivity {

    /**
     * Created lazily by ensure_st, which both validators call before touching storage.
     */
    STORE ST = null;
    Context CTX = null;
    /**
     * Tag letters: in a serial each one is followed by the decimal digits of its field, read by
     * get_value.
     */
    String SERIAL_data_generacji = "A";
    String SERIAL_numer_w_dniu = "B";
    String SERIAL_liczba_dni_waznosci = "C";
    String SERIAL_liczba_dni_aktualizacji = "D";
    String SERIAL_liczba_stanowisk_windows = "E";
    String SERIAL_liczba_stanowisk_serwer = "F";
    String SERIAL_produkt = "G";
    String SERIAL_admin = "H";
    String SERIAL_liczba_stanowisk_android = "K";
    String SERIAL_typ_licencji = "L";

    /**
     * The value after this tag is the index where the eight checksum characters start.
     */
    String SERIAL_dlugosc_opisu = "Z";

    /**
     * Appended to the text before hashing in both checksum checks of pridavex_validate.
     */
    String SERIAL_krzaki = "sdsdkjhsdfkjahksdh";

    public SERIAL(Context nCTX){
        CTX = nCTX;
        ensure_st();
    }

    public void ensure_st(){
        if(ST == null) {
            String rootdir = CTX.getFilesDir().getAbsolutePath();
            ST = new STORE(rootdir);
        }
    }
    /**
     * Falls back to a built-in trial serial when nothing, or an empty value, is stored.
     */
    public String read_serial_from_store(){
        String res = "";
        res = ST.getValueString("current_serial");
        if((res==null)||(res.isEmpty()))res = "TRIAL-372C-C123-A201-8022-8B0C-4096-D30K-1G1H-1Z5";
        res = res.trim();
        return res;
    }

    /**
     * Takes the last occurrence of the tag, so a later copy of the letter shadows an earlier one,
     * then collects the digits right after it up to the first non-digit. For example "X12Y345"
     * with tag "Y" gives "345", and a tag followed by a letter gives "".
     */
    public String get_value(String sser1, String ss1){
        int qq,ww;
        String res = "";
        try{
            sser1.toUpperCase();
            ss1.toUpperCase();
            qq = sser1.lastIndexOf(ss1);
            if(qq<0)return "";
            if (ss1.equals(SERIAL_dlugosc_opisu)){
                // The length tag is accepted only with at most four characters after it, so it
                // must sit at the very end.
                if(sser1.length()-qq>5)return "";
            }
            for (ww = qq+1; ww<sser1.length(); ww++){
                if ((sser1.charAt(ww)>='0')&&(sser1.charAt(ww)<='9')){
                    res += Character.toString(sser1.charAt(ww));
                }else break;
            }
        } catch(Exception e){
            Log.d("!! SERIAL get_value1 e", e.getMessage());
            return "";
        }
        return res;
    }

    /**
     * A missing or non-numeric field makes parseInt throw, which is logged and yields 0.
     */
    public int get_value_int(String ss, String typ1){
        int tt = 0;
        try{
            String ttS = get_value(ss,typ1);
            tt = Integer.parseInt(ttS);

        }catch(Exception e){
            Log.d("!! SERIAL get_value2 e", e.getMessage());
        }
        return tt;
    }
    /**
     * Strips everything but digits before parsing, so "2024-03-05" becomes "20240305"; a parse
     * failure returns null.
     */
    Date string_to_date(String ds){
        try{
            ds = ds.replaceAll("[^0-9]","");
            DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            Date d = (Date)formatter.parse(ds);
            return d;
        }catch(Exception e){
            Log.d("!! SERIAL string_to_date error", e.getMessage());
        }
        return null;
    }

    public Date addDays(Date d1, int dni) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d1);
        cal.add(Calendar.DATE, dni);
        return cal.getTime();
    }
    /**
     * Whole days between the dates, truncated toward zero: 1.9 days gives 1 and -0.5 gives 0.
     */
    public int subDates(Date d1, Date d2){
        double ile_dni = (double)(d1.getTime()-d2.getTime())/(double)(24*60*60*1000);
        return (int)ile_dni;
    }

    /**
     * Two lowercase hex digits per byte, so a 20-byte SHA-1 digest becomes 40 characters.
     */
    private String byteArray2Hex(final byte[] hash) {
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }
    public String SHAsum(byte[] data){
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-1");
            final byte[] hash = digest.digest(data);
            return byteArray2Hex(hash);
        } catch (Exception e) {
            return "";
        }
    }
    /**
     * Each char becomes its low byte followed by a zero byte, so "AB" hashes the bytes 41 00 42
     * 00. The hex result is uppercased to match the uppercased serial.
     */
    public String sha1string(String ss){
        byte[] dd = new byte[ss.length()*2];
        for(int i = 0;i<ss.length();i++){
            dd[i*2] = (byte)ss.charAt(i);
            dd[i*2+1] = 0;
        }
        return SHAsum(dd).toUpperCase();
    }
    /**
     * Returns the days left, or -1 on a bad checksum, a zero station count, an unreadable install
     * date or any exception.
     */
    public int pridavex_validate(String sser1) {
        int res = -1;
        String sss4;
        String sss;
        try{
            ensure_st();
            if(sser1.isEmpty()){
                sser1 = read_serial_from_store();
            }
            sser1 = sser1.toUpperCase();
            String sser = sser1;
            // Positions are counted on the serial with separators removed, while sser keeps the
            // dashes for storing.
            sser1 = sser1.replaceAll("[^A-Za-z0-9]", "");

            int dlugosc_opisu = get_value_int(sser1,SERIAL_dlugosc_opisu);

            // With the length field n, characters n..n+3 hold the first checksum and n+4..n+7 the
            // second.
            sss = sser1.substring(dlugosc_opisu);
            sss4 = sss.substring(0,4);
            sss = sss.substring(4,8);

            // The first checksum covers the whole serial except its own four characters, second
            // checksum included.
            String ss = sser1.substring(0,dlugosc_opisu)+sser1.substring(dlugosc_opisu+4);
            ss = ss + SERIAL_krzaki;

            String ssa = sha1string(ss);
            ssa = ssa.substring(0,4);

            // The second checksum covers only what follows both checksum blocks.
            String ss3 = sser1.substring(dlugosc_opisu+8);
            ss3 = ss3 + SERIAL_krzaki;
            String ss3a = sha1string(ss3);
            ss3a = ss3a.substring(0,4);

            Date dzis = new Date();

            if(!sss4.equals(ssa))return -1;
            if(!sss.equals(ss3a))return -1;

            DateFormat do_format = new SimpleDateFormat("yyyyMMdd");
            String dzissk = do_format.format(dzis);

            int liczba_stanowisk = get_value_int(sser1,SERIAL_liczba_stanowisk_android);
            // A missing K field parses as 0 and rejects the serial.
            if(liczba_stanowisk==0){
                return -1;
            }

            // The first validation that passes the checksums records today as the install date.
            // Later calls reuse it, so the install-based expiry counts from that first day.
            String dzisski = ST.getValueString(sser1+"install_date");
            if(dzisski.isEmpty()){
                ST.setValue(sser1+"install_date", dzissk);
                dzisski = dzissk;
            }

            int liczba_dni_waznosci = get_value_int(sser1,SERIAL_liczba_dni_waznosci);
            int liczba_dni_aktualizacji = get_value_int(sser1,SERIAL_liczba_dni_aktualizacji);

            Date instdate = string_to_date(dzisski);
            if(instdate==null)return -1;
            // One expiry is the A date plus C days; the other is the install date plus D days.
            Date expdate1 = string_to_date(get_value(sser1, SERIAL_data_generacji));
            expdate1 = addDays(expdate1, liczba_dni_waznosci);
            Date expdate2 = addDays(instdate, liczba_dni_aktualizacji);

            // the earlier of the two expiry dates applies
            Date DDD = expdate1;
            if(!expdate2.after(DDD))DDD = expdate2;

            // With the expiry at midnight today and the clock at noon, -0.5 truncates to 0 and the
            // result is 1. An expiry one day earlier gives -1.5, truncated to -1, so the result is
            // 0, which still passes.
            res = subDates(DDD,dzis)+1;
            if(res >= 0){
                ST.setValue("current_serial", sser);
            }
            return res;

        }catch(Exception e){
            Log.d("!! SERIAL general e", e.getMessage());
            return -1;
        }
    }
    /**
     * Reads len bits least significant first, so bits 1,0,1 give 5. Returns 0 if the range goes
     * past bit 160.
     */
    public static long arcabit_reBits(byte[] bits, int offset, int len){
        long res = 0;
        long x = 1;
        if(offset+len>(32*5)) return 0;
        while((len--)>0){
            res += ((bits[offset++] & 0xffffffffL) * x & 0xffffffffL);
            res = res & 0xffffffffL;
            x = (x * 2)&0xffffffffL;
        }
        return res;
    }
    public int __arcabit_validate(String sser1) {
        int res = -1;
        try{
            ensure_st();
            if(sser1.isEmpty()){
                sser1 = read_serial_from_store();
            }
            sser1 = sser1.toUpperCase();
            int cnt = 0;
            int rollbits = 0;
            long roll = 0;

            int i, k;
            byte[] bb = new byte[32*16];
            // Each character's index in this 32-symbol alphabet yields five bits, least
            // significant first; characters not in it, such as dashes, are skipped.
            String SB = "23456789WERTYUIPASDFGHJKLZXCVBNM";
            sser1 = sser1.toUpperCase();
            long index = 0;
            for(i = 0; i<sser1.length(); i++){
                // Exactly 160 bits, from 32 symbols, are decoded; fewer make the method return -1.
                if(cnt>=(32*5))break;
                index = SB.indexOf(sser1.charAt(i));
                if(index>=0){
                    for(k = 0;k<5;k++){
                        // the first 6 bits form the seed of the descrambling key
                        if(rollbits<6){
                            if(index%2 == 1)roll += (long)(1<<rollbits);
                            roll = roll & 0xffffffffL;
                            rollbits++;
                        }
                        bb[cnt++] = (byte)((index%2==1)?1:0);
                        index = index>>>1;
                    }
                }
            }
            if(cnt<(32*5)){
                return res;
            }
            // A zero seed becomes 17, and the key is the seed times a constant modulo 2^32.
            if (roll==0)roll=17;
            long xor;
            xor = (roll*(-130661087L))&0xffffffffL;

            xor = xor&0xffffffffL;
            int b,xorbit;
            long checksum = 0;
            long multi = 123571;
            // The seed bits stay as they are. Every later bit is XORed with key bit i mod 32 and
            // adds (bit+1)*multi to the checksum, and multi then becomes multi*3+1 modulo 2^32.
            for(i = rollbits;i<cnt;i++){
                xorbit = (int)((xor>>>(i%32))&1);
                b = (int)((((bb[i]) & 0xffffffffL)^xorbit) & 0xffffffffL);
                if(b==0)bb[i] = 0; else bb[i] = 1;
                long tt = (((long)(b+1)) * multi)&0xffffffffL;
                checksum += tt;
                checksum = checksum & 0xffffffffL;
                multi = (multi*3)&0xffffffffL;
                multi = (multi+1)&0xffffffffL;
                multi = multi&0xffffffffL;
            }
            // The checksum modulo 64 must equal the six seed bits.
            long rcheckval = (checksum&0xffffffffL)%(64);
            long rcheck = arcabit_reBits(bb,0,6);
            if((int)rcheck != (int)rcheckval)return -1;
            long Days = arcabit_reBits(bb,18,13);
            long DaysUp = arcabit_reBits(bb,31,12);
            long DaysUpInst = arcabit_reBits(bb,43,12);
            String ss;
            ss = Long.toString(Days);
            ss = Long.toString(DaysUp);
            ss = Long.toString(DaysUpInst);
            // A nonzero 11-bit field at 124, or a 6-bit value of 0x14 or 0x11 at 55, sets serv. A
            // serial with bit 2 of the field at 139 set is rejected unless serv is set.
            boolean serv = (arcabit_reBits(bb,124,11)>0);
            long compu = arcabit_reBits(bb,55,6);
            if((compu == 0x14)||(compu==0x11))serv = true;
            long fff = arcabit_reBits(bb,139,10);
            boolean nveng = ((fff&4)==0);
            if(!nveng && !serv)return -1;

            Date dzis = new Date();

            DateFormat do_format = new SimpleDateFormat("yyyyMMdd");
            String dzissk = do_format.format(dzis);

            String dzisski = ST.getValueString(sser1+"install_date");
            if(dzisski.isEmpty()){
                ST.setValue(sser1+"install_date", dzissk);
                dzisski = dzissk;
            }

            Date instdate = string_to_date(dzisski);
            if(instdate==null)return -1;

            String datagen = get_value(sser1, SERIAL_data_generacji);

            // Fixed base date for the generation-based expiry; the deprecated constructor takes
            // year minus 1900 and a zero-based month.
            Date d2005 = new Date(2005-1900,5,30);
            Date expdate1 = addDays(d2005, (int)Days);
            expdate1 = addDays(expdate1, (int)DaysUp);
            Date expdate2 = addDays(instdate, (int)DaysUpInst);

            // the earlier of the two expiry dates applies
            Date DDD = expdate1;
            if(!expdate2.after(DDD))DDD = expdate2;

            res = subDates(DDD,dzis)+1;
            if(res >= 0){
                // Stores the uppercased serial with its dashes, as entered.
                ST.setValue("current_serial", sser1);
            }

            return res;
        }catch(Exception e){
            Log.d("!! SERIAL general e", e.getMessage());
            return -1;
        }
    }
    /**
     * Only a result of exactly -1 triggers the fallback to the built-in serial; other results are
     * returned as they are.
     */
    public int arcabit_validate(String serial){
        int a;
        a = __arcabit_validate(serial);
        if(a!=-1)return a;
        a = __arcabit_validate("9JLM-UWN8-VLNJ-NFPV-CTDP-NSPP-ZNZ9-VB7Z");
        return a;
    }
    /**
     * Uses only the letter-tagged scheme.
     */
    public int validate(String serial){
        int a;
        a = pridavex_validate(serial);
        return a;
    }
}
