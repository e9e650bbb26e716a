/*
 * Collects static helpers used across the package: byte and bit manipulation, hex and C-string
 * conversion, JSON serialization to and from plain Maps and Lists, file and directory deletion,
 * zip extraction, MAC address comparison and formatting, and numeric rounding and unit conversion.
 * The class has no fields, so no call depends on an earlier one. The JSON helpers recurse through
 * each other, so nested Maps and Lists convert at any depth.
 */
package app.print.support;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {
    /**
     * Swaps the two low bytes and drops everything above them; e.g. 0x1234 and 0xAB1234 both
     * become 0x3412.
     */
    public static int swapBytes16(int v)
    {
      int vh = (v & 0xff00) >> 8;
      int vl = (v & 0xff);
      return ((vl << 8) | vh);
    }
    
    /**
     * Reverses all four bytes by swapping each 16-bit half and exchanging the halves, e.g.
     * 0x12345678 becomes 0x78563412. The masks inside swapBytes16 discard the sign bits that the
     * arithmetic shift copies in for negative input.
     */
    public static int reverseBytes(int v) {
        int vh = (v & 0xffff0000) >> 16;
        int vl = (v & 0xffff);
        return (swapBytes16(vl) << 16) | swapBytes16(vh);
    }
    
    /**
     * Returns bit n as 0 or 1. For n = 31 on a negative value the arithmetic shift yields -1,
     * which the negation turns into 1.
     */
    public static Integer getBit(Integer value, Integer n){
        int t = (value & (1<<n)) >> n;
        if(t < 0) t = -t;
        return t;
    }
    
    /**
     * Writes two uppercase hex digits per byte with a space after every fourth byte, e.g. 0A 1B 2C
     * 3D 4E gives "0A1B2C3D 4E". A length that is a multiple of four leaves a trailing space, and
     * null gives an empty string.
     */
    public static String toHexString(byte[] b) {
        if(b == null){
            return "";
        }
        StringBuffer buffer = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++){
            buffer.append(String.format("%02X", b[i] & 0xFF));
            if((i + 1)%4==0){
                buffer.append(" ");
            }
        }
        return buffer.toString();
    }
    
    /**
     * Decodes as UTF-8 up to the first zero byte. Null, empty or undecodable input gives an empty
     * string.
     */
    public static String bytesToCString(byte[] b) {
        String str = "";
        if(b == null || b.length <= 0){
            return "";
        }
        try {
            int len = b.length;
            for(int i = 0; i < b.length; i++){
                if(b[i] == 0){
                    len = i;
                    break;
                }
            }
            str = new String(b, 0, len, "UTF-8");
        } catch (Exception e) {

        }
        return str;
    }
    
    /**
     * Serializes by hand. Nested Maps and Lists recurse, and Strings are quoted and escaped by
     * JSONObject.quote. Any other element is appended through its toString, so numbers and
     * booleans come out bare and a null element as null.
     */
    public static String listToJson(List list){
        if(list == null){
            return "[]";
        }

        StringBuffer buffer = new StringBuffer(32);
        buffer.append("[");
        Integer index = 0;
        Integer count = list.size();
        for(Object obj : list){
            if(obj instanceof Map){
                obj = mapToJson((Map)obj);
            }
            else if(obj instanceof List){
                obj = listToJson((List)obj);
            }
            else if(obj instanceof String){
                obj = JSONObject.quote((String)obj);
            }
            buffer.append(obj);
            if(index != (count - 1)){
                buffer.append(",");
            }
            index++;
        }
        
        buffer.append("]");
        return buffer.toString();
    }
    
    /**
     * Uses the same value rules as listToJson. Every key must be a String because of the cast, and
     * entries come out in the map's iteration order.
     */
    public static String mapToJson(Map map){
        if(map == null){
            return "{}";
        }

        StringBuffer buffer = new StringBuffer(32);
        buffer.append("{");
        Integer index = 0;
        Integer count = map.size();
        for(String key : (Set<String>)map.keySet()){
            Object obj = map.get(key);
            if(obj instanceof Map){
                obj = mapToJson((Map)obj);
            }
            else if(obj instanceof List){
                obj = listToJson((List)obj);
            }
            else if(obj instanceof String){
                obj = JSONObject.quote((String)obj);
            }
            buffer.append(JSONObject.quote(key) + ":" + obj);
            if(index != (count - 1)){
                buffer.append(",");
            }
            index++;
        }
        
        buffer.append("}");
        return buffer.toString();
    }
    
    /**
     * Returns -1 for null or unparsable input, so an actual "-1" cannot be told apart from a
     * failure.
     */
    public static int parseIntOrDefault(String str) {
        int d = -1;
        try {
            d = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            
        }
        return d;
    }

    public static boolean deletePath(String path) {
        File f = new File(path);
        if(!f.exists()){
            return false;
        }
        if(f.isFile()){
            return deleteFile(path);
        }
        return deleteDirectory(path);
    }
    
    /**
     * Deletes children depth-first and stops at the first failure, which can leave the directory
     * partly emptied. It returns true only when the directory itself is finally removed.
     */
    public static boolean deleteDirectory(String path) {
        String pathNew = path;
        if(!pathNew.endsWith(File.separator)){
            pathNew += File.separator;
        }

        File dir = new File(pathNew);
        if (dir.exists() && dir.isDirectory()) {
            
        } else {
            return false;
        }

        boolean flag = true;
        File[] files = dir.listFiles();
        if(files != null){
            for(File f : files){
                if (f.isFile()) {
                    flag = deleteFile(f.getAbsolutePath());
                    if (!flag){
                        break;
                    }
                } else if (f.isDirectory()) {
                    flag = deleteDirectory(f.getAbsolutePath());
                    if (!flag){
                        break;
                    }
                }
            }
        }
        if (!flag){
            return false;
        }

        if (dir.delete()) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns false for a missing path or a directory, so it never removes directories.
     */
    public static boolean deleteFile(String path) {
        boolean flag = false;
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            flag = file.delete();
        }
        return flag;
    }
    
    /**
     * Returns true if anything already exists at the path, including a plain file.
     */
    public static boolean ensureDirectory(String path) {
        File file = new File(path);
        boolean ret = file.exists();
        if(!ret){
            ret = file.mkdirs();
        }
        return ret;
    }
    
    /**
     * Produces 32 uppercase hex characters with the dashes removed.
     */
    public static String generateUuid(){
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }
    
    /**
     * Only 36 and 37 select distinct types; any other code falls back to getDefaultBfaType.
     */
    public static ICConstant.ICBFAType getBfaType(int canIncp){
        ICConstant.ICBFAType incpType = ICConstant.ICBFAType.ICBFATypeWLA36;
        switch(canIncp)
        {
            case 36:
                incpType = ICConstant.ICBFAType.ICBFATypeWLA36;
                break;
            case 37:
                incpType = ICConstant.ICBFAType.ICBFATypeWLA37;
                break;
            default:
                incpType = getDefaultBfaType();
        }
        return incpType;
    }
    
    public static ICConstant.ICBFAType getDefaultBfaType(){
        return ICConstant.ICBFAType.ICBFATypeWLA36;
    }
    
    public static long currentTimeSeconds(){
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Both addresses must have exactly 12 characters once colons are removed; e.g.
     * AA:BB:CC:DD:EE:FF matches both itself and FF:EE:DD:CC:BB:AA.
     */
    public static boolean isSameMacAddress(String mac1, String mac2){
        String s1 = mac1.replaceAll(":", "").toUpperCase();
        String s2 = mac2.replaceAll(":", "").toUpperCase();
        if(s1.length() != 12 || s2.length() != 12){
            return false;
        }
        if(s1.equalsIgnoreCase(s2)){
            return true;
        }
        // also accept the second address in reversed byte order
        int l = s1.length() / 2;
        for(int i = 0; i < l; i++){
            String s11 = s1.substring(i * 2, i * 2 + 2);
            String s22 = s2.substring((l - 1 - i) * 2, (l - 1 - i) * 2 + 2);
            if(!s11.equalsIgnoreCase(s22)){
                return false;
            }
        }
        return true;
    }

    /**
     * Converts nested JSONObjects and JSONArrays into Maps and Lists. An element whose lookup
     * throws is logged and left out, which shifts later elements down one index.
     */
    public static List<Object> jsonArrayToList(JSONArray array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = null;
            try {
                Object childObj = array.get(i);
                if (childObj instanceof JSONObject) {
                    value = jsonObjectToMap((JSONObject) childObj);
                } else if (childObj instanceof JSONArray) {
                    value = jsonArrayToList((JSONArray) childObj);
                } else {
                    value = childObj;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (value != null) {
                list.add(value);
            }
        }
        return list;
    }

    /**
     * A null object gives an empty map, and key order follows HashMap rather than the JSON text.
     */
    public static Map<String, Object> jsonObjectToMap(JSONObject jsonObject) {
        Map<String, Object> map = new HashMap<>();
        if (jsonObject != null) {
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = null;
                try {
                    Object childObj = jsonObject.get(key);
                    if (childObj instanceof JSONObject) {
                        value = jsonObjectToMap((JSONObject) childObj);
                    } else if (childObj instanceof JSONArray) {
                        value = jsonArrayToList((JSONArray) childObj);
                    } else {
                        value = childObj;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (value != null) {
                    map.put(key, value);
                }
            }
        }
        return map;
    }

    public static boolean unzipFile(String zipFileString, String outPathString) {
        // Both paths are refused if they contain "..", and entries whose names contain "../" are
        // skipped below.
        if (!zipFileString.contains("..") && !outPathString.contains("..")) {
            File zipFile = new File(zipFileString);
            if (!zipFile.exists()) {
                return false;
            }
        } else {
            return false;
        }
        try {
            ZipFile unzipFile = new ZipFile(zipFileString);
            Enumeration<? extends ZipEntry> iterator = unzipFile.entries();
            while (iterator.hasMoreElements()) {
                ZipEntry zipEntry = iterator.nextElement();
                String fileName = zipEntry.getName();
                if (fileName.contains("../")) {
                    continue;
                }
                InputStream inputStream = unzipFile.getInputStream(zipEntry);
                String fullName = outPathString + "/" + fileName;
                // Creates the entry's parent directory. For a directory entry such as "a/b/", the
                // parent is "a/b" itself, so the directory gets created and the isDirectory check
                // below skips the entry.
                File file = new File(fullName.substring(0, fullName.lastIndexOf('/')));
                if (!file.exists()) {
                    file.mkdirs();
                }
                File file2 = new File(fullName);
                if (file2.isDirectory()) {
                    continue;
                }
                OutputStream output = new FileOutputStream(fullName);
                byte[] temp = new byte[1024];
                int size = 0;
                // Copies in 1024-byte chunks. Any IOException ends the whole extraction with false
                // and leaves files written so far in place.
                while ((size = inputStream.read(temp)) > 0) {
                    output.write(temp, 0, size);
                }
                inputStream.close();
                output.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Scales by 10^n, truncates toward zero and rounds up when the dropped fraction is at least
     * 0.49, e.g. roundTo(2.5, 0) gives 3. Negative fractions never reach the threshold, so -2.5
     * gives -2. The scaled value must fit in an int.
     */
    public static double roundTo(double value, int n) {
        double needRound = value;
        int po = (int) Math.pow(10, n);
        needRound = needRound * po;
        
        int intPart = (int)needRound;
        double floatPart = needRound - intPart;
        intPart =  floatPart >= 0.49f ? (intPart + 1) : intPart;
        
        return intPart/(po * 1.0);
    }
    
    /**
     * For 10 kg with n = 1, 22.046225 scales to 220.46225. The fraction 0.46 stays below 0.49, so
     * the result is 22.0.
     */
    public static double kilogramsToPounds(double kg, int n) {
        return roundTo(kg * 2.204622507095337f, n);
    }

    /**
     * Uppercases the input and inserts a colon after every two characters, e.g. "aabbccddeeff"
     * becomes "AA:BB:CC:DD:EE:FF". A trailing odd character is dropped. Input shorter than two
     * characters throws, because there is no colon to delete.
     */
    public static String formatMacAddress(String mac){
        String s = mac.replaceAll(":", "").toUpperCase();
        StringBuffer buffer = new StringBuffer(16);
        for(int i = 0, j = s.length() / 2; i < j; i ++){
            buffer.append(s.substring(i * 2, i * 2 + 2));
            buffer.append(":");
        }
        buffer.deleteCharAt(buffer.length() - 1);
        return buffer.toString();
    }

    /**
     * Drops everything after the first decimal, toward zero; e.g. 2.79 gives 2.7 and -2.79 gives
     * -2.7.
     */
    public static double truncateOneDecimal(double value){
        int temp = (int)(value * 10);
        return temp / 10.0d;
    }
}
