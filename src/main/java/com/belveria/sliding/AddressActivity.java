/*
 * An Activity subclass that adds nothing to Activity's default behaviour.
 */
package com.belveria.sliding;

import android.app.Activity;

public class AddressActivity extends Activity {
}
