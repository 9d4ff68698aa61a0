/*
 * Hosts five fragments in a view pager that a bottom menu controls. They are a home page, three
 * WebFragments each given its page address under "fragmenturl", and a personal-center page. The
 * fragments switch pages through the StatusListener callback. Tapping the last tab without a
 * stored session opens Login2 for a result, and a RESULT_OK reply selects that tab. The session id
 * is loaded from preferences at creation, and the back key exits only on a second press within two
 * seconds.
 */
package com.calderio.lihaoku;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.Toast;

import com.calderio.lihaoku.base.StatusListener;
import com.calderio.lihaoku.base.SessionConfig;
import com.calderio.lihaoku.view.Bottommenu1;
import com.calderio.lihaoku.view.NoScroolViewPager;
import com.calderio.lihaoku.view.UpdateChecker;
import com.calderio.mkh.common.PrefsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页面
 */
public class MainActivity extends FragmentActivity implements StatusListener{
	private NoScroolViewPager viewPager;
	private Bottommenu1 bottomMenu;
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private FragmentAdapter pagerAdapter;
	/**
	 * Time of the last back press in milliseconds; at 0 the first press always falls outside the
	 * window and shows the toast.
	 */
	private long lastBackPressTime = 0;
	private HomeFragment homeFragment;
	private WebFragment haoliFragment;
	private WebFragment categoryFragment;
	private WebFragment cartFragment;
	private MyCenterFragment mineFragment;
	private UpdateChecker updateChecker;

	@Override
	public void onStatusChanged(int status) {
		// The status value is used directly as the page index, so it must be in the range 0 to 4.
		viewPager.setCurrentItem(status, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 17 matches the request made when the account tab is tapped without a session.
		// Login2 returns RESULT_OK only after saving the session.
		if(resultCode == Activity.RESULT_OK && requestCode == 17){
			viewPager.setCurrentItem(4, false);
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Loaded before any tab tap so the login check at position 4 sees earlier logins; it stays
		// null if none was ever saved.
		SessionConfig.sessionId = PrefsUtils.getString(this, "sessionid", null);
		bottomMenu = (Bottommenu1) findViewById(R.id.myinfo_bottommenu1);
		viewPager = (NoScroolViewPager) findViewById(R.id.viewpager);
		updateChecker = new UpdateChecker(this);
		updateChecker.checkUpdate();
		homeFragment = new HomeFragment();
		homeFragment.setCallback(this);
		
		haoliFragment = new WebFragment();
		Bundle b_haoli = new Bundle();
		b_haoli.putString("fragmenturl", "http://www.shop.example/mobile/haoli.php");
		haoliFragment.setArguments(b_haoli);
		haoliFragment.setCallback(this);
		
		categoryFragment = new WebFragment();
		Bundle b_cat = new Bundle();
		b_cat.putString("fragmenturl", "http://www.shop.example/mobile/catalog.php");
		categoryFragment.setArguments(b_cat);
		categoryFragment.setCallback(this);
		
		cartFragment = new WebFragment();
		Bundle b_cart = new Bundle();
		b_cart.putString("fragmenturl", "http://www.shop.example/mobile/flow.php");
		cartFragment.setArguments(b_cart);
		cartFragment.setCallback(this);
		
		mineFragment = new MyCenterFragment();
		mineFragment.setTabSwitchListener(MainActivity.this);

		// The order of adding sets the page indices: 0 home, 1 haoli, 2 category, 3 cart, 4 mine.
		// Index 4 is hard-coded in the login gate and in onActivityResult.
		fragments.add(homeFragment);
		fragments.add(haoliFragment);
		fragments.add(categoryFragment);
		fragments.add(cartFragment);
		fragments.add(mineFragment);

		pagerAdapter = new FragmentAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		bottomMenu.setSelection(0);
		viewPager.setCurrentItem(0);
		// A limit equal to the page count keeps all five fragments alive once they are created, so
		// switching tabs does not rebuild the web pages.
		viewPager.setOffscreenPageLimit(fragments.size());

		bottomMenu.setOnPositionClickListener(new Bottommenu1.OnPositionClickListener() {

			@Override
			public void onPositionClick(int position, ImageButton ibutton) {
				// Without a session the menu highlight and page stay unchanged, and only a
				// RESULT_OK from Login2 moves to page 4.
				if(position == 4 && TextUtils.isEmpty(SessionConfig.sessionId)){
					Intent intent = new Intent(MainActivity.this, Login2.class);
					startActivityForResult(intent, 17);
				}else{
					bottomMenu.setBtnBackgroup(ibutton);
					viewPager.setCurrentItem(position, false);
				}
			}
		});

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeps the menu highlight in step when the page changes from code, as in
				// onStatusChanged or onActivityResult.
				bottomMenu.setSelection(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Serves fragments from the list that onCreate already built, so position n is always the n-th
	 * fragment added.
	 */
	class FragmentAdapter extends android.support.v4.app.FragmentPagerAdapter {
		FragmentManager fragmentManager;
		List<Fragment> fragments;

		public FragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragmentManager = fm;
			this.fragments = fragments;
		}

		// 返回指定位置的页面
		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		// 页面数量
		@Override
		public int getCount() {
			return fragments.size();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Example: a press at t shows the toast. A press at t+1500 ms is within 2000 ms and
			// exits. A press at t+2500 ms shows the toast again and restarts the window.
			if (System.currentTimeMillis() - lastBackPressTime > 2000) {
				Toast.makeText(this, getResources().getString(R.string.cyht_exit), Toast.LENGTH_SHORT).show();
				lastBackPressTime = System.currentTimeMillis();

			} else {
				finish();
				// Ends the whole process after finishing the activity.
				System.exit(0);
			}
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

}
