package com.lantelio.jintegra;

import com.lantelio.spi.Manager;
import com.lantelio.spi.Translate;

import java.lang.reflect.Field;
import java.text.MessageFormat;

class Messages
{
    public static String ROOT_VERSION = applyKeyMask("");
    public static String SB_VERSION = "";
    public static String CONFIG_VERSION = ROOT_VERSION + " " + SB_VERSION;

    public static String _5L   = applyKeyMask("");
    public static String _12L   = applyKeyMask("");
    public static String _14L   = applyKeyMask("");
    public static String _32L   = applyKeyMask("");
    public static String _33L   = applyKeyMask("");
    public static String _58L   = applyKeyMask("");
    public static String _59L   = applyKeyMask("");
    public static String _64L   = applyKeyMask("");
    public static String _65L   = applyKeyMask("");
    public static String _67L   = applyKeyMask("");
    public static String _68L   = applyKeyMask("");
    public static String _69L   = applyKeyMask("");
    public static String _70L   = applyKeyMask("");
    public static String _71L   = applyKeyMask("");
    public static String _86L   = applyKeyMask("");
    public static String _89L   = applyKeyMask("");
    public static String _100L   = applyKeyMask("");
    public static String _101L   = applyKeyMask("");
    public static String _102L   = applyKeyMask("");
    public static String _103L   = applyKeyMask("");
    public static String _109L   = applyKeyMask("");
    public static String _111L   = applyKeyMask("");
    public static String _230L   = applyKeyMask("");
    public static String _231L   = applyKeyMask("");
    public static String _232L   = applyKeyMask("");
    public static String _233L   = applyKeyMask("");
    public static String _234L   = applyKeyMask("");
    public static String _240L   = applyKeyMask("");
    public static String _995L   = applyKeyMask("");
    public static String _996L   = applyKeyMask("");
    public static String _997L   = applyKeyMask("");
    public static String _998L   = applyKeyMask("");
    public static String _1001L   = applyKeyMask("");
    public static String _1056L   = applyKeyMask("");
    public static String _1057L   = applyKeyMask("");
    public static String _1058L   = applyKeyMask("");
    public static String _1059L   = applyKeyMask("");
    public static String _1060L   = applyKeyMask("");
    public static String _1061L   = applyKeyMask("");
    public static String _1062L   = applyKeyMask("");
    public static String _1064L   = applyKeyMask("");
    public static String _1067L   = applyKeyMask("");
    public static String _1069L   = applyKeyMask("");
    public static String _1070L   = applyKeyMask("");
    public static String _1114L   = applyKeyMask("");
    public static String _1115L   = applyKeyMask("");
    public static String _1150L   = applyKeyMask("");
    public static String _1151L   = applyKeyMask("");
    public static String _1152L   = applyKeyMask("");
    public static String _1153L   = applyKeyMask("");
    public static String _1154L   = applyKeyMask("");
    public static String _2202L   = applyKeyMask("");
    public static String _2250L   = applyKeyMask("");
    public static String _2401L   = applyKeyMask("");
    public static String _2402L   = applyKeyMask("");
    public static String EXCEPTION_REJECTING_CALL   = applyKeyMask("");
    public static String OBJECT_EXPORT_BANNED  = applyKeyMask("");
    public static String OBJECT_EXPORT_CHECKER_ALREADY_INSTALLED  = applyKeyMask("");
    public static String NO_SPI_SOCKET_MANAGER  = applyKeyMask("");
    public static String NO_SPI_DES  = applyKeyMask("");
    public static String NO_SPI_LICENSE  = applyKeyMask("");
    public static String NO_SPI_THREAD_MANAGER   = applyKeyMask("");
    public static String NO_LICENSE  = applyKeyMask("");
    public static String BAD_LICENSE  = applyKeyMask("");
    public static String EXPIRED_LICENSE  = applyKeyMask("");
    public static String INTERNAL_ERROR_TRANSLATING   = applyKeyMask("");
    public static String RPC_LISTENER_STARTED   = applyKeyMask("");
    public static String REM_OR_TS   = applyKeyMask("");
    public static String LOGGER_THREAD_DESC   = applyKeyMask("");
    public static String NATIVE_INIT_THREAD_DESC   = applyKeyMask("");
    public static String PONG_THREAD_DESC   = applyKeyMask("");
    public static String CID_RH_THREAD_DESC   = applyKeyMask("");
    public static String RH_THREAD_DESC   = applyKeyMask("");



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
    public static String text1323 = applyKeyMask("");
    public static String text1324 = applyKeyMask("");
    public static String text1325 = applyKeyMask("");
    public static String text1326 = applyKeyMask("");
    public static String text1327 = applyKeyMask("");
    public static String text1328 = applyKeyMask("");
    public static String text1329 = applyKeyMask("");
    public static String text1330 = applyKeyMask("");
    public static String text1331 = applyKeyMask("");
    public static String text1332 = applyKeyMask("");
    public static String text1333 = applyKeyMask("");
    public static String text1334 = applyKeyMask("");
    public static String text1335 = applyKeyMask("");
    public static String text1336 = applyKeyMask("");
    public static String text1337 = applyKeyMask("");
    public static String text1338 = applyKeyMask("");
    public static String text1340 = applyKeyMask("");
    public static String text1341 = applyKeyMask("");
    public static String text1342 = applyKeyMask("");
    public static String text1343 = applyKeyMask("");
    public static String text1344 = applyKeyMask("");
    public static String text1345 = applyKeyMask("");
    public static String text1346 = applyKeyMask("");
    public static String text1347 = applyKeyMask("");
    public static String text1348 = applyKeyMask("");
    public static String text1349 = applyKeyMask("");
    public static String text1350 = applyKeyMask("");
    public static String text1351 = applyKeyMask("");
    public static String text1352 = applyKeyMask("");
    public static String text1353 = applyKeyMask("");
    public static String text1354 = applyKeyMask("");
    public static String text1355 = applyKeyMask("");
    public static String text1356 = applyKeyMask("");
    public static String text1357 = applyKeyMask("");
    public static String text1358 = applyKeyMask("");
    public static String text1359 = applyKeyMask("");
    public static String text1360 = applyKeyMask("");
    public static String text1361 = applyKeyMask("");
    public static String text1362 = applyKeyMask("");
    public static String text1363 = applyKeyMask("");
    public static String text1364 = applyKeyMask("");
    public static String text1365 = applyKeyMask("");
    public static String text1366 = applyKeyMask("");
    public static String text1367 = applyKeyMask("");
    public static String text1368 = applyKeyMask("");
    public static String text1369 = applyKeyMask("");
    public static String text1370 = applyKeyMask("");
    public static String text1371 = applyKeyMask("");
    public static String text1372 = applyKeyMask("");
    public static String text1373 = applyKeyMask("");
    public static String text1374 = applyKeyMask("");
    public static String text1375 = applyKeyMask("");
    public static String text1376 = applyKeyMask("");
    public static String text1377 = applyKeyMask("");
    public static String text1378 = applyKeyMask("");
    public static String text1379 = applyKeyMask("");
    public static String text1380 = applyKeyMask("");
    public static String text1381 = applyKeyMask("");
    
// Message string constants, each produced by applyKeyMask.

