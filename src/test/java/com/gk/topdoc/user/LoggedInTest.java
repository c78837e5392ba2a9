package com.gk.topdoc.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.gk.topdoc.user.ui.LoginActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

/** Signs up a new user through the server's API and logs in through LoginActivity. */
public abstract class LoggedInTest extends AppTestBase {

	protected String account, phone;
	protected final String password = "secret1";

	@Before
	public void logIn() {
		// n stays below 10^8, so "%08d" always gives 8 digits: n = 12345 makes account "u12345"
		// and phone "13800012345", 11 digits.
		long n = System.nanoTime() % 100000000L;
		account = "u" + n;
		phone = "138" + String.format("%08d", n);
		api("userpersonal", "register", "account", account, "phonenum", phone, "passwd", password, "code", "");
		LoginActivity login = launch(LoginActivity.class, null);
		LoginTest.logIn(login, account, password);
		waitFor(login::isFinishing);
	}

	/** The camera or gallery: a photo written to the file of a media store row. */
	protected static void photo(Activity a, Uri row) throws Exception {
		Cursor c = a.getContentResolver().query(row, new String[] { "_data" }, null, null, null);
		// The row must exist, because the result of moveToFirst is not checked before the path is
		// read.
		c.moveToFirst();
		File f = new File(c.getString(0));
		c.close();
		// ImageIO.write cannot create the file when its folder is missing.
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
	}

	/** A spinner item picked as on a device (the listener gets the laid-out item view). */
	protected static void select(Spinner spinner, int position) {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		spinner.setSelection(position);
		waitFor(() -> true);
		// Cleared only after the wait, so the selection runs with the property set and later
		// selections do not.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** Hands the child's result back to the screen that started it for a result. */
	protected static void back(Activity to, Activity child) {
		shadowOf(to).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		waitFor(() -> true);
	}

	protected static void dialogClick(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		waitFor(() -> true);
	}

	protected static boolean visible(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
