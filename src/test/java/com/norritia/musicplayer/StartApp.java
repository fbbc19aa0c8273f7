package com.norritia.musicplayer;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program in its host, Robolectric (README: "Start"): builds MainActivity, hands what the app starts
 * for MainService to a real MainService, lets it run, prints the tabs and the texts on the screen and saves a
 * picture of it as target/screen.png (and of a dialog on it as target/dialog.png).
 * Not a test: the plain test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Device.class)
public class StartApp {
	/** The application on a device whose storage is mounted, as on a phone (Robolectric's is not). */
	public static class Device extends MainApp {
		@Override
		public void onCreate() {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			super.onCreate();
		}
	}

	@Test
	public void start() throws Exception {
		ServiceHost host = new ServiceHost();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		host.run(Long.getLong("start.seconds", 4) * 1000);

		ActionBar bar = activity.getSupportActionBar();
		StringBuilder tabs = new StringBuilder();
		for (int i = 0; i < bar.getTabCount(); i++)
			tabs.append(i == bar.getSelectedNavigationIndex() ? " [" : " ").append(bar.getTabAt(i).getText())
					.append(i == bar.getSelectedNavigationIndex() ? "]" : "");
		System.out.println("Tabs:" + tabs);
		View screen = activity.getWindow().getDecorView();
		System.out.println("Screen:");
		printTexts(screen, "  ");
		save(screen, "screen.png");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:");
			printTexts(dialog.getWindow().getDecorView(), "  ");
			save(dialog.getWindow().getDecorView(), "dialog.png");
		}
		host.destroy();
	}

	private static void printTexts(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i), indent);
	}

	private static void save(View view, String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + file.getAbsolutePath());
	}
}