    public static String message1382 = applyKeyMask("");
    public static String message1383 = applyKeyMask("");
    public static String message1384 = applyKeyMask("");
    public static String message1385 = applyKeyMask("");
    public static String message1386 = applyKeyMask("");
    public static String message1387 = applyKeyMask("");
    public static String message1388 = applyKeyMask("");
    public static String message1389 = applyKeyMask("");
    public static String message1390 = applyKeyMask("");
    public static String message1391 = applyKeyMask("");
    public static String message1392 = applyKeyMask("");
    public static String message1393 = applyKeyMask("");
    public static String message1394 = applyKeyMask("");
    public static String message1395 = applyKeyMask("");
    public static String message1459 = applyKeyMask("");
    public static String message1460 = applyKeyMask("");
    public static String message1700 = applyKeyMask("");
    public static String message1701 = applyKeyMask("");
    public static String message1702 = applyKeyMask("");
    public static String message1703 = applyKeyMask("");
    public static String message1704 = applyKeyMask("");
    public static String message1705 = applyKeyMask("");
    public static String message1706 = applyKeyMask("");
    public static String message1707 = applyKeyMask("");
    public static String message1708 = applyKeyMask("");
    public static String message1709 = applyKeyMask("");
    public static String message1710 = applyKeyMask("");
    public static String message1711 = applyKeyMask("");
    public static String message1712 = applyKeyMask("");
    public static String message1713 = applyKeyMask("");
    public static String message1714 = applyKeyMask("");
    public static String message1715 = applyKeyMask("");
    public static String message1716 = applyKeyMask("");
    public static String message1717 = applyKeyMask("");
    public static String message1718 = applyKeyMask("");
    public static String message1719 = applyKeyMask("");
    public static String message1720 = applyKeyMask("");
    public static String message1721 = applyKeyMask("");
    public static String message1722 = applyKeyMask("");
    public static String message1723 = applyKeyMask("");
    public static String message1724 = applyKeyMask("");
    public static String message1725 = applyKeyMask("");
    public static String message1726 = applyKeyMask("");
    public static String message1727 = applyKeyMask("");
    public static String message1728 = applyKeyMask("");
    public static String message1730 = applyKeyMask("");
    public static String message1732 = applyKeyMask("");
    public static String message1733 = applyKeyMask("");
    public static String message1734 = applyKeyMask("");
    public static String message1735 = applyKeyMask("");
    public static String message1736 = applyKeyMask("");
    public static String message1737 = applyKeyMask("");
    public static String message1739 = applyKeyMask("");
    public static String message1740 = applyKeyMask("");
    public static String message1741 = applyKeyMask("");
    public static String message1742 = applyKeyMask("");
    public static String message1743 = applyKeyMask("");
    public static String message1744 = applyKeyMask("");
    public static String message1745 = applyKeyMask("");
    public static String message1746 = applyKeyMask("");
    public static String message1747 = applyKeyMask("");
    public static String message1748 = applyKeyMask("");
    public static String message1749 = applyKeyMask("");
    public static String message1750 = applyKeyMask("");
    public static String message1751 = applyKeyMask("");
    public static String message1752 = applyKeyMask("");
    public static String message1753 = applyKeyMask("");
    public static String message1754 = applyKeyMask("");
    public static String message1755 = applyKeyMask("");
    public static String message1756 = applyKeyMask("");
    public static String message1757 = applyKeyMask("");
    public static String message1758 = applyKeyMask("");
    public static String message1759 = applyKeyMask("");
    public static String message1760 = applyKeyMask("");
    public static String message1761 = applyKeyMask("");
    public static String message1762 = applyKeyMask("");
    public static String message1763 = applyKeyMask("");
    public static String message1764 = applyKeyMask("");
    public static String message1765 = applyKeyMask("");
    public static String message1766 = applyKeyMask("");
    public static String message1767 = applyKeyMask("");
    public static String message1768 = applyKeyMask("");
    public static String message1769 = applyKeyMask("");



	// Message texts, decoded when the class is loaded
	public static String message1770 = decode("");
	public static String message1771 = decode("");
	public static String message1772 = decode("");
	public static String message1773 = decode("");
	public static String message1774 = decode("");
	public static String message1775 = decode("");

	public static String message1777 = decode("");
	public static String message1778 = decode("");
	public static String message1779 = decode("");
	public static String message1780 = decode("");
	public static String message1781 = decode("");
	public static String message1782 = decode("");
	public static String message1783 = decode("");
	public static String message1784 = decode("");
	public static String message1785 = decode("");

	public static String message1786 = decode("");
	public static String message1787 = decode("");
	public static String message1788 = decode("");
	public static String message1789 = decode("");
	public static String message1790 = decode("");
	public static String message1791 = decode("");
	public static String message1792 = decode("");
	public static String message1793 = decode("");
	public static String message1794 = decode("");
	public static String message1795 = decode("");
	public static String message1796 = decode("");
	public static String message1797 = decode("");
	public static String message1798 = decode("");
	public static String message1799 = decode("");
	public static String message1800 = decode("");
	public static String message1801 = decode("");
	public static String message1802 = decode("");
	public static String message1803 = decode("");
	public static String message1804 = decode("");
	public static String message1805 = decode("");
	public static String message1806 = decode("");
	public static String message1807 = decode("");
	public static String message1808 = decode("");
	public static String message1809 = decode("");
	public static String message1810 = decode("");
	public static String message1811 = decode("");
	public static String message1812 = decode("");
	public static String message1813 = decode("");
	public static String message1814 = decode("");
	public static String message1815 = decode("");
	public static String message1816 = decode("");
	public static String message1817 = decode("");
	public static String message1818 = decode("");
	public static String message1819 = decode("");
	public static String message1820 = decode("");
	public static String message1821 = decode("");
	public static String message1822 = decode("");
	public static String message1823 = decode("");
	public static String message1824 = decode("");
	public static String message1825 = decode("");
	public static String message1826 = decode("");
	public static String message1827 = decode("");
	public static String message1828 = decode("");
	public static String message1829 = decode("");
	public static String message1830 = decode("");
	public static String message1831 = decode("");
	public static String message1832 = decode("");

	public static String message1898 = decode("");
	public static String message1899 = decode("");
	public static String message1900 = decode("");
	public static String message1901 = decode("");
	public static String message1902 = decode("");
	public static String message1903 = decode("");
	public static String message1904 = decode("");
	public static String message1905 = decode("");
	public static String message1906 = decode("");
	public static String message1907 = decode("");
	public static String message1908 = decode("");
	public static String message1909 = decode("");
	public static String message1910 = decode("");
// Static message strings keyed by numeric and HRESULT error codes, each decoded at class load.

