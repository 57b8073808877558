/*
 * Turns numeric input into display strings, either as a compact thousands form with a "k" suffix
 * or grouped with the default locale's number format. Both methods print and swallow parse errors,
 * so callers still get a displayable string back.
 */
package com.bravilia.android.support;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * 数字格式化工具类
 * 统一管理 NumberFormat 和 DecimalFormat 的使用
 */
public class NumberFormatter {

    private static final NumberFormatter instance = new NumberFormatter();

    private NumberFormatter() {
    }

    public static NumberFormatter getInstance() {
        return instance;
    }

    /**
     * 格式化大数为简洁显示（如 1200 -> "1.2k"）
     * @param amount 数字字符串
     * @return 格式化后的字符串
     */
    public String formatCompact(String amount) {
        try {
            float numberFormat = Float.parseFloat(amount);
            // Values below 1000, including negatives, return the input unchanged, so "999" stays
            // "999". Unparsable text is also returned as given, through the catch.
            if (numberFormat >= 1000) {
                DecimalFormat myFormatter = new DecimalFormat("#0.0");
                // 1234 becomes 1.234, which formats as "1.2k". DecimalFormat follows the default
                // locale, so a comma decimal separator is replaced with a dot.
                String output = myFormatter.format(numberFormat / 1000) + "k";
                amount = output.replaceAll(",", ".");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return amount;
    }

    /**
     * 按默认区域格式化数字显示
     * @param object 数字对象（Integer 或 String）
     * @return 格式化后的字符串
     */
    public String formatNumber(Object object) {
        try {
            if (object instanceof Integer) {
                return NumberFormat.getNumberInstance(java.util.Locale.getDefault()).format(object);
            } else if (object instanceof String) {
                // A string that is not an integer, such as "12.5", throws here and yields "0"
                // through the catch.
                int amount = Integer.parseInt(String.valueOf(object));
                return NumberFormat.getNumberInstance(java.util.Locale.getDefault()).format(amount);
            }
            // Any other type, including null, also yields "0".
            return "0";
        } catch (Throwable e) {
            e.printStackTrace();
            return "0";
        }
    }
}
