/*
 * Holds one named reading with its unit, flags and timestamp, and formats its two float values as
 * plain decimal text with no exponent or trailing zeros.
 */
package decimal;

import java.math.BigDecimal;

public final class Reading {

    public String name;
    public String unit;
    public float value;
    public float altValue;
    public boolean negative;
    public boolean visible;
    public boolean selected;
    public boolean enabled;
    public Long timestamp;

    public final String valueText() {
        return formatPlain(String.valueOf(this.value));
    }

    public final String altValueText() {
        return formatPlain(String.valueOf(this.altValue));
    }

    public final String formatPlain(String ret) {

        String floatStr = ret;
        // Other inputs go through BigDecimal: "12.50" becomes "12.5", "100.0" strips to 1E+2 and
        // prints as "100", and "1.0E-5" gives "0.00001". Text such as "NaN" fails to parse and
        // yields "0".
        if (ret.equals("0.0")) {
            floatStr = "0";
        } else {
            try {
                floatStr = new BigDecimal(floatStr).stripTrailingZeros().toPlainString();
            } catch (Exception e) {
                e.printStackTrace();
                floatStr = "0";
            }
        }
        return floatStr;
    }
}