    public static String _1911L = applyKeyMask("");
    public static String _1912L = applyKeyMask("");
    public static String _1913L = applyKeyMask("");
    public static String _6118L = applyKeyMask("");
    public static String _0X8000FFFFL = applyKeyMask("");
    public static String _0X80004001L = applyKeyMask("");
    public static String _0X8007000EL = applyKeyMask("");
    public static String _0X80070057L = applyKeyMask("");
    public static String _0X80004002L = applyKeyMask("");
    public static String _0X80004003L = applyKeyMask("");
    public static String _0X80070006L = applyKeyMask("");
    public static String _0X80004004L = applyKeyMask("");
    public static String _0X80004005L = applyKeyMask("");
    public static String _0X80070005L = applyKeyMask("");
    public static String _0X80000001L = applyKeyMask("");
    public static String _0X80000002L = applyKeyMask("");
    public static String _0X80000003L = applyKeyMask("");
    public static String _0X80000004L = applyKeyMask("");
    public static String _0X80000005L = applyKeyMask("");
    public static String _0X80000006L = applyKeyMask("");
    public static String _0X80000007L = applyKeyMask("");
    public static String _0X80000008L = applyKeyMask("");
    public static String _0X80000009L = applyKeyMask("");
    public static String _0X8000000AL = applyKeyMask("");
    public static String _0X80004006L = applyKeyMask("");
    public static String _0X80004007L = applyKeyMask("");
    public static String _0X80004008L = applyKeyMask("");
    public static String _0X80004009L = applyKeyMask("");
    public static String _0X8000400AL = applyKeyMask("");
    public static String _0X8000400BL = applyKeyMask("");
    public static String _0X8000400CL = applyKeyMask("");
    public static String _0X8000400DL = applyKeyMask("");
    public static String _0X8000400EL = applyKeyMask("");
    public static String _0X8000400FL = applyKeyMask("");
    public static String _0X80004010L = applyKeyMask("");
    public static String _0X80004011L = applyKeyMask("");
    public static String _0X80004012L = applyKeyMask("");
    public static String _0X80004013L = applyKeyMask("");
    public static String _0X80004014L = applyKeyMask("");
    public static String _0X80004015L = applyKeyMask("");
    public static String _0X80004016L = applyKeyMask("");
    public static String _0X80004017L = applyKeyMask("");
    public static String _0X80004018L = applyKeyMask("");
    public static String _0X80004019L = applyKeyMask("");
    public static String _0X8000401AL = applyKeyMask("");
    public static String _0X8000401BL = applyKeyMask("");
    public static String _0X8000401CL = applyKeyMask("");
    public static String _0X8000401DL = applyKeyMask("");
    public static String _0X8000401EL = applyKeyMask("");
    public static String _0X8000401FL = applyKeyMask("");
    public static String _0X80004020L = applyKeyMask("");
    public static String _0X80004021L = applyKeyMask("");
    public static String _0X80040000L = applyKeyMask("");
    public static String _0X80040001L = applyKeyMask("");
    public static String _0X80040002L = applyKeyMask("");
    public static String _0X80040003L = applyKeyMask("");
    public static String _0X80040004L = applyKeyMask("");
    public static String _0X80040005L = applyKeyMask("");
    public static String _0X80040006L = applyKeyMask("");
    public static String _0X80040007L = applyKeyMask("");
    public static String _0X80040008L = applyKeyMask("");
    public static String _0X80040009L = applyKeyMask("");
    public static String _0X8004000AL = applyKeyMask("");
    public static String _0X8004000BL = applyKeyMask("");
    public static String _0X8004000CL = applyKeyMask("");
    public static String _0X8004000DL = applyKeyMask("");
    public static String _0X8004000EL = applyKeyMask("");
    public static String _0X8004000FL = applyKeyMask("");
    public static String _0X80040010L = applyKeyMask("");
    public static String _0X80040011L = applyKeyMask("");
    public static String _0X80040012L = applyKeyMask("");
    public static String _0X80040064L = applyKeyMask("");
    public static String _0X80040065L = applyKeyMask("");
    public static String _0X80040066L = applyKeyMask("");
    public static String _0X80040067L = applyKeyMask("");
    public static String _0X80040068L = applyKeyMask("");
    public static String _0X80040069L = applyKeyMask("");
    public static String _0X8004006AL = applyKeyMask("");
    public static String _0X8004006BL = applyKeyMask("");
    public static String _0X8004006CL = applyKeyMask("");
    public static String _0X8004006DL = applyKeyMask("");
    public static String _0X80040110L = applyKeyMask("");
    public static String _0X80040111L = applyKeyMask("");
    public static String _0X80040140L = applyKeyMask("");
    public static String _0X80040150L = applyKeyMask("");
    public static String _0X80040151L = applyKeyMask("");
    public static String _0X80040152L = applyKeyMask("");
    public static String _0X80040153L = applyKeyMask("");
    public static String _0X80040154L = applyKeyMask("");
    public static String _0X80040155L = applyKeyMask("");
    public static String _0X80040170L = getMessage("");
    public static String _0X80040180L = getMessage("");
    public static String _0X80040181L = getMessage("");
    public static String _0X800401A0L = getMessage("");
    public static String _0X800401A1L = getMessage("");
    public static String _0X800401C0L = getMessage("");
    public static String _0X800401C1L = getMessage("");
    public static String _0X800401C2L = getMessage("");
    public static String _0X800401C3L = getMessage("");
    public static String _0X800401C4L = getMessage("");
    public static String _0X800401C5L = getMessage("");
    public static String _0X800401D0L = getMessage("");
    public static String _0X800401D1L = getMessage("");
    public static String _0X800401D2L = getMessage("");
    public static String _0X800401D3L = getMessage("");
    public static String _0X800401D4L = getMessage("");
    public static String _0X800401E0L = getMessage("");
    public static String _0X800401E1L = getMessage("");
    public static String _0X800401E2L = getMessage("");
    public static String _0X800401E3L = getMessage("");
    public static String _0X800401E4L = getMessage("");
    public static String _0X800401E5L = getMessage("");
    public static String _0X800401E6L = getMessage("");
    public static String _0X800401E7L = getMessage("");
    public static String _0X800401E8L = getMessage("");
    public static String _0X800401E9L = getMessage("");
    public static String _0X800401EAL = getMessage("");
    public static String _0X800401EBL = getMessage("");
    public static String _0X800401ECL = getMessage("");
    public static String _0X800401EDL = getMessage("");
    public static String _0X800401EEL = getMessage("");
    public static String _0X800401EFL = getMessage("");
    public static String _0X800401F0L = getMessage("");
    public static String _0X800401F1L = getMessage("");
    public static String _0X800401F2L = getMessage("");
    public static String _0X800401F3L = getMessage("");
    public static String _0X800401F4L = getMessage("");
    public static String _0X800401F5L = getMessage("");
    public static String _0X800401F6L = getMessage("");
    public static String _0X800401F7L = getMessage("");
    public static String _0X800401F8L = getMessage("");
    public static String _0X800401F9L = getMessage("");
    public static String _0X800401FAL = getMessage("");
    public static String _0X800401FBL = getMessage("");
    public static String _0X800401FCL = getMessage("");
    public static String _0X800401FDL = getMessage("");
    public static String _0X800401FEL = getMessage("");
    public static String _0X800401FFL = getMessage("");
    public static String _0X00040000L = getMessage("");
    public static String _0X00040001L = getMessage("");
    public static String _0X00040002L = getMessage("");
    public static String _0X00040100L = getMessage("");
    public static String _0X00040101L = getMessage("");
    public static String _0X00040102L = getMessage("");
    public static String _0X00040130L = getMessage("");
    public static String _0X00040140L = getMessage("");
    public static String _0X00040170L = getMessage("");
    public static String _0X00040171L = getMessage("");
    public static String _0X00040172L = getMessage("");
    public static String _0X00040180L = getMessage("");
    public static String _0X00040181L = getMessage("");
    public static String _0X00040182L = getMessage("");
    public static String _0X000401A0L = getMessage("");
    public static String _0X000401C0L = getMessage("");
    public static String _0X000401E2L = getMessage("");
    public static String _0X000401E4L = getMessage("");
    public static String _0X000401E5L = getMessage("");
    public static String _0X000401E6L = getMessage("");
    public static String _0X000401E7L = getMessage("");
    public static String _0X80080001L = getMessage("");
    public static String _0X80080002L = getMessage("");
    public static String _0X80080003L = getMessage("");
    public static String _0X80080004L = getMessage("");
    public static String _0X80080005L = getMessage("");
    public static String _0X80080006L = getMessage("");
    public static String _0X80080007L = getMessage("");
    public static String _0X80080008L = getMessage("");
    public static String _0X80080009L = getMessage("");
    public static String _0X80080010L = getMessage("");
    public static String _0X80080011L = getMessage("");
    public static String _0X00080012L = getMessage("");
    public static String _0X80020001L = getMessage("");
    public static String _0X80020003L = getMessage("");
    public static String _0X80020004L = getMessage("");
    public static String _0X80020005L = getMessage("");
    public static String _0X80020006L = getMessage("");
    public static String _0X80020007L = getMessage("");
    public static String _0X80020008L = getMessage("");
    public static String _0X80020009L = getMessage("");
    public static String _0X8002000AL = getMessage("");
    public static String _0X8002000BL = getMessage("");
    public static String _0X8002000CL = getMessage("");
    public static String _0X8002000DL = getMessage("");
    public static String _0X8002000EL = getMessage("");
    public static String _0X8002000FL = getMessage("");
    public static String _0X80020010L = getMessage("");
    public static String _0X80020011L = getMessage("");
    public static String _0X80028016L = getMessage("");
    public static String _0X80028018L = getMessage("");
    public static String _0X80028019L = getMessage("");
    public static String _0X8002801CL = getMessage("");
    public static String _0X8002801DL = getMessage("");
    public static String _0X80028027L = getMessage("");
    public static String _0X80028028L = getMessage("");
    public static String _0X80028029L = getMessage("");
    public static String _0X8002802AL = getMessage("");
    public static String _0X8002802BL = getMessage("");
    public static String _0X8002802CL = getMessage("");
    public static String _0X8002802DL = getMessage("");
    public static String _0X8002802EL = getMessage("");
    public static String _0X8002802FL = getMessage("");
    public static String _0X800288BDL = getMessage("");
// Holds the static bundle class reference and a set of HRESULT message strings,
// each built by applyKeyMask.
	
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

