/*
 * Hosts the bookstore fragment declared in its layout as a standalone screen, showing the
 * fragment's back button and hiding its search button. The activity registers itself with the
 * application on create, unregisters on destroy, and exposes its starting Intent through
 * getCategoryIntent.
 */
package com.daltezo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class CategoryActivity extends BaseActivity {

    BookstoreFragment mBookstoreFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((EBookApplication) this.getApplication()).addActivity(this);
        setContentView(R.layout.activity_category);
        mFragmentManager = getSupportFragmentManager();
        mBookstoreFragment = (BookstoreFragment) mFragmentManager.findFragmentById(R.id.bookstore_fragment);
        // Works only after setContentView, which creates the fragment declared in the layout.
        mBookstoreFragment.mMainLayout.findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        mBookstoreFragment.mMainLayout.findViewById(R.id.btn_search).setVisibility(View.GONE);
    }

    public Intent getCategoryIntent() {
        return getIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((EBookApplication) this.getApplication()).removeActivity(this);
    }
}
