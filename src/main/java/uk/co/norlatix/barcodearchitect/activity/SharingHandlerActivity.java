/*
 * Receives text or a file shared to the app and passes it on to either the single-barcode editor
 * or the batch importer, finishing itself once that screen returns. checkAppParams looks at a SEND
 * or VIEW intent: if it carries a data or stream URI, a ReadFileTask reads it in the background
 * and reports back through the TaskListener methods, ending in setDataResult; otherwise
 * doFinalReadFile runs at once. doFinalReadFile takes the text from the file result, the intent's
 * text extra or BarcodeBatchData, then chooses single or batch mode. The cancelTasks flag, set on
 * pause, destroy or dialog dismissal, makes the next progress callback cancel the running task.
 */
package uk.co.norlatix.barcodearchitect.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentActivity;

import java.util.LinkedList;
import java.util.Locale;

import uk.co.norlatix.barcodearchitect.HelperMethods;
import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.contract.BarcodeBatchContract;
import uk.co.norlatix.barcodearchitect.contract.BarcodeBatchContractArgs;
import uk.co.norlatix.barcodearchitect.contract.BarcodeBatchData;
import uk.co.norlatix.barcodearchitect.contract.BarcodeContractArgs;
import uk.co.norlatix.barcodearchitect.contract.EditBarcodeContract;
import uk.co.norlatix.barcodearchitect.tasks.CancelationCallback;
import uk.co.norlatix.barcodearchitect.tasks.ReadFileTask;
import uk.co.norlatix.barcodearchitect.tasks.TaskListener;
import uk.co.norlatix.barcodearchitect.tasks.TaskResult;
import uk.co.norlatix.barcodearchitect.tasks.TaskRunner;