    public static String _0X8009000EL = applyKeyMask("");
    public static String _0X8009000FL = applyKeyMask("");
    public static String _0X80090010L = applyKeyMask("");
    public static String _0X80090011L = applyKeyMask("");
    public static String _0X80090012L = applyKeyMask("");
    public static String _0X80090013L = applyKeyMask("");
    public static String _0X80090014L = applyKeyMask("");
    public static String _0X80090015L = applyKeyMask("");
    public static String _0X80090016L = applyKeyMask("");
    public static String _0X80090017L = applyKeyMask("");
    public static String _0X80090018L = applyKeyMask("");
    public static String _0X80090019L = applyKeyMask("");
    public static String _0X8009001AL = applyKeyMask("");
    public static String _0X8009001BL = applyKeyMask("");
    public static String _0X8009001CL = applyKeyMask("");
    public static String _0X8009001DL = applyKeyMask("");
    public static String _0X8009001EL = applyKeyMask("");
    public static String _0X8009001FL = applyKeyMask("");
    public static String _0X80090020L = applyKeyMask("");
    public static String _0X80090021L = applyKeyMask("");
    public static String _0X800B0001L = applyKeyMask("");
    public static String _0X800B0002L = applyKeyMask("");
    public static String _0X800B0003L = applyKeyMask("");
    public static String _0X800B0004L = applyKeyMask("");
    public static String _0X800B0005L = applyKeyMask("");
    public static String _0X800B0006L = applyKeyMask("");
    public static String _0X800B0007L = applyKeyMask("");
    public static String _0X800B0008L = applyKeyMask("");
    public static String _0X800B0009L = applyKeyMask("");
    public static String _0X800B000AL = applyKeyMask("");
    public static String _0X800B000BL = applyKeyMask("");
    public static String _0X800B0100L = applyKeyMask("");
    public static String _0X800B0101L = applyKeyMask("");
    public static String _0X800B0102L = applyKeyMask("");
    public static String _0X800B0103L = applyKeyMask("");
    public static String _0X800B0104L = applyKeyMask("");
    public static String _0X800B0105L = applyKeyMask("");
    public static String _0X800B0106L = applyKeyMask("");
    public static String _0X800B0107L = applyKeyMask("");
    public static String _0X800B0108L = applyKeyMask("");
    public static String _0X800B0109L = applyKeyMask("");
    public static String _0X800B010AL = applyKeyMask("");
    public static String ADVISE_ON_AND_GAVE_EXCEPTION = applyKeyMask("");
    public static String AFTER_OBJECT_NOT_FOUND = applyKeyMask("");
    public static String ALL_LOCAL_PORTS_ARE_IN_USE = applyKeyMask("");
    public static String ARGUMENT_NOT_COM_OBJECT = applyKeyMask("");
    public static String ARGUMENT_NOT_REMOTE_OBJECT = applyKeyMask("");
    public static String ARRAYS_OF_TYPE_NOT_SUPPORTED = applyKeyMask("");
    public static String ARRAYS_OF_TYPE_NOT_SUPPORTED_ERROR = applyKeyMask("");
    public static String ARRAYS_WITH_MORE_THAN_TWO_DIMENSIONS_NOT_SUPPORTED = applyKeyMask("");
    public static String ATTEMPT_TO_CONSTRUCT_ARRAY_FROM_NON_ARRAY = applyKeyMask("");
    public static String ATTEMPT_TO_CONSTRUCT_VARIANT_ERROR = applyKeyMask("");
    public static String ATTEMPT_TO_CONSTRUCT_VARIANT_EXCEPTION = applyKeyMask("");
    public static String ATTEMPT_TO_CONVERT_DISPATCH_TO = applyKeyMask("");
    public static String ATTEMPT_TO_GET_REF_ON_A_RELEASED_OBJ = applyKeyMask("");
    public static String ATTEMPT_TO_INVOKE_METHOD_AFTER_ALL_OBJS_RELEASED = applyKeyMask("");
    public static String ATTEMPT_TO_INVOKE_METHOD_AFTER_RELEASED = applyKeyMask("");
    public static String ATTEMPT_TO_INVOKE_METHOD_BEFORE_VISIBLE = applyKeyMask("");
    public static String ATTEMPT_TO_INVOKE_METHOD_ON_PROPERTY = applyKeyMask("");
    public static String ATTEMPT_TO_INVOKE_RPC_ON_A_RELEASED_OBJ = applyKeyMask("");
    public static String ATTEMPT_TO_INVOKE_UNSUPPORTED_IDISPATCH_METHOD = applyKeyMask("");
    public static String ATTEMPT_TO_MARK_CONNECTION_HANDLER = applyKeyMask("");
    public static String ATTEMPT_TO_QUERY_INTERFACE_ON_A_RELEASED_OBJ = applyKeyMask("");
    public static String ATTEMPT_TO_RELEASE_ALL_TWICE = applyKeyMask("");
    public static String ATTEMPT_TO_RELEASE_A_RELEASED_OBJECT = applyKeyMask("");
    public static String ATTEMPT_TO_RELEASE_NON_EXISTENT = applyKeyMask("");
    public static String ATTEMPT_TO_RELEASE_TOO_MANY_TIMES = applyKeyMask("");
    public static String ATTEMPT_TO_SEND_A_REF_TO_A_RELEASED_OBJ = applyKeyMask("");
    public static String ATTEMPT_TO_SET_NATIVE_MODE = message("");
    public static String ATTEMPT_TO_UNSUBSCRIBE_FROM_UNKNOWN_LISTENER = message("");
    public static String ATTEMPT_TO_USE_ACTIVEX_IN_NON_NATIVE_MODE = message("");
    public static String ATTEMPT_TO_USE_CONNECTION_HANDLER_NOT_IN_USE = message("");
    public static String BEFORE_AND_AFTER_OBJECT_CANNOT_BE_SPECIFIED = message("");
    public static String BEFORE_OBJECT_NOT_FOUND = message("");
    public static String CALL_METHOD_ON_NONEXISTANT_IPID = message("");
    public static String CANNOT_CONVERT_FROM_COM_IDISPATCH_TO_JAVA_BIG_DEC = message("");
    public static String CANNOT_CONVERT_FROM_COM_IDISPATCH_TO_JAVA_DATE = message("");
    public static String CANNOT_CONVERT_FROM_COM_VT_TO = message("");
    public static String CANNOT_CREATE_INTERNAL_LOG_FILE = message("");
    public static String CANNOT_CREATE_LOG_FILE = message("");
    public static String CANNOT_CREATE_VARIANT_FOR = message("");
    public static String CANNOT_DISPLAY_THIS_OBJECT = message("");
    public static String CANNOT_FIND_CLASS_TO_BUILD_RETURNED_ARRAY = message("");
    public static String CANNOT_FIND_CONTEXT_FOR_IID = message("");
    public static String CANNOT_FIND_INTERFACE_DESC_FOR_THUNK = message("");
    public static String CANNOT_FIND_OBJECT_PROXY = message("");
    public static String CANNOT_FIND_PROXY = message("");
    public static String CANNOT_FIND_PROXY_EXCEPTION = message("");
    public static String CANNOT_GENERATE_UUIDS_USING_IP_ADDRESS = message("");
    public static String CANNOT_GET_JVM_VERSION_INFO = message("");
    public static String CANNOT_GET_LOCAL_HOST = message("");
    public static String CANNOT_GET_LOCAL_HOST_ADDRESSES = message("");
    public static String CANNOT_HANDLE_COM_TYPE = message("");
    public static String CANNOT_HANDLE_GETTING_VARIANT_ERROR = message("");
    public static String CANNOT_HANDLE_GETTING_VARIANT_EXCEPTION = message("");
    public static String CANNOT_HANDLE_MULTI_DIMENTIONAL_ARRAYS = message("");
    public static String CANNOT_MAP_MEMID_TO_MEMBER = message("");
    public static String CANNOT_READ_OBJREFS = message("");
    public static String CANNOT_READ_OBJREFS_LOG_MESSAGE = message("");
    public static String CANNOT_READ_VT = message("");
    public static String CANNOT_RECEIVE_CALLS = message("");
    public static String CANNOT_SEND_WITH = message("");
    public static String CANNOT_SUBSCRIBE_TO_EVENTS = message("");
    public static String CANNOT_USE_COM_OBJS = message("");
    public static String CANNOT_USE_NATIVE_CODE_AS_INIT_FAILED = message("");
    public static String CAN_ONLY_CONVERT_SINGLE_ELEMENT_STR_TO_CHARACTER = message("");
    public static String CLEAR_CAUSALITY_ID_AFTER_OUTBOUND_REQUEST_TO = message("");
    public static String COM_INTERFACE_NOT_SUPPORTED = message("");
    public static String COM_OBJ_REFERENCE_VIA_IID = message("");
    public static String COM_VERSION_NOT_INITIALIZED = message("");
    public static String COM_VERSION_NOT_INITIALIZED_IN_RPC = message("");
    public static String CONFIG_BANNER = message("");
    public static String CONNECTION_LISTENER_REJECTED_CONNECTION = message("");
    public static String CONNECTION_POINT_CONTAINER_NOT_DEFINED = message("");
    public static String COOKIE_NOT_DEFINED = message("");
    public static String CREATE_INSTANCE_FAILED = message("");
    public static String CREATE_INSTANCE_EXCEPTION = message("");
    public static String CUSTOM_OBJ_REF_RECEIVED_WITH_UNKNOWN_CLSID = message("");
    public static String DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_SEND = message("");
    public static String DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_WAIT_FOR_RESPONSE = message("");
    public static String DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_WAIT_FOR_RESPONSE_2 = message("");
    public static String DELIBERATE_EXCEPTION = message("");
    public static String DELIBERATE_EXCEPTION_TO_PRINT_STACK_TRACE = message("");
    public static String DO_NOT_KNOW_HOW_TO_MARSHAL = message("");
    public static String DOMAIN_USER_PASSWORD_INCORRECT = message("");
    public static String ELEMENT_IN_DATE_ARRAY_IS_NULL = message("");
    public static String ERROR_ACTIVATING = message("");
    public static String ERROR_ATTEMPTING_TO_REM_ADD_REF = message("");
    public static String ERROR_CALLING_INITIALIZE_COM = message("");
    public static String ERROR_CLOSING_ALL_CONNECTIONS = message("");
    public static String ERROR_GETTING_PARAMETERS = message("");
    public static String ERROR_INITIALISING_NATIVE_AUTH_SERVICES = message("");
    public static String ERROR_PERFORMING_INITIAL_COMPLEX_PING = message("");
    public static String ERROR_PERFORMING_SIMPLE_PING = message("");
    
/**
 * Holds runtime error message strings.
 */


