/*
 * Lets the user choose a monthly package and go to checkout. onCreate wires the views and starts a
 * DataLoader request for the package list behind a dialog that cannot be cancelled. taskFinished
 * either hides the purchase controls (the response marks the user as already monthly) or stores
 * the packages, pre-selects the first one and installs the grid adapter. Grid clicks change the
 * selected id and the description text and restyle the cells. The backTv click acts as the
 * purchase button: it opens CheckoutActivity and registers a message handler whose message code 13
 * marks the package as opened.
 */
package com.daltezo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.model.DataLoader;
import com.model.MessageManager;
import com.model.TaskType;
import com.widget.StaticGridView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 开通包月套餐activity
 */
public class OpenMonthlyPayComboActivity extends BaseActivity {

	/**
	 * Package entries from the response's "packages"; the grid adapter and the click listener
	 * index into it.
	 */
	private JSONArray mJsonArray;
	/**
	 * Whole response, kept so the purchase click can check "ismonthly" again.
	 */
	private JSONObject mJson;
	private StaticGridView mGridView;
	private TextView mComboStateTv;
	/**
	 * Id of the selected package: the first package after loading, then whichever cell was clicked
	 * last; sent to checkout as "idList".
	 */
	private String mMonthyPayComboId;
	/**
	 * Set by the MessageManager handler; once true, further purchase clicks only show the toast.
	 */
	private boolean isOpenMonthyPayCombo = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The activity registers itself with the application and removes itself in onDestroy.
		setContentView(R.layout.activity_open_monthly_pay_combo);
		((EBookApplication)getApplication()).addActivity(this);
		
		findView();
		initGridView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		((EBookApplication)getApplication()).removeActivity(this);
	}
	
	private void findView() {
		((TextView)findViewById(R.id.navbar_top_title)).setText(R.string.title_open_pay_monthly_combo);
		mGridView = (StaticGridView) findViewById(R.id.gridview_combo);
		mComboStateTv = (TextView) findViewById(R.id.tv_combo_state);
		
		findViewById(R.id.backTv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checkout opens only if this screen has not seen the opened message and the
				// response did not mark the user as monthly.
				if (!isOpenMonthyPayCombo && mJson.optInt("ismonthly") != 1) {
					Intent intent = new Intent(OpenMonthlyPayComboActivity.this, CheckoutActivity.class);
					intent.putExtra("idList", mMonthyPayComboId);
					intent.putExtra("contentType", 7);
					startActivity(intent);
					// Each purchase click registers its own handler; a message with what == 13
					// flips isOpenMonthyPayCombo.
					MessageManager.getInstance().addHandler(new Handler(){
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							if (msg.what == 13) {
								isOpenMonthyPayCombo = true;
							}
						}
					});
				} else {
					Toast.makeText(OpenMonthlyPayComboActivity.this,
							getString(R.string.no_open_monthy_pay),
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	private void initGridView() {
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked package's memo is appended to the abstract label, and its id becomes
				// the one sent to checkout.
				mComboStateTv.setText(getString(R.string.monthy_pay_abstract)+mJsonArray.optJSONObject(position).optString("memo"));
				mMonthyPayComboId = mJsonArray.optJSONObject(position).optString("id");
				// Restyles every cell, taking the grid child index as the package position: the
				// clicked one gets the selected background and white text, the others the normal
				// background and the other colour.
				for (int i = 0; i < mJsonArray.length(); i++) {
					View childView = mGridView.getChildAt(i);
					if (i == position) {
						childView.setBackgroundResource(R.drawable.bg_taocan_select);
						((TextView)childView.findViewById(R.id.firstComboTv)).setTextColor(Color.parseColor("#FFFFFF"));
						((TextView)childView.findViewById(R.id.comboPriceTv)).setTextColor(Color.parseColor("#FFFFFF"));
					} else {
						childView.setBackgroundResource(R.drawable.bg_taocan);
						((TextView)childView.findViewById(R.id.firstComboTv)).setTextColor(Color.parseColor("#367362"));
						((TextView)childView.findViewById(R.id.comboPriceTv)).setTextColor(Color.parseColor("#367362"));
					}
				}
			}
		});
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("taskType", TaskType.TaskType_open_monthly_pay_combo);
		DataLoader.getInstance(this).startTask(params, this);
		// The dialog is removed in taskFinished.
		showCustomDialog(Dialog_CanntCancel);
	}

	@Override
	public void taskFinished(TaskType type, Object result) {
		super.taskFinished(type, result);
		
		// Removed before the result is checked, so the dialog also closes on errors and null
		// results.
		removeDialog(Dialog_CanntCancel);
		if (result != null) {
			if (result instanceof Error) {
				showTipsDialog(null, ((Error) result).getMessage());
			} else {
				switch (type) {
				case TaskType_open_monthly_pay_combo:
					if (result instanceof JSONObject) {
						mJson = (JSONObject) result;
						// A user already on a monthly package sees no purchase button, state text
						// or grid, only the toast.
						if (mJson.optInt("ismonthly") == 1) {
							findViewById(R.id.backTv).setVisibility(View.GONE);
							findViewById(R.id.tv_combo_state).setVisibility(View.GONE);
							findViewById(R.id.gridview_combo).setVisibility(View.GONE);
							Toast.makeText(this, getString(R.string.no_open_monthy_pay), Toast.LENGTH_LONG).show();
						} else {
							mJsonArray = mJson.optJSONArray("packages");
							// With a missing or empty list, the id and label stay unset and the
							// grid shows no cells.
							if (mJsonArray != null && mJsonArray.length() > 0) {
								mMonthyPayComboId = mJsonArray.optJSONObject(0).optString("id");
								findViewById(R.id.backTv).setVisibility(View.VISIBLE);
								findViewById(R.id.tv_combo_state).setVisibility(View.VISIBLE);
								mComboStateTv.setText(getString(R.string.monthy_pay_abstract)+mJsonArray.optJSONObject(0).optString("memo"));
								
							}
							// The adapter is installed only here, so the grid stays empty until
							// the response arrives.
							mGridView.setAdapter(new MyAdapter());
						}
					}
					break;
		
				default:
					break;
				}
			}
		}
	}
	
	class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mJsonArray == null ? 0 : mJsonArray.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return mJsonArray.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView comboName;
			TextView comboPrice;
			
			if (convertView == null) {
				convertView = LayoutInflater.from(OpenMonthlyPayComboActivity.this).inflate(R.layout.item_combo, null);
				comboName = (TextView) convertView.findViewById(R.id.firstComboTv);
				comboPrice = (TextView) convertView.findViewById(R.id.comboPriceTv);
				
				ViewHold viewHold = new ViewHold();
				viewHold.comboName = comboName;
				viewHold.comboPrice = comboPrice;
				convertView.setTag(viewHold);
			} else {
				ViewHold viewHold = (ViewHold) convertView.getTag();
				comboName = viewHold.comboName;
				comboPrice = viewHold.comboPrice;
			}
			
			JSONObject json = mJsonArray.optJSONObject(position);
			comboName.setText(json.optString("name"));
			comboPrice.setText(json.optString("memo"));
			// Position 0 is highlighted to match the default id set in taskFinished; other cells
			// keep the item layout's own styling.
			if (position == 0) {
				convertView.setBackgroundResource(R.drawable.bg_taocan_select);
				comboName.setTextColor(Color.parseColor("#FFFFFF"));
				comboPrice.setTextColor(Color.parseColor("#FFFFFF"));
			}
			
			return convertView;
		}
		
		class ViewHold {
			TextView comboName;
			TextView comboPrice;
		}
	}
}
