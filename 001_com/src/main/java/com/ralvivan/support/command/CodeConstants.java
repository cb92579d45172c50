package com.ralvivan.support.command;

/**
 * Flag values shared by commands; start and stop are 0x201 and 0x202.
 */
public class CodeConstants {
	
	
	//start from 513
	public static final int FLAG_START = 0x201;
	
	//stop from 514
	public static final int FLAG_STOP = 0x202;
	
	
	//modem
	public static final int FLAG_TYPE_MODEM = 0x4; 
}
