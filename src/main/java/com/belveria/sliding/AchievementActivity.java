/*
 * Plain class with no fields, methods or superclass.
 */
package com.belveria.sliding;

public class AchievementActivity {
}
