/*
 * An empty Activity subclass with no behaviour of its own.
 */
package com.mellanex.BILib;

import android.app.Activity;

public class R2Activity extends Activity {}
