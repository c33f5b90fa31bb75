/*
 * Gates the game behind an update check that runs on a worker thread. With a network, it reads
 * patch.json from PATCH_URL, compares it with the installed package, and either starts the race
 * activity or asks the user to take a patch. An accepted patch is downloaded to race.apk on
 * external storage and checked by MD5 and by signer; the current APK is optionally copied first,
 * and the download is then handed to the system installer, which reads the same file that patch
 * wrote. Each decline, failure alert, install or game start then finishes this activity through
 * uiFinish.
 */
package com.dalnorel.race;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.dalnorel.updateApk.Alert;
import com.dalnorel.updateApk.Confirm;
import com.dalnorel.updateApk.MD5;
import com.dalnorel.updateApk.Network;
import com.dalnorel.updateApk.Progress;
import com.dalnorel.updateApk.UIThread;
import com.dalnorel.updateApk.WorkerThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class MainActivity extends Activity {

	private static final String TAG = "MainActivity";

	/**
	 * Overwritten in onCreate from the update_url resource; paths are appended with no separator,
	 * so the value needs its trailing slash.
	 */
	private static String PATCH_URL = "http://updates.example/update/";
	private static final String PATCH_INDEX = "patch.json";
	private static final String PATCH_LOCAL = "race.apk";

	/**
	 * Filled either from the installed package (only the first three fields) or from the
	 * patch.json keys of the same names, singature included.
	 */
	private class Version {
		public int verCode;
		public String verName;
		public String pkgName;
		public String apkName;
		public boolean optional;
		public boolean stripped;
		public String singature;
		public String details;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		PATCH_URL = getString(R.string.update_url);

		// The whole chain from checkNetwork onward runs on this worker, which is why finishing
		// goes through uiFinish and the game start through runOnUiThread.
		WorkerThread.submitAsync(new Runnable() {

			@Override
			public void run() {
				checkNetwork();
			}

		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void checkNetwork() {
		boolean ok;

		try {
			// Closing in the catch keeps a throwing check from leaving the dialog up; the error is
			// still rethrown.
			Progress.show(this, getString(R.string.network_checking_title),
					getString(R.string.network_checking_message));

			ok = Network.isAvailable(5000);
		} catch (Throwable e) {
			Progress.close();

			throw e;
		}

		if (!ok) {
			Progress.close();

			enterGame();
		} else {
			Progress.close();

			checkPatch();
		}
	}

	private void checkPatch() {
		Progress.show(this, getString(R.string.patch_checking_title),
				getString(R.string.patch_checking_message));

		Version thisVersion = getVersion();
		Version patchVersion = getPatchVersion();

		Progress.close();

		if (patchVersion == null) {
			enterGame();
		} else {
			if (!patchVersion.pkgName.equals(thisVersion.pkgName)) {
				enterGame();
			} else {
				// && binds tighter than ||, so a patch is offered when the remote verCode is
				// higher, or when the codes match and verName sorts later by String.compareTo. For
				// example, code 5 with "1.2" against an installed code 5 with "1.1" prompts; an
				// equal or lower version enters the game.
				if (patchVersion.verCode > thisVersion.verCode
						|| patchVersion.verCode == thisVersion.verCode
						&& patchVersion.verName
								.compareTo(thisVersion.verName) > 0) {
					promptPatch(thisVersion, patchVersion);
				} else {
					enterGame();
				}
			}
		}
	}

	private void promptPatch(Version thisVersion, Version patchVersion) {
		// A mandatory patch offers only patch or exit, and declining finishes the activity; an
		// optional one lets the user decline into the game instead.
		if (!patchVersion.optional) {
			if (!Confirm.show(
					this,
					getString(R.string.patch_title),
					String.format(
							getString(R.string.patch_available_message),
							thisVersion.verName, thisVersion.verCode,
							patchVersion.verName, patchVersion.verCode,
							patchVersion.details),
					getString(R.string.patch), getString(R.string.exit))) {
				uiFinish();

				return;
			}
		} else {
			if (!Confirm.show(
					this,
					getString(R.string.patch_title),
					String.format(
							getString(R.string.patch_available_message_optional),
							thisVersion.verName, thisVersion.verCode,
							patchVersion.verName, patchVersion.verCode,
							patchVersion.details),
					getString(R.string.patch), getString(R.string.enter))) {
				enterGame();

				return;
			}
		}

		patch(thisVersion, patchVersion);
	}

	private void patch(Version thisVersion, Version patchVersion) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpParams httpParams = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
		HttpConnectionParams.setSoTimeout(httpParams, 3000);

		// step codes are reported to the user when the download fails
		int step = 0x7FFF0001;

		try {
			Progress.show(this, getString(R.string.patch_title),
					getString(R.string.connecting_message));

			// The download URL is <PATCH_URL>packages/<apkName>_<verName>.apk, so apkName race and
			// verName 1.2 give .../packages/race_1.2.apk.
			String url = String.format("%1$spackages/%2$s_%3$s.apk",
					PATCH_URL, patchVersion.apkName, patchVersion.verName);
			HttpGet request = new HttpGet(url);

			HttpResponse response = httpclient.execute(request);

			// step is bumped just before each check, so an exception reports the last step
			// reached: a failed execute reports the start value, a non-200 status start+1, a
			// missing entity start+2, and so on.
			++step;
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new Exception();
			}

			++step;
			HttpEntity httpEntity = response.getEntity();
			if (httpEntity == null) {
				throw new Exception();
			}

			++step;
			// A negative content length means the size is unknown; it fails here because the
			// length becomes the progress bar's max.
			long length = httpEntity.getContentLength();
			if (length < 0) {
				throw new Exception();
			}

			++step;
			InputStream istream = httpEntity.getContent();
			if (istream == null) {
				throw new Exception();
			}

			Progress.close();

			++step;
			File localFile = new File(Environment.getExternalStorageDirectory(),
					PATCH_LOCAL);

			++step;
			FileOutputStream ostream = new FileOutputStream(localFile);

			byte[] bytes = new byte[4096];
			int read;

			long completed = 0;

			Progress.show(this, getString(R.string.patch_title),
					getString(R.string.downloading_message),
					(int) completed, (int) length);

			// Copies in 4 KB chunks and advances the bar by the bytes written; an error in this
			// loop reports the step value set when the file was opened.
			while ((read = istream.read(bytes)) != -1) {
				ostream.write(bytes, 0, read);

				completed += read;

				Progress.setProgress((int) completed);
			}

			++step;
			ostream.flush();
			ostream.close();

			try {
				istream.close();
			} catch (Exception e) {
			}

			++step;
			String hash = MD5.hash(localFile);
			// Both the MD5 listed in patch.json and an identical signer set are required; either
			// mismatch shows the broken-package alert and finishes, and the finally block still
			// runs on this return.
			if (!patchVersion.singature.equals(hash)
					|| !hasSameSigner(localFile)) {
				Alert.show(
						this,
						getString(R.string.patch_failed_title),
						getString(R.string.patch_broken_message),
						getString(R.string.exit));

				uiFinish();

				return;
			}

			Progress.close();

			// A stripped patch first copies the installed APK aside; a RuntimeException from that
			// copy lands in the catch below with the last step value.
			if (patchVersion.stripped) {
				backupResource();
			} else {
				installPackage();
			}
		} catch (Exception e) {
			Alert.show(
					this,
					getString(R.string.patch_failed_title),
					String.format(
							getString(R.string.patch_failed_message),
							step),
					getString(R.string.exit));

			uiFinish();
		} finally {
			Progress.close();
			httpclient.getConnectionManager().shutdown();
		}
	}

	private void backupResource() {
		Progress.show(this, getString(R.string.prepare_title),
				getString(R.string.backup_message));

		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(
					getPackageName(), 0);

			// Copies the installed APK (sourceDir) to race/res.zip; if the directory can't be made
			// or the source is gone, the copy is skipped but installation still proceeds.
			File localDir = new File(Environment.getExternalStorageDirectory(),
					"race");
			if (!localDir.exists()) {
				localDir.mkdirs();
			}

			if (localDir.exists()) {
				File backupFile = new File(info.sourceDir);
				if (backupFile.exists()) {
					File localFile = new File(localDir, "res.zip");

					copyFile(backupFile, localFile);
				}
			}

			installPackage();
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Unable to locate assets, aborting...");
		} finally {
			Progress.close();
		}
	}

	/**
	 * The archive must parse, carry signatures and name this same package; the signer lists are
	 * compared as sets, so their order and repeats don't matter.
	 */
	private boolean hasSameSigner(File apkFile) {
		PackageManager pm = getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(
				apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || archiveInfo.signatures == null
				|| !getPackageName().equals(archiveInfo.packageName)) {
			return false;
		}

		try {
			PackageInfo ownInfo = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return ownInfo.signatures != null
					&& new HashSet<Signature>(Arrays.asList(ownInfo.signatures))
							.equals(new HashSet<Signature>(Arrays
									.asList(archiveInfo.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Does nothing when src is missing; open, read or write failures become a RuntimeException,
	 * while errors on close are ignored.
	 */
	private void copyFile(File src, File dst) {
		if (!src.exists()) {
			return;
		}

		try {
			InputStream istream = new FileInputStream(src);
			OutputStream ostream = new FileOutputStream(dst);

			byte[] bytes = new byte[4096];
			int read;

			while ((read = istream.read(bytes)) != -1) {
				ostream.write(bytes, 0, read);
			}

			try {
				ostream.flush();
				ostream.close();
			} catch (IOException e) {
			}

			try {
				istream.close();
			} catch (Exception e) {
			}
		} catch (FileNotFoundException e) {
			throw new RuntimeException("Unable to back up assets, aborting...");
		} catch (IOException e) {
			throw new RuntimeException("Unable to back up assets, aborting...");
		}
	}

	private void installPackage() {
		try {
			// ACTION_VIEW with the package-archive MIME type on the downloaded file hands it to
			// the system installer; a launch failure is ignored and this activity finishes either
			// way.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(
					Uri.fromFile(new File(Environment
							.getExternalStorageDirectory(), PATCH_LOCAL)),
					"application/vnd.android.package-archive");

			startActivity(intent);
		} catch (Exception e) {
		}

		uiFinish();
	}

	private void enterGame() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent();
		        intent.setClass(MainActivity.this, race.class);
		        startActivity(intent);			
			}
		});
		

		uiFinish();
	}

	private void uiFinish() {
		if (!UIThread.isUIThread()) {
			UIThread.postAsync(new Runnable() {

				@Override
				public void run() {
					finish();
				}
			});
		} else {
			finish();
		}
	}

	private Version getVersion() {
		Version version = null;

		try {
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			version = new Version();
			version.verCode = packageInfo.versionCode;
			version.verName = packageInfo.versionName;
			version.pkgName = packageInfo.packageName;
		} catch (Exception e) {
			version = null;
		}

		return version;
	}

	/**
	 * 获取远程的版本信息
	 */
	private Version getPatchVersion() {
		// Returns null when the fetch yields nothing, or when the JSON lacks any of the eight keys
		// or can't be parsed, since each getX throws JSONException.
		Version version = null;

		String url = String.format("%1$s%2$s", PATCH_URL, PATCH_INDEX);
		String content = Network.fetch(url);
		if (content == null) {
			return version;
		}

		try {
			JSONObject jsonObject = new JSONObject(content);

			version = new Version();

			version.verCode = jsonObject.getInt("verCode");
			version.verName = jsonObject.getString("verName");
			version.pkgName = jsonObject.getString("pkgName");
			version.apkName = jsonObject.getString("apkName");
			version.optional = jsonObject.getBoolean("optional");
			version.stripped = jsonObject.getBoolean("stripped");
			version.singature = jsonObject.getString("singature");
			version.details = jsonObject.getString("details");
		} catch (Exception e) {
			version = null;
		}

		return version;
	}
}