  public static String ERROR_PERFORMING_SUBSEQUENT_COMPLEX_PING = applyKeyMask("");
  
  public static String ERROR_READING_CUSTOM_MARSHALLED_IRECORDINFO = applyKeyMask("");
  
  public static String ERROR_RELEASING_ALL_OBJ_REFS = applyKeyMask("");
  
  public static String ERROR_RELEASING_BATCHED_OBJ_REFS = applyKeyMask("");
  
  public static String ERROR_USING_INTROSPECTION_ON = applyKeyMask("");
  
  public static String EXCEPTION_INVOKING_MEMBER = applyKeyMask("");
  
  public static String EXCEPTION_RELEASING_NATIVE_OBJ_REF = applyKeyMask("");
  
  public static String EXCEPTION_START_OXID_RESOLVER = applyKeyMask("");
  
  public static String EXPECTED_ACCEPTANCE_BUT_GOT = applyKeyMask("");
  
  public static String EXPECTED_ALTER_CONTEXT_RESP_BUT_GOT = applyKeyMask("");
  
  public static String EXPECTED_ALTER_CONTEXT_RESP_BUT_GOT_WHEN_CHANGING_CONTEXT = applyKeyMask("");
  
  public static String EXPECTED_BIND_BUT_GOT = applyKeyMask("");
  
