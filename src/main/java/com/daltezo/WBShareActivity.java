/*
 * Declares a share callback screen that inherits everything from the sharing library's base
 * activity.
 */
package com.daltezo;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
