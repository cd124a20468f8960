/*
 * Converts between an int and four bytes in little-endian order, lowest byte first; for example
 * 0x12345678 becomes 78 56 34 12 and back.
 */
package com.solvomex.io;

public class Convert2 {
	static int byteMasks[] = new int[]{0xff,0xff<<8,0xff<<16,0xff<<24};
	 
	 public static byte[] intoBytes(int aInteger) {
	  byte[] aByte4 = new byte[4];
	  for ( int  i = 0 ; i<4 ; i++){
	   aByte4[i] =  (byte)((byteMasks[i] & aInteger ) >> (i*8) );
	  }
	  return aByte4;
	 } 
	 
	 public static int bytes4toInt(byte[] aByte4) {
	  int integer= 0;
	  for( int i =0;i<4;i++ ){
	   integer|=(aByte4[i]&0xFF)<<(i*8);
	  }
	  return integer;
	 }
}