  public static String EXPECTED_BIND_ACK_BUT_GOT = applyKeyMask("");
  
  public static String EXPECTED_BIND_ACK_BUT_RECEIVED_PDU = applyKeyMask("");
  
  public static String EXPECTED_REQUEST_BUT_GOT = applyKeyMask("");
  
  public static String EXPECTED_RESPONSE_BUT_GOT = applyKeyMask("");
  
  public static String EXPECTED_RESULT_EQUAL_TO_ONE_BUT_GOT = applyKeyMask("");
  
  public static String FAILED_TO_CONNECT_TO_HOST = applyKeyMask("");
  
  public static String FAILED_TO_GET_DRAWING_SURFACE_INFO = applyKeyMask("");
  
  public static String FAILED_TO_INITIALIZE_NATIVE_CODE_INVOCATION = applyKeyMask("");
  
  public static String FAILED_TO_INITIALIZE_NATIVE_CODE_LIBRARY = applyKeyMask("");
  
  public static String FAILED_TO_LOAD_NATIVE_AUTH_LIBRARY = applyKeyMask("");
  
  public static String FAILED_TO_RELEASE = applyKeyMask("");
  
  public static String FIELD_NOT_FOUND_IN_STRUCT_CLASS = applyKeyMask("");
  
  public static String FIND_CONNECTION_POINT_FAILED_ON = applyKeyMask("");
  
  public static String FORWARD_DECLARED_ALL_TYPES_DEFINED = applyKeyMask("");
  
  public static String GET_NONEXISTENT_PORT_FROM_STRING_BINDING = applyKeyMask("");
  
  public static String HOST_NAME_AND_PORT_NUMBER_MISSING = applyKeyMask("");
  
  public static String HOST_UNRECOGNIZED = applyKeyMask("");
  
  public static String ICONNECTION_POINT_CONTAINER_FIND_CONNECTION_POINT_FAILED = applyKeyMask("");
  
  public static String ICONNECTION_POINT_CONTAINER_METHOD_NOT_IMPLEMENTED = applyKeyMask("");
  
  public static String ICONNECTION_POINT_METHOD_NOT_IMPLEMENTED = applyKeyMask("");
  
  public static String IDISPATCH_GET_IDS_OF_NAMES_NAMED_PARAMETERS_NOT_SUPPORTED = applyKeyMask("");
  
  public static String IDISPATCH_GET_IDS_OF_NAMES_UNKNOWN_MEMBER = applyKeyMask("");
  
  public static String IDISPATCH_INVOKE_ATTEMPT_ON_INVALID_MEMID = applyKeyMask("");
  
  public static String IDISPATCH_INVOKE_ERROR_IN_RESPONSE = applyKeyMask("");
  
  public static String IDISPATCH_INVOKE_FOR_AN_EVENT = applyKeyMask("");
  
  public static String IDISPATCH_INVOKE_GOT_ATTEMPT_TO_INVOKE_MEMBER = applyKeyMask("");
  
  public static String IDISPATCH_INVOKE_MEMBER_NOT_FOUND = applyKeyMask("");
  
  public static String IDISPATCH_INVOKE_NO_MEMBER_WITH_ID = applyKeyMask("");
  
  public static String IENUM_CONNECTION_POINTS_METHOD_NOT_IMPLEMENTED = applyKeyMask("");
  
  public static String IF_JAVA_VER_1_4_PUT_JRE_BIN_ON_SYS_PATH = applyKeyMask("");
  
  public static String IOXID_RESOLVER_METHOD_NOT_IMPLEMENTED = applyKeyMask("");
  
  public static String IOXID_RESOLVER_NO_DUAL_STRING_ARRAY = applyKeyMask("");
  
  public static String IREM_UNKNOWN_IID_NOT_SUPPORTED = applyKeyMask("");
  
  public static String IREM_UNKNOWN_RECEIVED_ON_UNKNOWN_IPID = applyKeyMask("");
  
  public static String IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID = applyKeyMask("");
  
  public static String ISUPPORT_ERROR_INFO_METHOD_NOT_IMPLEMENTED = applyKeyMask("");
  
  public static String ITYPE_INFO_METHOD_NOT_IMPLEMENTED = applyKeyMask("");
  
  public static String INCOMPATIBLE_VERSIONS_FOR_DISPATCH = applyKeyMask("");
  
  public static String INITIALIZE_FAILED = applyKeyMask("");
  
  public static String INITIALIZING_AUTH_EXCEPTION = applyKeyMask("");
  
  public static String INSTANCIATE_CLASS_IN_UNREGISTERED_JVM = applyKeyMask("");
  
  public static String INTERFACE_DESC_EXCEPTION = applyKeyMask("");
  
  public static String INTERFACE_DESC_ERROR_RESOLVING_TARGET_CLASS = applyKeyMask("");
  
  public static String INTERFACE_DESC_ERROR_RESOLVING_WRAPPER_CLASS = applyKeyMask("");
  
  public static String INTERFACE_DESC_INTERNAL_ERROR = applyKeyMask("");
  
  public static String INTERFACE_IS_NULL = applyKeyMask("");
  
  public static String INTERFACE_NOT_SUPPORTED = applyKeyMask("");
  
