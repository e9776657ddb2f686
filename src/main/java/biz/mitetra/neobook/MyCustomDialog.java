/*
 * Builds and shows one of two dialogs from a static factory. The full-screen splash forces the
 * calling Activity to portrait and spins a logo animation. The about dialog has a close button, a
 * logo that opens LOGO_URL in a viewer, and a version label read from the package info. The splash
 * case casts the context to Activity, so it must be called with one.
 */
package biz.mitetra.neobook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

public class MyCustomDialog extends AlertDialog {
	private static final String LOGO_URL = "http://logo-studio.example/";

	protected MyCustomDialog(Context context, int theme) {
		super(context, theme);
	}

	protected MyCustomDialog(Context context) {
		super(context);
	}

	public static final int DIALOG_SPLASH = 1;
	public static final int DIALOG_ABOUT = 2;

	/**
	 * Returns the dialog already shown, or null when id matches neither constant.
	 */
	public static AlertDialog show(Context context, int id) {
		MyCustomDialog dialog = null;
		switch (id) {
		case DIALOG_SPLASH:
			dialog = new MyCustomDialog(context, R.style.dialog_fullscreen);

			((Activity) context)
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			// show() comes before setContentView because AlertDialog installs its own layout when
			// first shown, which would replace content set earlier; findViewById below relies on
			// the custom layout.
			dialog.show();
			dialog.setContentView(R.layout.splash);

			// Start animation
			Animation animation = AnimationUtils.loadAnimation(context,
					R.anim.splash_progress);
			View spinLogo = dialog.findViewById(R.id.splash_spinlogo);
			spinLogo.startAnimation(animation);
			break;

		case DIALOG_ABOUT:
			final MyCustomDialog aboutDialog = new MyCustomDialog(context);
			aboutDialog.show();
			aboutDialog.setContentView(R.layout.about);

			// have to specify because of cannot access to
			// aboutDialog variable in inner class
			aboutDialog.findViewById(R.id.about_btn).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							aboutDialog.dismiss();
						}
					});

			aboutDialog.findViewById(R.id.about_logo).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse(LOGO_URL)));
						}
					});

			TextView version = (TextView) aboutDialog
					.findViewById(R.id.about_version);
			String pack;
			try {

				pack = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0).versionName;

			} catch (PackageManager.NameNotFoundException e) {
				// Used when the package lookup fails, giving the version resource text followed by
				// "1.0".
				pack = "1.0";
				e.printStackTrace();
			}
			version.setText(context.getString(R.string.version) + pack);

			dialog = aboutDialog;

		}

		return dialog;
	}

}
