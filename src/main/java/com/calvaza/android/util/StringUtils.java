package com.calvaza.android.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * StringUtils class is responsible for checking string data type.It,s convert from string to number bases
 * data type
 *
 */
 public class StringUtils {

	/**
	 * This method check String data type must be not null.
	 * @param str
	 * @return final string value
	 */
 	public static String checkString(String str)  {
		// Null becomes "", so callers never receive null.
		String finalValue = "";
		
		if(str!=null){
			finalValue  = str;
		}
		
		return finalValue;
	}

    /**
     * This method check String value must be not null.
     * @param str
     * @return float value
     */
        public static float getFloat(String str){
        // Null, empty or unparsable input all give 0, so 0 is also returned for bad input. getInt
        // and getLong behave the same.
        float fValue = 0;
        try{
            if (str!=null && !str.equalsIgnoreCase("")){
                fValue =  Float.parseFloat(str);
            }
        }catch (Exception e) {
            LogUtils.errorLog("StringUtils", "Error occured while getFloat" + e);
        }
        return fValue;
    }

	/**
	 * This method check String data type must be not null.
	 * @param str
	 * @return int value
	 */
 	public static int getInt(String str)  {
		int iValue = 0;
		try{
			if (str!=null && !str.equalsIgnoreCase("")){
				iValue =  Integer.parseInt(str);
			}
		}catch (Exception e) {
            LogUtils.errorLog("StringUtils", "Error occured while getInt" + e);
		}
		
		return iValue;
	}
	
	/**
	 * This method check String data type must be not null.
	 * @param str
	 * @return long value
	 */
 	public static long getLong(String str)  {
		long lValue = 0;
		try{
			if (str!=null && !str.equalsIgnoreCase("")){
				lValue =  Long.parseLong(str);
			}
		}catch (Exception e) {
            LogUtils.errorLog("StringUtils", "Error occured while getLong" + e);
		}
		
		return lValue;
	}
	
	/**
	 * This method converts an int to a string.
	 * @param value
	 * @return string value
	 */
	 public static String getString(int value) {
		String string;
		try{
	          string = String.valueOf(value); 
			}catch (Exception e) {
                LogUtils.errorLog("StringUtils", "Error occured while getString" + e);
				return "";
			}		
		return string;
	    }

    /**
     * This method converts a boolean to a string.
     * @param value
     * @return string value
     */
    public static String getString(boolean value) {
        String string;
        try{
            string = String.valueOf(value);
        }catch (Exception e) {
            LogUtils.errorLog("StringUtils", "Error occured while getString" + e);
            return "";
        }
        return string;
    }

	/**
	 * This method Include commas in fare
	 * @param str
	 * @return string value
	 */
	 public static String includeCommasInFare(String str) {
		 // Non-numeric input, and numbers up to 999 including negatives, come back unchanged.
		 String strFareInteger=str;
		try{
			long value = Long.parseLong(str);
			int length = str.length();
			StringBuffer sb = new StringBuffer(str);
			if(value > 999 ){
				// After the last three digits, commas go every two digits: "1234" gives "1,234",
				// "12345" gives "12,345" and "1234567" gives "12,34,567".
				for(int i = length;i>0;i=i-2){
					if(i==length){
						i = i - 3;
						strFareInteger = sb.insert(i, ",").toString();
					}else
						strFareInteger = sb.insert(i, ",").toString();
				}
				
			}
            return strFareInteger;
		} catch(Exception e) {
	            return strFareInteger;
		}	
						
	}

	
	/**
	 * Method to check whether string is empty or not
	 * @param data String to be checked
	 * @return boolean
	 */
	public static boolean isEmpty(String data){
		
		if(data==null || data.equalsIgnoreCase("")) 
			return true;
		
		return false;
	}
	/**
	 *  Method to check whether email is valid
	 * @param emailStr
	 * @return Mather
	 */
	public static Matcher isValidEmail(String emailStr) {
	        // Returns the matcher unevaluated; callers must call matches() themselves. The
	        // top-level domain must be 2 to 4 letters.
	        Pattern emailPattern = Pattern.compile("^[\\w\\.-]{2,}+@([\\ww\\-]{2,}+\\.)+[A-Z]{2,4}$",Pattern.CASE_INSENSITIVE);
	        Matcher matcher = emailPattern.matcher(emailStr);
	        return matcher;
	}

	public static boolean isEmailValid(String email) {
		boolean isValid = false;

		Pattern emailPattern = Pattern.compile("^[\\w\\.-]{2,}+@([\\ww\\-]{2,}+\\.)+[A-Z]{2,4}$",Pattern.CASE_INSENSITIVE);
		Matcher matcher = emailPattern.matcher(email);
		if(matcher.matches())
			isValid = true;
		return isValid;
	}

	/**
	 *  Method to check whether password is valid: at least 7 alphanumeric characters
	 *  with a digit and a lowercase letter
	 * @param password
	 * @return Mather
	 */
	public static Matcher isValidPassword(String password) {
	        Pattern passwordPattern = Pattern.compile("(?=.{7,})(?=.*\\d)(?=.*[a-z])[a-zA-Z0-9]*");
	        Matcher matcher = passwordPattern.matcher(password);
	        return matcher;
	}

	public static boolean isPasswordValid(String password) {
		boolean isValid = false;

		Matcher matcher = isValidPassword(password);
		if(matcher.matches())
			isValid = true;
		return isValid;
	}

	
}
