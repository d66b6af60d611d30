/*
 * Fills a ViewPager with one inflated page per entry of the parallel title and text arrays, and
 * keeps the bottom button's label in step with the selected page. The button moves one page
 * forward until the last page, where it ends the guide. The skip button ends it from any page.
 * Ending the guide starts MainActivity and finishes this screen, so back does not return here.
 */
package com.daltezo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * The guide shown on first use (StartupActivity starts it): a few swiped pages, then the main
 * screen. "Skip" goes there at once.
 */
public class GuidePageActivity extends BaseActivity {

	/**
	 * TITLES and TEXTS are read at the same index, so both must keep the same length;
	 * TITLES.length alone sets the page count and the last-page test.
	 */
	private static final int[] TITLES = { R.string.guide_title, R.string.guide_title2, R.string.guide_title2 };
	private static final int[] TEXTS = { R.string.guide_original, R.string.guide_publish, R.string.guide_magazine };

	private ViewPager mViewPager;
	private Button mNextBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		mNextBtn = (Button) findViewById(R.id.btn_next);
		mViewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return TITLES.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Each page is inflated afresh and added to the container, and the page view
				// itself is the key object, which is why isViewFromObject compares by identity and
				// destroyItem removes that same view.
				View page = View.inflate(GuidePageActivity.this, R.layout.page_guide, null);
				((TextView) page.findViewById(R.id.title)).setText(TITLES[position]);
				((TextView) page.findViewById(R.id.text)).setText(TEXTS[position]);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showButton(position);
			}
		});
		// onPageSelected is not called for the page shown first, so the label is set here once.
		showButton(0);

		mNextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With three titles, from page 1 next is 2 and the pager moves; from page 2 next
				// is 3, which is not below 3, so the main screen opens.
				int next = mViewPager.getCurrentItem() + 1;
				if (next < TITLES.length) {
					mViewPager.setCurrentItem(next);
				} else {
					openMain();
				}
			}
		});
		findViewById(R.id.btn_ignore).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMain();
			}
		});
	}

	/** "Next" on every page but the last, which says "Start". */
	private void showButton(int position) {
		mNextBtn.setText(position == TITLES.length - 1 ? R.string.guide_use : R.string.guide_next);
	}

	private void openMain() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