  public static String INTERNAL_ERROR_ON = applyKeyMask("");
// Message texts, each decoded through applyKeyMask when the class is loaded.

	public static String INTERNAL_VERSION = applyKeyMask("");
	public static String INVALID_LICENSE = applyKeyMask("");
	public static String INVALID_NAME = applyKeyMask("");
	public static String INVALID_RESPONSE_TO_NEGOTIATE_REQUEST = applyKeyMask("");
	public static String INVALID_USE_OF_NULL_AUTH = applyKeyMask("");
	public static String INVOKE = applyKeyMask("");
	public static String INVOKING_METHOD_ON_OBJECT_OF_TYPE = applyKeyMask("");
	public static String IO_EXCEPTION_READING_FROM_SOCKET = applyKeyMask("");
	public static String IS = applyKeyMask("");
	public static String JAVA_CLASS_NOT_SPECIFIED = applyKeyMask("");
	public static String KEY_CANNOT_BE_SPECIFIED = applyKeyMask("");
	public static String LICENSE = applyKeyMask("");
	public static String LOG_IMMEDIATELY_INVALID_LOG_LEVEL = applyKeyMask("");
	public static String MARSHALLER_CANNOT_GET_FIELD = applyKeyMask("");
	public static String MARSHALLER_CANNOT_SET_FIELD = applyKeyMask("");
	public static String MARSHALLER_CANNOT_SET_VALUE = applyKeyMask("");
	public static String METHOD_CANNOT_USE_IN_DCOM_MODE = applyKeyMask("");
	public static String MISMATCH_GETTING_VT = applyKeyMask("");
	public static String MISMATCH_GETTING_VT_VARIANT = applyKeyMask("");
	public static String MULTI_DIMENSIONAL_ARRAYS_NOT_SUPPORTED = applyKeyMask("");
	public static String NATIVE_OBJECT_REF_VIA_IID = applyKeyMask("");
	public static String NBT_SESSION_REQUEST_FAILED = applyKeyMask("");
	public static String NEGOTIATE_REQUEST_FAILED = applyKeyMask("");
	public static String NO_AUTHENTICATION = applyKeyMask("");
	public static String NON_DISPATCH_METHOD_INVOKED = applyKeyMask("");
	public static String NON_REQUEST_PDU_RECEIVED_IN_CONNECTION_SERVER = applyKeyMask("");
	public static String NO_PPCP_IN_RESPONSE = applyKeyMask("");
	public static String NO_PPCP_IN_RESPONSE_TO_ENUM_CONNECTION_POINTS = applyKeyMask("");
	public static String NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT = applyKeyMask("");
	public static String NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT_TEXT = applyKeyMask("");
	public static String NO_QI_RESULT = applyKeyMask("");
	public static String NO_QI_RESULTS_IN_RESPONSE = applyKeyMask("");
	public static String NO_SUCH_METHOD = applyKeyMask("");
	public static String NO_SUCH_PROPERTY = applyKeyMask("");
	public static String NOT_ENOUGH_DATA_IN_PDU = applyKeyMask("");
	public static String OBJECT_EXPORTER_IPID_IS = applyKeyMask("");
	public static String OBJECT_IS_NOT_REMOTE_OBJECT = applyKeyMask("");
	public static String OBJECT_NOT_FOUND = applyKeyMask("");
	public static String OBJECT_TO_RELEASE_IS_NOT_REMOTE_OBJECT = applyKeyMask("");
	public static String OBJ_REF_MEOW_NOT_FOUND = applyKeyMask("");
	public static String OBJREF_SIG_NOT_FOUND = applyKeyMask("");
	public static String PARAMETER_IS_NULL = applyKeyMask("");
	public static String PARAMETER_MUST_BE_ONE_ELEMENT_ARRAY = applyKeyMask("");
	public static String PARAMETER_MUST_BE_SINGLE_ELEMENT_ARRAY = applyKeyMask("");
	public static String PARAMETER_NOT_A_NUMBER = applyKeyMask("");
	public static String PARAMETER_SHOULD_NOT_BE_NULL = applyKeyMask("");
	public static String PASSING_VARIANTS_BY_REF_NOT_SUPPORTED = applyKeyMask("");
	public static String PASSING_VARIANTS_BY_REF_NOT_SUPPORTED_WITH_VT = applyKeyMask("");
	public static String PDU_FRAGMENT_SMALLER_THAN_STANDARD_RPC_HEADER = applyKeyMask("");
	public static String PDU_HEADER_LARGER_THAN_BODY = applyKeyMask("");
	public static String PING_CHECKER_HAS_DIED = applyKeyMask("");
	public static String PRODUCT_NAME = applyKeyMask("");
	public static String PRODUCT_VERSION_IS = applyKeyMask("");
	public static String PROXY_NOT_FOUND_OR_NOT_CREATED = applyKeyMask("");
	public static String RECEIVED_ORPC_REQUEST_ON_UNKNOWN_IPID = applyKeyMask("");
	public static String RECEIVED_A_REQUEST_WITH_NO_IPID = applyKeyMask("");
	public static String RECEIVED_ATTEMPT_TO_INVOKE_IREM_UNKNOWN_METHOD = applyKeyMask("");
	public static String RECEIVED_ON = applyKeyMask("");
	public static String REDUCED_LOGGING = applyKeyMask("");
	public static String RELEASER_GOT_EXCEPTION = applyKeyMask("");
	public static String REM_OBJECT_EXPORTER_TO_STRING = applyKeyMask("");
	public static String REMOTE_COM_OBJECT_NOT_SUPPORT_ICONNECTION_POINT_CONTAINER = applyKeyMask("");
	public static String REM_OXID_RESOLVER_TO_STRING = applyKeyMask("");
	public static String REQUEST_HANDLER_THREAD_CREATED_FOR_CID = applyKeyMask("");
	public static String REQUEST_RECEIVED_FOR_UNKNOWN_OXID = applyKeyMask("");
	public static String REQUEST_RECEIVED_ON_UNKNOWN_SET = applyKeyMask("");
	public static String REQUEST_RECEIVED_ON_UNKNOWN_SET_CREATING_IT = applyKeyMask("");
	public static String RESPONSE_FROM_REM_QUERY_INTERFACE_FOR_IID = applyKeyMask("");
	public static String RESPONSE_LENGTH_WAS_NOT_ONE = applyKeyMask("");
	public static String RESPONSE_STATUS_NOT_OK = applyKeyMask("");
	public static String RPC_BIND_ERROR = applyKeyMask("");


    public static String RPC_BIND_PROTOCOL_ERROR = applyKeyMask("");

    public static String RPC_CONNECTION_HANDLER_SEND_FAILED = applyKeyMask("");

    public static String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED = applyKeyMask("");

    public static String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED_UNEXPECTED = applyKeyMask("");

    public static String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_2_FAILED = applyKeyMask("");

    public static String RPC_EXPECTED_BIND_BUT_GOT = applyKeyMask("");

