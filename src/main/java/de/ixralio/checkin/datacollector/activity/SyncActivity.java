/*
 * Lets the user enter or scan a server URL, then posts every locally collected record with the
 * event id and replaces the stored programs and categories with the server's answer. The Sync
 * button checks and stores the URL and starts SyncAsyncTask. Its background step builds the body
 * with getSyncData, posts it, parses a SyncResponse and hands it to save. save may delete
 * transferred records, appends the rest to an error log file, marks the app configured and closes
 * the screen. The menu offers scanning a config code, which requests camera permission first if
 * needed, and a reset.
 */
package de.ixralio.checkin.datacollector.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;

import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import de.ixralio.checkin.datacollector.R;
import de.ixralio.checkin.datacollector.activity.base.BaseActivity;
import de.ixralio.checkin.datacollector.model.Category;
import de.ixralio.checkin.datacollector.model.DataItem;
import de.ixralio.checkin.datacollector.model.Program;
import de.ixralio.checkin.datacollector.model.SyncResponse;
import de.ixralio.checkin.datacollector.util.Config;
import de.ixralio.checkin.datacollector.util.Validator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class SyncActivity extends BaseActivity {

	/**
	 * These fields are package-private so the static task can reach them through its activity
	 * reference.
	 */
	Button sync;
	EditText url;

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.activity_sync);

		url = findViewById(R.id.url);
		url.setText(settings.getUrl());

		sync = findViewById(R.id.sync);
		// An invalid URL shows an error on the field and stores nothing.
		sync.setOnClickListener(v -> {
			if (!Validator.isValidUrl(url.getText())) {
				url.requestFocus();
				url.setError(getString(R.string.error_invalid_url));
				return;
			}

			settings.setUrl(url.getText().toString());

			new SyncAsyncTask(this).execute();
		});

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		if (getSupportActionBar() != null) {
			getSupportActionBar().setIcon(R.mipmap.ic_launcher);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sync_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menuScan:
				callBarcodeScanner();
				break;

			case R.id.menuReset:
				reset();
				break;

			case android.R.id.home:
				onBackPressed();
				break;
		}
		return true;
	}

	/**
	 * The activity is held weakly, so a running sync does not keep a closed screen alive. The
	 * result is true on success and false on a reported error. It is null when the activity was
	 * gone before the work began.
	 */
	private static class SyncAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private final WeakReference<SyncActivity> activityReference;

		SyncAsyncTask(SyncActivity activity) {
			activityReference = new WeakReference<>(activity);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			SyncActivity activity = activityReference.get();
			if (activity == null) {
				return;
			}

			// The button stays disabled until onPostExecute, which blocks a second parallel sync.
			activity.sync.setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(Void... s) {
			SyncActivity activity = activityReference.get();
			if (activity == null) {
				return null;
			}

			String response = "";
			try {
				// The path is appended directly. A stored base ending in "/api/" therefore becomes
				// "/api/datacollector/", and a base without a trailing slash joins the two words.
				String url = activity.settings.getUrl() + "datacollector/";

				if (activity.settings.isDebug()) {
					Log.i(Config.LOG_TAG, url);
				}

				OkHttpClient okHttp = BaseActivity.getNewHttpClient();

				if (activity.settings.isDebug()) {
					// In debug mode the sync data is built twice: once for this log line and once
					// for the request body.
					Log.i(Config.LOG_TAG, "JSON: " + activity.getSyncData());
				}

				RequestBody postData = new FormBody.Builder()
						.add("json", activity.getSyncData().toString())
						.add("token", "YOUR_API_TOKEN")
						.build();

				Call call = okHttp.newCall(new Request.Builder()
						.url(url)
						.addHeader("X-Requested-With", "XMLHttpRequest")
						.post(postData)
						.build());

				ResponseBody body = call.execute().body();
				// A missing body leaves response null. Gson returns null for null input, so
				// isSuccess then throws and the data-error branch reports it.
				response = body != null ? body.string() : null;

				if (activity.settings.isDebug()) {
					Log.i(Config.LOG_TAG, "Response: " + response);
				}
			} catch (Exception e) {
				// OkHttp rejects a malformed URL with IllegalArgumentException; it and a failed
				// request (IOException) are reported as a connection error. Other failures are
				// only printed, and the parse step still runs.
				if (e instanceof IllegalArgumentException || e instanceof IOException) {
					activity.showSnackbar(activity.getString(R.string.connection_error));
					return false;
				}

				// Here response is still the empty string. Gson parses that to null as well, so
				// the parse step ends in the data-error branch.
				e.printStackTrace();
			}

			Gson gson = new GsonBuilder().create();
			try {
				SyncResponse syncResponse = gson.fromJson(response, SyncResponse.class);
				if (!syncResponse.isSuccess()) {
					activity.showSnackbar(syncResponse.getMessage());
					return false;
				}
				// save runs on the background thread before true is returned.
				activity.save(syncResponse);
			} catch (Exception ex) {
				activity.showSnackbar(activity.getString(R.string.data_error));
				return false;
			}

			return true;
		}


		@Override
		protected void onPostExecute(Boolean result) {
			// null means the activity was already gone at the start, so there is nothing to
			// re-enable.
			if (result == null) {
				return;
			}

			SyncActivity activity = activityReference.get();
			if (activity == null) {
				return;
			}

			activity.sync.setEnabled(true);
		}
	}

	/**
	 * Every stored program and category is deleted before the response's items are saved, so the
	 * local lists always match the last successful sync.
	 */
	public void save(SyncResponse response) {
		Program.deleteAll(Program.class);

		for (int i = 0; i < response.getCount(); i++) {
			Program program = response.getProgram(i);
			program.save();

			if (settings.isDebug()) {
				Log.i(Config.LOG_TAG, "Program: " + program.getProgramId() + " saved");
			}
		}

		Category.deleteAll(Category.class);
		for (int i = 0; i < response.getCountCategory(); i++) {
			Category category = response.getCategory(i);

			category.save();
		}

		if (settings.getDeleteRecordAfterSync()) {
			int count = 0;

			StringBuilder stringBuilder = new StringBuilder();
			// The transferred ids are joined without a trailing comma; ids 4, 7 and 9 give
			// "4,7,9". Each id's record is deleted here as well.
			ArrayList<Long> items = response.getTransfered();
			for (Long id : items) {
				count++;
				stringBuilder.append(id);

				if (count < items.size()) {
					stringBuilder.append(",");
				}

				DataItem.findById(DataItem.class, id).delete();
			}

			// Records the server did not confirm are kept and also appended as log lines to the
			// file of their own program.
			for (DataItem notFound : DataItem.findItemsNotInIds(stringBuilder.toString())) {
				saveLog(notFound.getLogString(getApplicationContext(), settings.getDelimiter()), (int)notFound.getProgramId());
			}
		}

		// The configured flag is set only after a response has been saved.
		settings.setConfigured(true);

		finish();
	}

	private void reset() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Only the positive button acts. Programs, the selection, debug mode, the configured flag,
		// the pin flag and the app lock setup are cleared; categories and collected records stay.
		DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				Program.deleteAll(Program.class);

				settings.setProgram(0);
				settings.setDebug(false);
				settings.setConfigured(false);
				settings.setEnablePinCode(false);

				AppLock appLock = LockManager.getInstance().getAppLock();
				appLock.disableAndRemoveConfiguration();

				showSnackbar(getString(R.string.resetDone));
			}
		};

		builder.setMessage(getText(R.string.menuReset) + "?")
				.setTitle(R.string.app_name)
				.setPositiveButton(getText(android.R.string.yes), dialogClickListener)
				.setNegativeButton(getText(android.R.string.no), dialogClickListener).show();
	}

	/**
	 * The body always holds every stored record, not only new ones, under "data", together with
	 * the event id.
	 */
	private JsonObject getSyncData() {
		JsonArray data = new JsonArray();
		JsonObject syncData = new JsonObject();

		for (DataItem dataItem : DataItem.listAll(DataItem.class)) {
			data.add(dataItem.getJsonObject());
		}

		syncData.addProperty("event", settings.getEventId());
		syncData.add("data", data);

		if (settings.isDebug()) {
			Log.i(Config.LOG_TAG, "SyncData: " + syncData);
		}

		return syncData;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 815 is the request code used by callBarcodeScanner. Granting the camera permission
		// starts the scan straight away.
		if (requestCode == 815) {
			for (int i = 0; i < permissions.length; i++) {
				String permission = permissions[i];
				int grantResult = grantResults[i];

				if (permission.equals(Manifest.permission.CAMERA)) {
					if (grantResult == PackageManager.PERMISSION_GRANTED) {
						callBarcodeScanner();
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.no_permission), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Appends one trimmed line per call. A missing log directory, a failed mkdirs or a failed
	 * createNewFile ends the call quietly, and write errors are ignored.
	 */
	private void saveLog(String log, int programId) {
		File dir = getLogDir();

		if (dir == null) {
			return;
		}

		if (!dir.exists()) {
			boolean success = dir.mkdirs();
			if (!success) {
				return;
			}
		}

		File file = new File(dir, getLogfileName(programId));

		if (!file.exists()) {
			try {
				boolean success = file.createNewFile();
				if (!success) {
					return;
				}
			} catch (IOException e) {
				return;
			}
		}

		try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, true), 8192)) {
			bufferedWriter.append(log.trim());
			bufferedWriter.newLine();
		} catch (IOException ignore) {
		}
	}

	/**
	 * Generate log filename
	 * <p>
	 * If writing to a file per program is enabled, a program is selected, the given program exists and its short
	 * name forms a single file name, the filename is based on the program's short name. Otherwise the filename will
	 * be based on the current date.
	 *
	 * @param programId the program-ID used to look up the program name
	 * @return the filename with .txt extension
	 */
	private String getLogfileName(int programId) {
		Date date = new Date(System.currentTimeMillis());

		String filename = "error_" + new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date) + ".txt";
		if (settings.getWriteToFileByProgram() && settings.getProgram() > 0) {
			Program program = Program.getProgramById(programId);
			if (program != null) {
				String programFilename = "error_" + program.getShortName() + ".txt";
				// A short name with a path separator fails this test. For example, "A/B" gives
				// "error_A/B.txt", whose getName is "B.txt", so the date-based name is kept.
				if (new File(programFilename).getName().equals(programFilename)) {
					filename = programFilename;
				}
			}
		}

		return filename;
	}

	private void callBarcodeScanner() {
		// The scanner variant depends on the flash setting. Without permission, the request result
		// returns to onRequestPermissionsResult.
		if (checkPermission(Manifest.permission.CAMERA)) {
			ScanOptions options = new ScanOptions();
			options.setOrientationLocked(true);
			options.setBeepEnabled(settings.getBeep());
			options.setPrompt(getString(R.string.scan_config_code));

			if (settings.getScanviewFlash()) {
				options.setCaptureActivity(CustomScannerActivity.class);
			} else {
				options.setCaptureActivity(CaptureActivity.class);
			}

			barcodeLauncher.launch(options);
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 815);
		}
	}

	/**
	 * The launcher is registered as a field initializer, so registration happens while the
	 * activity is being constructed, before it starts.
	 */
	private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(),
			result -> {
				// Null contents means the scan was cancelled, and nothing changes.
				if (result.getContents() != null) {
					String res = result.getContents();
					JsonObject json = null;
					try {
						// The code is first read as a JSON object with a "u" key, then as a plain
						// URL. Either way it only fills the field; it is saved when Sync is
						// pressed.
						json = JsonParser.parseString(res).getAsJsonObject();
					} catch (Throwable ignore) {
					}

					if (json != null && json.has("u")) {
						url.setText(json.get("u").getAsString());
					} else if (Validator.isValidUrl(res)) {
						url.setText(res);
					} else {
						showSnackbar(R.string.invalid_config_code);
					}
				}
			});
}
