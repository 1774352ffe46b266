package net.welnebex.arabic;

import com.ibm.icu.text.ArabicShaping;
import com.ibm.icu.text.ArabicShapingException;

/**
 * Arabic text for views that do not join letters themselves: each letter is turned into the form
 * its place in the word takes (the presentation forms, lam-alef ligatures included).
 */
public class ArabicUtilities {

	private static final ArabicShaping SHAPER = new ArabicShaping(ArabicShaping.LETTERS_SHAPE
			| ArabicShaping.TEXT_DIRECTION_LOGICAL | ArabicShaping.LENGTH_GROW_SHRINK);

	public static boolean hasArabicLetters(String text) {
		if (text == null)
			return false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= '\u0600' && c <= '\u06FF') || (c >= '\u0750' && c <= '\u077F')
					|| (c >= '\uFB50' && c <= '\uFDFF') || (c >= '\uFE70' && c <= '\uFEFF'))
				return true;
		}
		return false;
	}

	/**
	 * Returns other text (and null) unchanged.
	 */
	public static String reshape(String text) {
		if (!hasArabicLetters(text))
			return text;
		try {
			return SHAPER.shape(text);
		} catch (ArabicShapingException e) {
			return text;
		}
	}
}
