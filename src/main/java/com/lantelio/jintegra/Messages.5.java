package com.lantelio.jintegra;

class Messages {

	public static Class bundleClass;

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
}
