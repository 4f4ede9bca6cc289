/*
 * Detects and strips characters treated as emoji. Strings are walked by code point, so a surrogate
 * pair counts as one character and is kept or dropped whole. setRightInfo replaces an EditText's
 * text only when something would be removed.
 */
package com.belveria.utils;

import android.widget.EditText;

/**
 * 表情字符的判断和过滤：BMP 以外的字符（表情都在这里）和 BMP 里的表情符号区
 */
public class EmojiUtil {

	public static boolean containsEmoji(String text) {
		for (int i = 0; i < text.length(); ) {
			int cp = text.codePointAt(i);
			if (isEmoji(cp)) {
				return true;
			}
			i += Character.charCount(cp);
		}
		return false;
	}

	/**
	 * 去掉表情，什么都不剩时返回 ""
	 */
	public static String filterEmoji(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); ) {
			int cp = text.codePointAt(i);
			if (!isEmoji(cp)) {
				sb.appendCodePoint(cp);
			}
			i += Character.charCount(cp);
		}
		return sb.toString();
	}

	/**
	 * 把输入框里的表情去掉
	 */
	public static void setRightInfo(EditText et) {
		String text = et.getText().toString();
		if (containsEmoji(text)) {
			et.setText(filterEmoji(text));
		}
	}

	private static boolean isEmoji(int cp) {
		// Every code point above U+FFFF counts as emoji, as do lone surrogates, the listed BMP
		// symbol blocks, the variation selectors, the zero-width joiner and the combining keycap.
		// For example, "a😀b" filters to "ab".
		return cp > 0xFFFF || (cp >= 0xD800 && cp <= 0xDFFF)
				|| (cp >= 0x2300 && cp <= 0x23FF) || (cp >= 0x2600 && cp <= 0x27BF)
				|| (cp >= 0x2B00 && cp <= 0x2BFF) || (cp >= 0xFE00 && cp <= 0xFE0F)
				|| cp == 0x200D || cp == 0x20E3;
	}
}
