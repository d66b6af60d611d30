/*
 * Stand-in for com.app.zxing.camera.MipcaActivityCapture, the QR/barcode scanner screen (it needs a
 * camera). It says that no camera is available and closes.
 */
package com.app.zxing.camera;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class MipcaActivityCapture extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Toast.makeText(this, "没有可用的摄像头，无法扫描", Toast.LENGTH_SHORT).show();
		finish();
	}
}
