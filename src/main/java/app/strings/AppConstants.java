package app.strings;

/**
 * Base of NumberParsing: the string helpers of this package, through BaseHelper.
 */
public class AppConstants extends BaseHelper {
}
