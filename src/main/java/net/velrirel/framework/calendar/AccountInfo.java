/*
 * Serializes five account strings into one comma-joined line and parses such a line back into this
 * same object, so an account can be stored as a single string.
 */
package net.velrirel.framework.calendar;

import app.util.StringUtils;

public class AccountInfo {
	   // 계정명
	   public String displayName = null;   	
	   // 계정별칭
	   public String accountName = null;
	   // 계정소유주	
	   public String ownerName = null;
	   // 계정유형
	   public String accountType = null;
	   // 계정 고유번호  	
	   public String id = null;
	   
	   public String AccountToString() {
		   // Null or empty fields become empty text, so each field keeps its position; for
		   // example, with only id "7" set, the result is ",,,,7".
		   return String.format( "%s,%s,%s,%s,%s",
			StringUtils.isEmpty( displayName ) ? "" : displayName,
			StringUtils.isEmpty( accountName ) ? "" : accountName,
			StringUtils.isEmpty( ownerName ) ? "" : ownerName,
			StringUtils.isEmpty( accountType ) ? "" : accountType,
			StringUtils.isEmpty( id ) ? "" : id );
	   }

	   public AccountInfo StringToAccount(String szValue) {
		   if(StringUtils.isEmpty(szValue)) return null;
		   else {
			   String[] values;
	    	   // Limit -1 keeps trailing empty parts, so "a,b,c,d," yields five parts; any other
	    	   // count, such as a field that holds a comma, leaves the fields unchanged but still
	    	   // returns this.
	    	   values = szValue.split( ",", -1);
	    	   if( values.length == 5 ) {
	    	     	int number = 0;
	    	     	displayName = values[number++];
	    	     	accountName = values[number++];
	    	     	ownerName = values[number++];
	    	     	accountType = values[number++];
	    	     	id = values[number++];
	    	   }
		   }
		   return this;
	   }
}