public class SharingHandlerActivity extends FragmentActivity implements
		DialogInterface.OnDismissListener, TaskListener<TaskResult> {

	private ProgressDialog mProgressDialog;
	/**
	 * Checked on each progress update; once true, the running read is cancelled.
	 */
	private boolean cancelTasks = false;

	private ActivityResultLauncher<BarcodeContractArgs> editBarcodeLauncher;
	private ActivityResultLauncher<BarcodeBatchContractArgs> batchBarcodeLauncher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.blank_view);

		setTitle(R.string.app_name);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(R.string.title_working);
		mProgressDialog.setMessage("");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setOnDismissListener(this);

		// Both launchers are registered in onCreate, before checkAppParams can launch either of
		// them; whatever result comes back, the activity finishes.
		editBarcodeLauncher = registerForActivityResult(new EditBarcodeContract(), id -> SharingHandlerActivity.this.finish());

		batchBarcodeLauncher = registerForActivityResult(new BarcodeBatchContract(), id -> SharingHandlerActivity.this.finish());

		checkAppParams();
	}

	private void popMessage(int messageId) {
		Toast.makeText(this, getResources().getString(messageId), Toast.LENGTH_SHORT).show();
	}

	private void checkAppParams() {

		try {
			final Intent intent = this.getIntent();
			if (intent == null)
				finish();

			final String action = (intent != null) ? intent.getAction() : null;

			if (action == null)
				finish();

			if (Intent.ACTION_SEND.equals(action)
					|| Intent.ACTION_VIEW.equals(action)) {

				Uri dataUri = intent.getData();
				// VIEW intents usually carry the URI in getData and SEND intents in the stream
				// extra, so the extra is the fallback.
				if (dataUri == null)
					dataUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

				if (dataUri != null) {
					cancelTasks = false;
					final TaskRunner<TaskResult> runner = new TaskRunner<>();
					// Task type 1 is the value setDataResult switches on; the return skips the
					// finish call below so the activity stays alive for the task's callbacks.
					runner.executeAsync(new ReadFileTask(this, dataUri, 1));
					return;
				}
			}

			// No URI was found, so the text comes from the intent or from batch data instead.
			doFinalReadFile("", false);
		} catch (Exception ex) {
			Log.d("checkAppParams", "Error:" + ex.toString());
		}

		finish();
	}

	@Override
	protected void onDestroy() {
		cancelTasks = true;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		cancelTasks = true;
		super.onPause();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		cancelTasks = true;
	}

	private void doFinalReadFile(String fullText, boolean foundText) {

		// text delivered by a file read is always handled as a batch
		final boolean readFromFile = foundText;

		final Intent intent = this.getIntent();
		// Used only when no file text came in: first the EXTRA_TEXT of a SEND or VIEW intent, then
		// BarcodeBatchData.getData(true).
		if (!foundText && intent != null) {
			final String action = intent.getAction();

			if (action != null
					&& (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW
							.equals(action))) {

				final String str = intent.getStringExtra("android.intent.extra.TEXT");
				if (str != null && str.length() > 0) {
					fullText = str;
					foundText = true;
				}
			}
		}

		if (!foundText) {
			final String str = BarcodeBatchData.getData(true);
			if (str != null && str.length() > 0) {
				fullText = str;
				foundText = true;
			}
		}

		if (foundText) {
			final String intentType;
			if(intent != null && intent.getType() != null) {
				// Lower-cased with a fixed English locale so MIME types compare the same whatever
				// the device locale.
				intentType = intent.getType().toLowerCase(new Locale("en"));
			} else {
				intentType = "";
			}
			// Batch when the text holds a comma, tab, pipe or semicolon, is over 100 characters,
			// arrives as CSV, or came from a file; "4006381333931" matches none of these and stays
			// single.
			boolean isBatchMode = ((fullText.indexOf(',') >= 0)
					|| (fullText.indexOf('\t') >= 0)
					|| (fullText.indexOf('|') >= 0)
					|| (fullText.indexOf(';') >= 0) || (fullText.length() > 100)
					|| (intentType.equals("text/comma-separated-values")) || (intentType
						.equals("text/csv"))) || readFromFile;

			if (!isBatchMode) {
				String foundRecord = "";
				int recordCnt = 0;

				final LinkedList<String> lstStr = HelperMethods
						.splitToLines(fullText);

				// Counts non-empty lines and stops at the second: "A\n\nB" becomes batch, while
				// "ABC\n\n" has one such line and is sent on as "ABC". If no line is non-empty,
				// the text becomes empty.
				while (!lstStr.isEmpty()) {
					final String str = lstStr.pop();
					if (str != null && str.length() > 0) {
						++recordCnt;
						foundRecord = str;
						if (recordCnt > 1) {
							isBatchMode = true;
							break;
						}
					}
				}
				if (recordCnt <= 1) {
					fullText = foundRecord;
				}
			}

			if (isBatchMode) {
				batchBarcodeLauncher.launch(new BarcodeBatchContractArgs(fullText));
			} else {

				// The single line of text serves as both the barcode content and its title.
				final BarcodeContractArgs args = new BarcodeContractArgs(-1, false);

				args.text = fullText;
				args.title = args.text;

				editBarcodeLauncher.launch(args);
			}
		} else {
			// Nothing came from a file, the intent or batch data, so the user is told and the
			// activity closes.
			popMessage(R.string.csv_no_data);
			finish();
		}
	}

	@Override
	public void showProgressBar() {
		// Each listener callback returns early once the activity is going away, so the dialog is
		// not shown on a closing window.
		if (this.isDestroyed() || this.isFinishing()) {
			return;
		}

		if (mProgressDialog != null) {
			mProgressDialog.setMessage("Working..");
			mProgressDialog.show();
		}
	}

	@Override
	public void hideProgressBar() {

		if (this.isDestroyed() || this.isFinishing()) {
			return;
		}

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void updateProgress(CancelationCallback callback, int taskId,
			int progress, int totals) {

		if (this.isDestroyed() || this.isFinishing()) {
			// Cancelling here stops the background read when the activity is finishing, was
			// paused, or the dialog was dismissed.
			callback.cancel();
			return;
		}

		if (cancelTasks) {
			callback.cancel();
			return;
		}

		if (mProgressDialog != null) {
			// The maximum is reset on every update because the task reports the total along with
			// the progress.
			mProgressDialog.setMax(totals);
			mProgressDialog.setProgress(progress);
			mProgressDialog.setMessage("Reading line " + progress);
		}
	}

	@Override
	public void setDataResult(TaskResult result, int taskType) {
		if (this.isDestroyed() || this.isFinishing()) {
			return;
		}

		switch (taskType) {

		case 1: {
			boolean foundText = false;
			String fullText = "";

			// A null result or null string means no file data (csv_file_blank), and an empty
			// string means an empty file (csv_file_empty). In both cases foundText stays false, so
			// doFinalReadFile falls back to the intent text and batch data and does not force
			// batch mode.
			if (result != null && result.popMessageId > 0) {
				popMessage(result.popMessageId);
			}
			if (result != null && result.resultString != null) {
				if (result.resultString.length() != 0) {
					fullText = result.resultString;
					foundText = true;
				} else {
					popMessage(R.string.csv_file_empty);
				}
			} else {
				popMessage(R.string.csv_file_blank);
			}

			doFinalReadFile(fullText, foundText);
			break;
		}
		default:
			break;
		}

	}

	@Override
	public Context getContext() {
		// Hands the activity itself to users of this listener as their context.
		return this;
	}
}