    public static String RPC_FAULT_RECEIVED = applyKeyMask("");

    public static String RPC_PROTOCOL_ERROR = applyKeyMask("");

    public static String SANITY_CHECK_ON_AUTH_TYPE_FAILED = applyKeyMask("");

    public static String SECURITY_EXCEPTION_OPENING_SOCKET = applyKeyMask("");

    public static String SECURITY_EXCEPTION_WHILE_TRYING_TO_LISTEN_ON_A_PORT = applyKeyMask("");

    public static String SENDING_ARRAYS_OF_TYPE_NOT_SUPPORTED_ERROR = applyKeyMask("");

    public static String SENDING_ARRAYS_OF_TYPE_NOT_SUPPORTED_EXCEPTION = applyKeyMask("");

    public static String SIZE_EXCEEDED_COM_DECIMALS_MAX_SIZE = applyKeyMask("");

    public static String STRUCTURE_NULL_ON_SECOND_PASS = applyKeyMask("");

    public static String TARGET_NOT_INTERFACE_DESC_TARGET_CLASS = applyKeyMask("");

    public static String TERMINATING_WITH_EXCEPTION = applyKeyMask("");

    public static String THREW_NULL_POINTER_EXCEPTION = applyKeyMask("");

    public static String THREW_NULL_POINTER_EXCEPTION_WAIT_AND_RETRY = applyKeyMask("");

    public static String TKIND_NOT_SUPPORTED = applyKeyMask("");

    public static String TOO_MANY_DIMENSIONS = applyKeyMask("");

    public static String TOO_MANY_SECURITY_BINDINGS = applyKeyMask("");

    public static String TOO_MANY_STRING_BINDINGS = applyKeyMask("");

    public static String TRACK_OBJECTS_IN_CURRENT_THREAD_NOT_CALLED = applyKeyMask("");

    public static String TWO_DIMENSIONAL_ARRAYS_OF_TYPE_NOT_SUPPORTED = applyKeyMask("");

    public static String UNABLE_TO_CREATE_LOG_FILE = applyKeyMask("");

    public static String UNABLE_TO_ESTABLISH_PURE_AUTH = applyKeyMask("");

    public static String UNABLE_TO_ESTABLISH_RPC_CONNECTION = applyKeyMask("");

    public static String UNABLE_TO_ESTABLISH_RPC_CONNECTION_TO_DCOM_SCM = applyKeyMask("");

    public static String UNABLE_TO_RECEIVE_CALLS = applyKeyMask("");

    public static String UNADVISE_ON_AND_GAVE_ERROR = applyKeyMask("");

    public static String UNCLAIMED_POINTER_IDS = applyKeyMask("");

    public static String UNEXPECTED = applyKeyMask("");

    public static String UNEXPECTED_ERROR_AT_STAGE = applyKeyMask("");

    public static String UNEXPECTED_ERROR_INVOKING = applyKeyMask("");

    public static String UNEXPECTED_IO_EXCEPTION_WHILE_HANDLING_A_REQUEST = applyKeyMask("");

    public static String UNEXPECTED_INVOKING = applyKeyMask("");

    public static String UNEXPECTED_MESSAGE_TYPE_IN_SPDU = applyKeyMask("");

    public static String UNEXPECTED_USING = applyKeyMask("");

    public static String UNEXPECTED_USING_AND_CHECK_IF_COMPILED = applyKeyMask("");

    public static String UNHANDLED_ENUM_CONNECTION_POINTS_CALL = applyKeyMask("");

    public static String UNIMPLEMENTED = applyKeyMask("");

    public static String UNIMPLEMENTED_INVOCATION = applyKeyMask("");

    public static String UNKNOWN_ALIGNMENT_FOR = applyKeyMask("");

    public static String UNKNOWN_COM_INTERFACE = applyKeyMask("");

    public static String UNKNOWN_STRUCT_CLASS = applyKeyMask("");

    public static String UNKNOWN_STRUCT_UUID = applyKeyMask("");

    public static String UNREFERENCED_NOTIFIER_CHECKER_HAS_DIED = applyKeyMask("");

    public static String UNREFERENCED_NOTIFIER_GOT_EXCEPTION = applyKeyMask("");

    public static String VARIANT_NOT_SUPPORTED = applyKeyMask("");

    public static String VARIANT_NOT_SUPPORTED_FOR_PARAMETER = applyKeyMask("");

    public static String WRAPPER_AROUND = applyKeyMask("");

    public static String EXECUTOR_UNEXPECTED_ERROR = applyKeyMask("");

    private static Translate translator = (Translate) Manager.get(Messages.class, Translate.class);

    static Class bundleClass;

    static Class managerClass;

    // Replaces every String constant of this class with its translated text, if a translator is available
    static {
        if (translator != null) {
            try {
                Field[] fields = Messages.class.getDeclaredFields();
                for (int i = 0; i < fields.length; i++) {
                    String key = fields[i].getName();
                    Object valueObj = fields[i].get(null);
                    String value = null;
                    if (valueObj instanceof String) {
                        value = (String)valueObj;
                        final String translation = translator.textOf(key, value);
                        fields[i].set(null,
                                translation);
                    }
                }
            }
            catch (Exception exception) {
                throw new RuntimeException(Messages.INTERNAL_ERROR_TRANSLATING + exception);
            }
        }
    }

    public static String translate(String text, Object object) {
        String result = null;
        try {
            result = MessageFormat.format(text, new Object[] { object });
        } catch (Exception e) {
            result = MessageFormat.format(text, new Object[] {""});
        }
        return result;
    }

    public static String translate(String text, boolean object) {
        return MessageFormat.format(text, new Object[] { new Boolean(object) });
    }

    public static String translate(String text, int object) {
        return MessageFormat.format(text, new Object[] { new Integer(object) });
    }

    public static String translate(String text, int object1, int object2) {
        return MessageFormat.format(text, new Object[] { new Integer(object1), new Integer(object2)});
    }

    public static String translate(String text, Object object1, Object object2) {
        return MessageFormat.format(text, new Object[] { object1, object2});
    }

    public static String translate(String text, Object[] objects) {
        return MessageFormat.format(text, objects);
    }

    static Class loadClass(String className) {
        Class clazz = null;
        try {
            clazz = Class.forName(className);
        }
        catch (ClassNotFoundException classNotFoundException) {
            throw new NoClassDefFoundError(classNotFoundException.getMessage());
        }
        return clazz;
    }
    
    // XORs each char with a repeating five-char mask (95, 113, 5, 104, 16)
    private static String applyKeyMask(String string) {
        char[] chars = string.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] ^= (char)(("_q\u0005h\u0010").charAt(i % 5));
        }
        return new String(chars);
    }

    private static String decode(String string) {
        return applyKeyMask(string);
    }

    private static String getMessage(String string) {
        return applyKeyMask(string);
    }

    private static String message(String string) {
        return applyKeyMask(string);
    }
}
