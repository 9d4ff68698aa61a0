package com.calderio.lihaoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import com.calderio.lihaoku.view.NoScroolViewPager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@RunWith(ShopRunner.class)
public class MainActivityTest {

	/** The app's start: five pages under the bottom menu, Home loads its page. Also the README's start command. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void start() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		NoScroolViewPager pager = main.findViewById(R.id.viewpager);
		assertNotNull(main.findViewById(R.id.myinfo_bottommenu1));
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		WebView home = main.findViewById(R.id.cyht_webview);
		assertEquals("http://www.shop.example/mobile/", shadowOf(home).getLastLoadedUrl());

		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			String url = f.getArguments() == null ? "" : " " + f.getArguments().getString("fragmenturl");
			System.out.println("page: " + f.getClass().getSimpleName() + url);
		}
		System.out.println("Home loaded: " + shadowOf(home).getLastLoadedUrl());
		View root = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screenshots/main.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}
}
