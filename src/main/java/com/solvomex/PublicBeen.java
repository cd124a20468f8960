package com.solvomex;

public class PublicBeen {
	
	public static boolean kksq = false;
	
	public static String country ="";
	public static String operator ="";
	public static String operatorName ="";
	public static boolean isCamera =false;
	public static boolean isGettingInfo = false;
	public static int mcc = 0;
	public static long setlt = 0;
	public static String kuSt = "";
}
