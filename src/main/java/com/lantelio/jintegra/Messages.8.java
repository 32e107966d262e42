package com.lantelio.jintegra;

// Holds the static bundle class reference and a set of HRESULT message strings,
// each built by applyKeyMask.
class Messages
{
	static Class bundleClass;
	
	public static String _0X800288C5L=applyKeyMask("");
	public static String _0X800288C6L=applyKeyMask("");
	public static String _0X800288CFL=applyKeyMask("");
	public	static String _0X80028CA0L=applyKeyMask("");
	public	static String _0X80028CA1L=applyKeyMask("");
	public	static String _0X80028CA2L=applyKeyMask("");
	public	static String _0X80028CA3L=applyKeyMask("");
	public	static String _0X80029C4AL=applyKeyMask("");
	public	static String _0X80029C83L=applyKeyMask("");
	public	static String _0X80029C84L=applyKeyMask("");
	public	static String _0X80010001L=applyKeyMask("");
	public	static String _0X80010002L=applyKeyMask("");
	public	static String _0X80010003L=applyKeyMask("");
	public	static String _0X80010004L=applyKeyMask("");
	public	static String _0X80010005L=applyKeyMask("");
	public	static String _0X80010006L=applyKeyMask("");
	public	static String _0X80010007L=applyKeyMask("");
	public	static String _0X80010008L=applyKeyMask("");
	public	static String _0X80010009L=applyKeyMask("");
	public	static String _0X8001000AL=applyKeyMask("");
	public	static String _0X8001000BL=applyKeyMask("");
	public	static String _0X8001000CL=applyKeyMask("");
	public	static String _0X8001000DL=applyKeyMask("");
	public	static String _0X8001000EL=applyKeyMask("");
	public	static String _0X8001000FL=applyKeyMask("");
	public	static String _0X80010010L=applyKeyMask("");
	public	static String _0X80010011L=applyKeyMask("");
	public	static String _0X80010012L=applyKeyMask("");
	public	static String _0X80010100L=applyKeyMask("");
	public	static String _0X80010101L=applyKeyMask("");
	public	static String _0X80010102L=applyKeyMask("");
	public	static String _0X80010103L=applyKeyMask("");
	public	static String _0X80010104L=applyKeyMask("");
	public	static String _0X80010105L=applyKeyMask("");
	public	static String _0X80010106L=applyKeyMask("");
	public	static String _0X80010107L=applyKeyMask("");
	public	static String _0X80010108L=applyKeyMask("");
	public	static String _0X80010109L=applyKeyMask("");
	public	static String _0X8001010AL=applyKeyMask("");
	public	static String _0X8001010BL=applyKeyMask("");
	public	static String _0X8001010CL=applyKeyMask("");
	public	static String _0X8001010DL=applyKeyMask("");
	public	static String _0X8001010EL=applyKeyMask("");
	public	static String _0X8001010FL=applyKeyMask("");
	public	static String _0X80010110L=applyKeyMask("");
	public	static String _0X80010111L=applyKeyMask("");
	public	static String _0X80010112L=applyKeyMask("");
	public	static String _0X80010113L=applyKeyMask("");
	public	static String _0X80010114L=applyKeyMask("");
	public static String _0X80010115L=applyKeyMask("");
	public static String _0X80010116L=applyKeyMask("");
	public static String _0X80010117L=applyKeyMask("");
	public static String _0X80010118L=applyKeyMask("");
	public static String _0X80010119L=applyKeyMask("");
	public static String _0X8001011AL=applyKeyMask("");
	public static String _0X8001011BL=applyKeyMask("");
	public static String _0X8001011CL=applyKeyMask("");
	public static String _0X8001011DL=applyKeyMask("");
	public static String _0X8001FFFFL=applyKeyMask("");
	
	public static String _0X80090001L=applyKeyMask("");
	public static String _0X80090002L=applyKeyMask("");
	public static String _0X80090003L=applyKeyMask("");
	public static String _0X80090004L=applyKeyMask("");
	public static String _0X80090005L=applyKeyMask("");
	public static String _0X80090006L=applyKeyMask("");
	public static String _0X80090007L=applyKeyMask("");
	public static String _0X80090008L=applyKeyMask("");
	public static String _0X80090009L=applyKeyMask("");
	public static String _0X8009000AL=applyKeyMask("");
	public static String _0X8009000BL=applyKeyMask("");
	public static String _0X8009000CL=applyKeyMask("");
	public static String _0X8009000DL=applyKeyMask("");
}
