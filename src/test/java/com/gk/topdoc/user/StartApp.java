/*
 * Runs the home screen once to look at it, not to check anything. start launches IndexActivity
 * with the launcher intent and lets it settle. print then walks the decor view tree, writing
 * visible texts, named leaf widgets and list contents to standard output. Finally, the same decor
 * view is drawn into a bitmap and written out as PNG.
 */
package com.gk.topdoc.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gk.topdoc.user.adapter.DisListAdapter;
import com.gk.topdoc.user.http.beans.detail.DiseasesBean;
import com.gk.topdoc.user.ui.IndexActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): launches IndexActivity as the launcher would, against the replacement
 * server, prints what the first screen shows and saves its screenshot to target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity home = launch(IndexActivity.class, main);
		// The two waitFor(() -> true) calls around a half-second sleep give late results time to
		// reach the screen before it is read.
		waitFor(() -> true);
		Thread.sleep(500);
		waitFor(() -> true);
		System.out.println("Server: " + System.getProperty("topdoc.server"));
		System.out.println("Screen: " + home.getClass().getSimpleName());
		print(home.getWindow().getDecorView());
		View root = home.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, which the w360dp-h640dp qualifier
		// fixes. Native graphics mode is what makes draw put real pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/home.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void print(View v) {
		// An invisible view is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  text: " + ((TextView) v).getText());
		} else if (v.getId() != View.NO_ID && v.getClass() != View.class && !(v instanceof ViewGroup)) {
			System.out.println("  " + v.getClass().getSimpleName() + ": " + v.getResources().getResourceEntryName(v.getId()));
		}
		// A list prints its adapter's items on one line, and its child rows are not walked.
		// DisListAdapter items are read from its items list, and disease beans are shown by name.
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			StringBuilder rows = new StringBuilder();
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter() instanceof DisListAdapter ? ((DisListAdapter) list.getAdapter()).items.get(i) : list.getAdapter().getItem(i);
				rows.append(item instanceof DiseasesBean ? ((DiseasesBean) item).name : String.valueOf(item)).append(' ');
			}
			System.out.println("  list " + v.getResources().getResourceEntryName(v.getId()) + ": " + rows.toString().trim());
			return;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
		}
	}
}
