/*
 * True when any string in the array is null or empty.
 */
package er.kj.iy.libs.core.lang;

public class ArrayUtil {

	public static boolean containsEmpty(String[] array) {
		for (String s : array) {
			if (s == null || s.length() == 0) {
				return true;
			}
		}
		return false;
	}
}
