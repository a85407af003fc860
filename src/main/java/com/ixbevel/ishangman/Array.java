/*
 * Static integer table holding the same value in all nine slots.
 */
package com.ixbevel.ishangman;

public class Array {
	static int girdviewimg[] = { 2131165441,
			2131165441, 2131165441,
			2131165441, 2131165441,
			2131165441, 2131165441,
			2131165441 ,2131165441};
}
