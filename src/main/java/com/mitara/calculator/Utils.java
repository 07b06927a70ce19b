/*
 * Evaluates calculator operations on BigDecimal operands and formats results for display.
 * decimalValue handles two-operand operator codes and singleValue handles one-operand codes; both
 * use exact BigDecimal arithmetic where they can and double math elsewhere. Double results come
 * back through parseDecimal, which maps infinity and NaN to null, so a null result marks an
 * operation with no valid value. getDisplayByValueAndLength shortens a value to fit a character
 * budget, and sine, cosine and tangent pass their results through it at Calculator.mMaxNumberPort
 * to round them. Both evaluators read Calculator.mMaxNumberLand as the division scale.
 */
package com.mitara.calculator;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.draberen.appbaselayer.SMBaseApi;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * The text String.format produces for a NaN double; the formatters return it unchanged without
     * stripping digits.
     */
    public static final String NAN = "NaN";

    // Factorial of x: exact product for whole numbers, Lanczos approximation of x * Gamma(x) otherwise
    public static double Gamma(double x) {
        // Negative input and input of 173 or more give NaN; whole 171 and 172 overflow to Infinity
        // in the loop, which parseDecimal then turns into null.
        if (x >= 173 || x < 0) {
            return Double.NaN;
        } else if (x <= 172 && isInt(x)) {
            double result = 1;
            // Exact product 1..x, so 0 gives 1 and 5 gives 120.
            for (int n = 1; n <= x; n++) {
                result = result * n;
            }
            return result;
        }

        // Series coefficients for the Lanczos sum with offset g = 5.5; the sum below evaluates ln
        // Gamma(z).
        final double[] p = {76.18009172947146, -86.50532032941678, 24.01409824083091, -1.231739572450155,
                0.001208650973866179, -0.000005395239384953};

        double z = x;
        double g = 5.5;
        double firstTemp = z + g;
        double secondTemp = firstTemp - (z + 0.5) * Math.log(firstTemp);
        double sum = 1.000000000190015;
        double currentDenum = z;
        // Adds p[i] / (z + i + 1) for i = 0..5, so the denominators run from z + 1 to z + 6.
        for (int i = 0; i <= 5; i++) {
            currentDenum = currentDenum + 1;
            double q = p[i];
            double currentQuotient = q / currentDenum;
            sum = sum + currentQuotient;
        }
        // 2.5066282746310007 is sqrt(2 * PI)
        double sum2 = sum * 2.5066282746310007;
        sum2 = sum2 / z;
        // exp of ln Gamma(z) gives Gamma(z), and multiplying by z gives Gamma(z + 1), which is z
        // factorial; for example 0.5 gives about 0.8862.
        double result = z * Math.exp(-secondTemp + Math.log(sum2));
        return result;
    }

    public static double acosh(double x) {
        // Computes ln(x + sqrt(x * x - 1)); if x * x already overflows, that Infinity is returned
        // directly.
        double result = x * x;
        if (Double.isInfinite(result) || Double.isNaN(result)) {
            return result;
        }
        result = result - 1;
        // Any x strictly between -1 and 1 makes this negative, so the result is NaN rather than a
        // root of a negative number.
        if (result < 0) {
            return Double.NaN;
        }
        result = Math.sqrt(result) + x;
        if (Double.isInfinite(result) || Double.isNaN(result)) {
            return result;
        }
        result = Math.log(result);
        return result;
    }

    public static double asinh(double x) {
        // asinh is odd, so a negative x is taken through -x: for a large negative x,
        // sqrt(x * x + 1) + x cancels to 0.
        if (x < 0) {
            return -asinh(-x);
        }
        // Computes ln(x + sqrt(x * x + 1)) for x >= 0; an x large enough for x * x to overflow
        // returns Infinity.
        double result = x * x;
        if (Double.isInfinite(result) || Double.isNaN(result)) {
            return result;
        }
        result = result + 1;
        result = Math.sqrt(result) + x;
        if (Double.isInfinite(result) || Double.isNaN(result)) {
            return result;
        }
        result = Math.log(result);
        return result;
    }

    public static double atanh(double x) {
        // Computes 0.5 * ln((1 + x) / (1 - x)); x = 1 gives Infinity, x = -1 gives -Infinity and
        // |x| > 1 gives NaN, all of which parseDecimal maps to null.
        return Math.log((x + 1) / (1 - x)) / 2;
    }

    // Formats the double value of the decimal with %.?g (or fixed notation for small values)
    // and strips trailing zeros of the mantissa.
    private static String formatDecimalAsDouble(BigDecimal decimal, int maxLength, int minMaxLength) {
        String result;
        String pt = "%." + maxLength + "g";
        // Fixed notation is used when the integer part is zero and the scale fits the precision.
        // For example, 0.125 with maxLength 8 and minMaxLength 10 formats with "%10.8f" as
        // "0.12500000" and strips to "0.125".
        if (decimal.toBigInteger().signum() == 0 && decimal.scale() <= maxLength) {
            pt = "%" + minMaxLength + "." + maxLength + "f";
        }
        result = String.format(Locale.US, pt, decimal.doubleValue());
        if (result.equals(NAN)) {
            return result;
        }
        String exp = null;
        // %g switches to scientific form for large or very small magnitudes, such as
        // "1.23000e+10"; the exponent is split off so zeros can be stripped from the mantissa
        // alone.
        int expIdx = result.indexOf('e');
        if (expIdx != -1) {
            String exponent = result.substring(expIdx + 1);
            if (exponent.startsWith("+")) {
                exponent = exponent.substring(1);
            }
            // Parsing drops the plus sign and leading zeros, so "+10" becomes "10" and "-05"
            // becomes "-5", giving "1.23e10" at the end.
            exp = String.valueOf(Integer.parseInt(exponent));
            result = result.substring(0, expIdx);
        }

        int ptIdx = result.indexOf('.');
        if (ptIdx == -1) {
            ptIdx = result.indexOf(',');
        }
        if (ptIdx != -1) {
            // Zeros are stripped only after a decimal point, so "1200" keeps its digits; a point
            // left bare, as in "5.", is removed next.
            while (result.length() > 0 && result.endsWith("0")) {
                result = result.substring(0, result.length() - 1);
            }
            if (result.length() == ptIdx + 1) {
                result = result.substring(0, result.length() - 1);
            }
        }
        if (exp != null) {
            result = result + "e" + exp;
        }
        // trim removes the leading spaces that the %N.Mf width pads in.
        return result.trim();
    }

    private static String formatBigDecimal(BigDecimal decimal, int maxLength, int minMaxLength) {
        // Any zero, whatever its scale (0.00 included), returns "0" directly.
        if (decimal.compareTo(BigDecimal.ZERO) == 0) {
            return "0";
        }
        String pt = "%." + maxLength + "g";
        if (decimal.toBigInteger().signum() == 0 && decimal.scale() <= maxLength) {
            pt = "%" + minMaxLength + "." + maxLength + "f";
        }
        // Unlike formatDecimalAsDouble, the BigDecimal is formatted itself, so the digits come
        // from the exact decimal value, not its double approximation.
        String result = String.format(Locale.US, pt, decimal);
        if (result.equals(NAN)) {
            return result;
        }
        String exp = null;
        int expIdx = result.indexOf('e');
        if (expIdx != -1) {
            String exponent = result.substring(expIdx + 1);
            if (exponent.startsWith("+")) {
                exponent = exponent.substring(1);
            }
            exp = String.valueOf(Integer.parseInt(exponent));
            result = result.substring(0, expIdx);
        }

        int ptIdx = result.indexOf('.');
        if (ptIdx == -1) {
            ptIdx = result.indexOf(',');
        }
        if (ptIdx != -1) {
            while (result.length() > 0 && result.endsWith("0")) {
                result = result.substring(0, result.length() - 1);
            }
            if (result.length() == ptIdx + 1) {
                result = result.substring(0, result.length() - 1);
            }
        }
        if (exp != null) {
            result = result + "e" + exp;
        }
        return result.trim();
    }

    private static boolean isPlainNotation(String number) {
        // BigDecimal.toString writes large values as "1.23E+10"; such a string, with the point
        // before "E+", counts as not plain, while "1.2E-8" counts as plain.
        int dotIdx = number.indexOf('.');
        int expIdx = number.indexOf("E+");
        return dotIdx == -1 || expIdx == -1 || expIdx <= dotIdx;
    }

    public static String getDisplayByValueAndLength(BigDecimal value, int longestLength) {
        String retVal = "";
        if (value == null) {
            return retVal;
        }
        int maxLength;
        maxLength = longestLength;
        // Tries precision longestLength first and lowers it by one until the string fits, so it
        // keeps as many digits as fit. If nothing fits, the precision-1 string is returned, and a
        // longestLength of 0 or less returns "".
        for (int i = maxLength; i > 0; i--) {
            DebugLog.log("Utils", value.toString());
            String originValue = value.toString();
            if (originValue.contains(".") && isPlainNotation(originValue)) {
                // Splits on a literal dot, which is escaped because split takes a regex; element 0
                // is the signed integer part, for example "-12" from "-12.5".
                String[] virtualTable = originValue.split("\\.");
                // The integer part is formatted alone first: if it already needs exponent form,
                // that result is kept and the fraction is dropped; otherwise the whole value is
                // formatted from its double.
                retVal = formatBigDecimal(new BigDecimal(virtualTable[0]), i, longestLength);
                if (!retVal.contains("e")) {
                    retVal = formatDecimalAsDouble(value, i, longestLength);
                }
            } else {
                retVal = formatBigDecimal(value, i, longestLength);
            }
            int containPoint = retVal.contains(".") ? 1 : 0;
            // A decimal point does not count against the length. Example: 123.456 with length 5
            // formats at precision 5 as "123.46", which is 6 characters with a point, so it fits.
            if (retVal.length() <= (longestLength + containPoint)) {
                break;
            }
        }
        return retVal;
    }

    public static String trimOneOnTail(String str) {
        // Drops the last character; strings of length 0 or 1 give "".
        return str.length() <= 1 ? "" : str.substring(0, str.length() - 1);
    }

    public static boolean isNegativeZero(String input) {
        if (TextUtils.isEmpty(input)) {
            return false;
        }
        if (input.charAt(0) != '-') {
            return false;
        }
        // Skips every '.' and '0' after the leading minus; the result is true only if the scan
        // reaches the end, so "-", "-0" and "-0.00" are true and "-0.01" is false.
        int i = 1;
        int len = input.length();
        for (i = 1; i < len; i++) {
            char ch = input.charAt(i);
            if (ch == '.' || ch == '0') {
                continue;
            }
            break;
        }
        return i == input.length();
    }

    public static BigDecimal parseDecimal(double result) {
        // Null stands for "no valid result" and is passed back to callers of decimalValue and
        // singleValue.
        if (Double.isInfinite(result) || Double.isNaN(result)) {
            return null;
        } else {
            // Going through Double.toString keeps the short decimal form, so 0.1 becomes 0.1
            // rather than the long binary expansion new BigDecimal(0.1) would give.
            return new BigDecimal(Double.toString(result));
        }
    }

    public static BigDecimal parseStringToDecimal(String input) {
        BigDecimal result;
        try {
            // Null or empty input counts as zero.
            if (TextUtils.isEmpty(input)) {
                return BigDecimal.ZERO;
            } else {
                // A leading minus is stripped and the rest negated, so "-2.5" gives -2.5; a lone
                // "-" fails to parse and falls through to zero.
                if (input.charAt(0) == '-') {
                    result = new BigDecimal(input.substring(1)).negate();
                } else {
                    result = new BigDecimal(input);
                }
                return result;
            }
        } catch (Exception e) {
            // Any parse failure is logged and treated as zero, not passed on.
            DebugLog.log("Utils", "parseStringToDecimal error", e);
        }
        return BigDecimal.ZERO;
    }

    /**
     * Applies a two-operand Item operator code; null means the result is undefined or out of
     * range, and an unknown code yields zero.
     */
    public static BigDecimal decimalValue(BigDecimal left, int actionName, BigDecimal right) {
        BigDecimal result;
        if (actionName == Item.OP_ADD) {
            // addition
            result = left.add(right);
        } else if (actionName == Item.OP_MINUS) {
            // subtraction
            result = left.subtract(right);
        } else if (actionName == Item.OP_MUL) {
            // multiplication
            result = left.multiply(right);
            // The product must lie strictly inside plus or minus Double.MAX_VALUE, so later
            // doubleValue conversions of it stay finite.
            BigDecimal bmax = new BigDecimal(Double.MAX_VALUE);
            BigDecimal bmin = bmax.negate();
            if (result.compareTo(bmax) >= 0 || result.compareTo(bmin) <= 0) {
                return null;
            }
        } else if (actionName == Item.OP_DIV) {
            // division
            if (BigDecimal.ZERO.compareTo(right) == 0) {
                return null;
            }
            // A scale is required because an unscaled divide throws ArithmeticException on
            // repeating quotients such as 1/3.
            result = left.divide(right, Calculator.mMaxNumberLand + 6, RoundingMode.HALF_EVEN);
        } else if (actionName == Item.OP_YX) {
            // left to the power of right
            result = parseDecimal(Math.pow(left.doubleValue(), right.doubleValue()));
        } else if (actionName == Item.OP_XY) {
            // left-th root of right
            double degree = left.doubleValue();
            double radicand = right.doubleValue();
            // An odd whole degree, negative or not, of a negative radicand gives a negative real
            // root, for example degree 3 and radicand -8 give -2. Even degrees fall through to pow or sqrt of a
            // negative number, whose NaN parseDecimal turns into null.
            if (right.compareTo(BigDecimal.ZERO) < 0) {
                // The double % operator keeps the sign of the dividend, so degree -3 gives -1 and
                // the absolute value is compared. Example: degree -3 and radicand -8 give -pow(8,
                // -1/3) = -0.5.
                double parity = degree % 2.0;
                if (Math.abs(parity) == 1.0) {
                    return parseDecimal(-Math.pow(-radicand, 1.0 / degree));
                }
                // A degree that is not a whole number, such as 2.5, takes the real root of the
                // radicand's magnitude and stays positive.
                if (parity != 0.0) {
                    return parseDecimal(Math.pow(-radicand, 1.0 / degree));
                }
            }
            // Square roots use Math.sqrt directly rather than pow(radicand, 0.5).
            if (degree == 2.0) {
                result = parseDecimal(Math.sqrt(radicand));
            } else {
                result = parseDecimal(Math.pow(radicand, 1.0 / degree));
            }
        } else if (actionName == Item.OP_EE) {
            // left * 10^right
            BigDecimal power = parseDecimal(Math.pow(10.0, right.doubleValue()));
            // A power of ten that overflows to Infinity makes the whole result null. Example: 1.5
            // and 3 give 1.5 * 1000.0 = 1500.00.
            result = power != null ? left.multiply(power) : null;
        } else {
            result = BigDecimal.ZERO;
        }
        return result;
    }

    public static BigDecimal singleValue(int actionName, BigDecimal operand,
            boolean isRad) {
        BigDecimal result;
        if (actionName == Item.OP_MOD) {
            // percent
			BigDecimal divisor = new BigDecimal("100");
			// Division by 100 always ends in a finite decimal, so the unscaled divide cannot throw
			// here.
			result = operand.divide(divisor);
		} else if (actionName == Item.OP_1X) {
            // reciprocal
			if (BigDecimal.ZERO.compareTo(operand) == 0) {
				return null;
			}
			// 解决无限循环导致数据溢出的情况
			int length = Calculator.mMaxNumberLand + 6;
			result = BigDecimal.ONE.divide(operand, length, RoundingMode.HALF_EVEN);
        } else if (actionName == Item.OP_X2) {
            // square
            result = operand.pow(2,MathContext.DECIMAL64);
            // DECIMAL64 rounds the square to 16 significant digits before the same bound check
            // that multiplication uses.
            BigDecimal bmax = new BigDecimal(Double.MAX_VALUE);
            BigDecimal bmin = bmax.negate();
            if (result.compareTo(bmax) >= 0 || result.compareTo(bmin) <= 0) {
                return null;
            }
        } else if (actionName == Item.OP_X3) {
            // cube
            result = operand.pow(3,MathContext.DECIMAL64);
            BigDecimal bmax = new BigDecimal(Double.MAX_VALUE);
            BigDecimal bmin = bmax.negate();
            if (result.compareTo(bmax) >= 0 || result.compareTo(bmin) <= 0) {
                return null;
            }
        } else if (actionName == Item.OP_FAC) {
            // factorial
            result = parseDecimal(Gamma(operand.doubleValue()));
        } else if (actionName == Item.OP_SQRT) {
            // A negative operand gives NaN, so the result is null.
            result = parseDecimal(Math.sqrt(operand.doubleValue()));
        } else if (actionName == Item.OP_LOG) {
            result = parseDecimal(Math.log10(operand.doubleValue()));
        } else if (actionName == Item.OP_SIN) {
            // sine
            if (!isRad) {
                // parseDecimal turns Math.PI into the 16-digit decimal 3.141592653589793, used for
                // degree-to-radian conversion.
                BigDecimal rad = parseDecimal(Math.PI);
                if (rad != null) {
                    operand = operand.multiply(rad).divide(new BigDecimal("180"),Calculator.mMaxNumberLand + 6, RoundingMode.HALF_EVEN);
                }
            }
            // Exact zero is returned only when the operand is an exact multiple of that 16-digit
            // pi, for example radian input 0 or 3.141592653589793.
            BigDecimal remainder = operand.remainder(new BigDecimal("3.141592653589793"));
            if (remainder.compareTo(BigDecimal.ZERO) == 0) {
                return BigDecimal.ZERO;
            }
            // Rounding through the display formatter clears tiny double errors, and new BigDecimal
            // accepts the "1.2e-16" exponent form it may return.
            String data = Utils.getDisplayByValueAndLength(parseDecimal(Math.sin(operand.doubleValue())), Calculator.mMaxNumberPort);
            result = new BigDecimal(data);
        } else if (actionName == Item.OP_SIN_1) {
            // arcsine
            double radResult = Math.asin(operand.doubleValue());
            if (!isRad) {
                radResult = radResult / Math.PI * 180;
                result = parseDecimal(radResult);
            } else {
                result = parseDecimal(radResult);
            }
        } else if (actionName == Item.OP_COS) {
            // cosine
            if (!isRad) {
                BigDecimal remainder = operand.remainder(new BigDecimal(180));
                // Compared by value with the sign dropped, so 270 (remainder 90), 90.0 and -90
                // (remainder -90) return exact zero.
                if (remainder.abs().compareTo(new BigDecimal(90)) == 0){
                    // 解决cos90的结果
                    return  BigDecimal.ZERO;
                }
                BigDecimal rad = parseDecimal(Math.PI);
                operand = operand.multiply(rad).divide(new BigDecimal("180"),Calculator.mMaxNumberLand + 6, RoundingMode.HALF_EVEN);
            }

            String data = Utils.getDisplayByValueAndLength(parseDecimal(Math.cos(operand.doubleValue())), Calculator.mMaxNumberPort);
            result = new BigDecimal(data);
        } else if (actionName == Item.OP_COS_1) {
            // arccosine
            double radResult = Math.acos(operand.doubleValue());
            if (!isRad) {
                radResult = radResult / Math.PI * 180;
                result = parseDecimal(radResult);
            } else {
                result = parseDecimal(radResult);
            }
        } else if (actionName == Item.OP_TAN) {
            // tangent
            if (!isRad) {
                // In degree mode, any angle that leaves a remainder of plus or minus 90 after
                // division by 180 has no tangent and returns null, for example 90, 270 and -90.
                BigDecimal remainder = operand.remainder(new BigDecimal("180"));
                if (remainder.abs().compareTo(new BigDecimal("90")) == 0){
                    return null;
                }
                BigDecimal rad = parseDecimal(Math.PI);
                operand = operand.multiply(rad).divide(new BigDecimal("180"),Calculator.mMaxNumberLand + 6, RoundingMode.HALF_EVEN);
            }
            // Multiples of the 16-digit pi give exact zero, as for sine.
            BigDecimal remainder = operand
                    .remainder(new BigDecimal("3.141592653589793"));
            if (remainder.compareTo(BigDecimal.ZERO) == 0) {
                return BigDecimal.ZERO;
            }
            String data = Utils.getDisplayByValueAndLength(parseDecimal(Math.tan(operand.doubleValue())), Calculator.mMaxNumberPort);
            result = new BigDecimal(data);
        } else if (actionName == Item.OP_TAN_1) {
            // arctangent
            double radResult = Math.atan(operand.doubleValue());
            if (!isRad) {
                radResult = radResult / Math.PI * 180;
                result = parseDecimal(radResult);
            } else {
                result = parseDecimal(radResult);
            }
        } else if (actionName == Item.OP_LN) {
            result = parseDecimal(Math.log(operand.doubleValue()));
        } else if (actionName == Item.OP_LOG2) {
            // Base-2 logarithm by change of base from natural logarithms.
            double l = Math.log(operand.doubleValue())
                    / Math.log(2);
            result = parseDecimal(l);
        } else if (actionName == Item.OP_SINH) {
            result = parseDecimal(Math.sinh(operand.doubleValue()));
        } else if (actionName == Item.OP_SINH_1) {
            result = parseDecimal(Utils.asinh(operand.doubleValue()));
        } else if (actionName == Item.OP_COSH) {
            result = parseDecimal(Math.cosh(operand.doubleValue()));
        } else if (actionName == Item.OP_COSH_1) {
            result = parseDecimal(Utils.acosh(operand.doubleValue()));
        } else if (actionName == Item.OP_TANH) {
            result = parseDecimal(Math.tanh(operand.doubleValue()));
        } else if (actionName == Item.OP_TANH_1) {
            result = parseDecimal(Utils.atanh(operand.doubleValue()));
        } else if (actionName == Item.OP_2X) {
            // 2 to the power of x
            result = parseDecimal(Math.pow(2, operand.doubleValue()));
        } else if (actionName == Item.OP_EX) {
            // e to the power of x
            result = parseDecimal(Math.pow(Math.E, operand.doubleValue()));
        } else if (actionName == Item.OP_NEGATE) {
            // sign change
            result = operand.negate();
        } else {
            result = BigDecimal.ZERO;
        }
        return result;
    }

    /**
     * True for exactly seven button ids, the operator keys that take a second operand.
     */
    public static boolean isBinaryOperatorButtongId(int v) {
        if (v == R.id.yx) {
            return true;
        }

        if (v == R.id.div) {
            return true;
        }

        if (v == R.id.mul) {
            return true;
        }

        if (v == R.id.minus) {
            return true;
        }

        if (v == R.id.add) {
            return true;
        }

        if (v == R.id.x_sqrt_y) {
            return true;
        }

        if (v == R.id.ee) {
            return true;
        }

        return false;
    }

    /**
     * Integer division truncates, so 5.0 gives 50 / 10 = 5, equal to x, while 5.5 gives 55 / 10 =
     * 5, not equal.
     */
    public static boolean isInt(double x) {
        // true when x has no fractional part
        return (int) (x * 10) / 10 == x;
    }

    public static <T> T[] mergeArray(T[] first, T[] rest) {
        // When either array is null or empty, the other argument is returned as is, without
        // copying; if both are null, the result is null.
        if (first == null || first.length == 0) {
            return rest;
        }

        if (rest == null || rest.length == 0) {
            return first;
        }

        // copyOf keeps the runtime element type of first, and rest is appended after it.
        T[] all = Arrays.copyOf(first, first.length + rest.length);
        System.arraycopy(rest, 0, all, first.length, rest.length);
        return all;
    }

    public static boolean isShowInPCMode(Context context) {
        return SMBaseApi.isSmartisanPCMode(context);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Serializes a single-key object, such as {"mode":"x"}; a JSONException yields an empty
     * string.
     */
    public static String getJSONData(String key, String value) {
        try {
            JSONObject json = new JSONObject();
            json.put(key, value);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getJSONData(String key, int value) {
        try {
            JSONObject json = new JSONObject();
            json.put(key, value);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

}
