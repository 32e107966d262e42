package com.lantelio.jintegra;

class Messages {

    static Class bundleClass;

    public static String _2404L = applyKeyMask("");

    public static String _1200L = applyKeyMask("");

    public static String _1201L = applyKeyMask("");

    public static String _1203L = applyKeyMask("");

    public static String _1204L = applyKeyMask("");

    public static String _1205L = applyKeyMask("");

    public static String _1206L = applyKeyMask("");

    public static String _1209L = applyKeyMask("");

    public static String _1210L = applyKeyMask("");

    public static String _1211L = applyKeyMask("");

    public static String _1212L = applyKeyMask("");

    public static String _1213L = applyKeyMask("");

    public static String _1214L = applyKeyMask("");

    public static String _1216L = applyKeyMask("");

    public static String _1217L = applyKeyMask("");

    public static String _1218L = applyKeyMask("");

    public static String _1219L = applyKeyMask("");

    public static String _1220L = applyKeyMask("");

    public static String _1221L = applyKeyMask("");

    public static String _1222L = applyKeyMask("");

    public static String _1223L = applyKeyMask("");

    public static String _1225L = applyKeyMask("");

    public static String _1226L = applyKeyMask("");

    public static String _1228L = applyKeyMask("");

    public static String _1229L = applyKeyMask("");

    public static String _1230L = applyKeyMask("");

    public static String _1231L = applyKeyMask("");

    public static String _1232L = applyKeyMask("");

    public static String _1233L = applyKeyMask("");

    public static String _1234L = applyKeyMask("");

    public static String _1235L = applyKeyMask("");

    public static String _1236L = applyKeyMask("");

    public static String _1237L = applyKeyMask("");

    public static String _1238L = applyKeyMask("");

    public static String _1239L = applyKeyMask("");

    public static String _1240L = applyKeyMask("");

    public static String _1241L = applyKeyMask("");

    public static String _1242L = applyKeyMask("");

    public static String _1243L = applyKeyMask("");

    public static String _1244L = applyKeyMask("");

    public static String _1245L = applyKeyMask("");

    public static String _1300L = applyKeyMask("");

    public static String _1301L = applyKeyMask("");

    public static String _1302L = applyKeyMask("");

    public static String _1303L = applyKeyMask("");

    public static String _1304L = applyKeyMask("");

    public static String _1305L = applyKeyMask("");

    public static String _1306L = applyKeyMask("");

    public static String _1307L = applyKeyMask("");

    public static String _1308L = applyKeyMask("");

    public static String _1309L = applyKeyMask("");

    public static String _1310L = applyKeyMask("");

    public static String _1311L = applyKeyMask("");

    public static String _1312L = applyKeyMask("");

    public static String _1313L = applyKeyMask("");

    public static String _1314L = applyKeyMask("");

    public static String _1315L = applyKeyMask("");

    public static String _1316L = applyKeyMask("");

    public static String _1317L = applyKeyMask("");

    public static String _1318L = applyKeyMask("");

    public static String _1319L = applyKeyMask("");

    public static String _1320L = applyKeyMask("");

    public static String _1321L = applyKeyMask("");

    public static String _1322L = applyKeyMask("");
}
